package com.mivorio.dev450419.app822831;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME ({@link AudioCacheService#getCacheMap}) to that
 * file of the app's files, in the format of {@link AudioCacheLoader}.
 * <p>A foreground service: AudioCacheService starts it with startForegroundService. Broadcasts
 * {@code AudioCacheSaver.broadcast.SAVED} or {@code ERROR} with FILENAME.</p>
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev450419.app822831.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    /**
     * Kept distinct from AudioCacheUpdater's 822832.
     */
    private static final int NOTIFICATION_ID = 822831;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must call startForeground promptly. It is
        // called on every start, before the intent is queued for onHandleIntent.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under filename. Then ERROR is broadcast and no file is
        // written.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // writeMap reads through a snapshot, so the service may keep changing the map
                // during the write.
                AudioCacheLoader.writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // result stays ERROR
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The notification of the cache's foreground workers, on AudioCacheService's channel
     * "audio_cache" (AudioCacheService, which starts them, creates it).
     */
    static Notification foregroundNotification(Context context)
    {
        // The notification is ongoing, so it cannot be swiped away while the worker runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
