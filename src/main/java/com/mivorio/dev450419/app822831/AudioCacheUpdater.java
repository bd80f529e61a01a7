package com.mivorio.dev450419.app822831;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for another cache file than AudioCacheService's current one in that
 * file's map: action {@code AudioCacheUpdater.action.SET_DOWNLOADED} with AUDIO_CACHE_FILENAME (the
 * cache file), KEY (the URI) and PATH (the downloaded file). The map is the one registered under
 * the file's name, else the file's contents (or a new map when there is no file); the item gets the
 * path, is saved and DOWNLOADED, and the map is written back.
 * <p>A foreground service. Broadcasts {@code AudioCacheUpdater.broadcast.SAVED} or {@code ERROR}
 * with KEY and PATH, and AUTOPLAY and AUTOPLAY_INTENT echoed.</p>
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev450419.app822831.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 822832;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This must be called promptly after startForegroundService; it shares the saver's
        // notification under a different ID.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            // A registered map is changed in place, so whoever holds it sees the new item.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Read or parse failures other than a missing file skip the update and
                    // broadcast ERROR.
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, the item becomes the first entry of a new map.
                    map = new AudioCacheMap(null);
                }
            }
            // The path and saved flag are set before setStatus, so statusCallback already sees
            // them when it is told DOWNLOADED.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheLoader.writeMap(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        reply.putExtra(EXTRA_PATH, path);
        // False when absent.
        reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplay = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        // The PendingIntent is passed on only when one was given.
        if (autoplay != null) reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
