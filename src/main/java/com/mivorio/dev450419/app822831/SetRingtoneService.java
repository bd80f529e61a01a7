/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the track,
 * playlist folder and sound type from the extras, then calls copyToSoundFolder, addToMediaStore
 * and RingtoneManager in that order, each step taking the result of the one before. The result
 * action starts as ERROR and becomes RINGTONE_SET only after the last step returns, so an
 * IOException or RuntimeException at any step leaves ERROR to be broadcast. The local broadcast
 * goes out after either outcome.
 */
package com.mivorio.dev450419.app822831;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track (AUDIO_ITEM; an asset is read from the playlist folder AUDIO_FOLDER) the default
 * sound of RINGTONE_TYPE: it copies the audio into the shared folder for that type, registers it
 * with the media store and RingtoneManager, then broadcasts RINGTONE_SET, or ERROR when a step
 * fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extras and actions carry the class's qualified name as prefix, which keeps them apart from
     * other components' names.
     */
    private static final String PREFIX = "com.mivorio.dev450419.app822831.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Fifteen seconds, applied separately to connecting and to each read of a remote track.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String result = ACTION_ERROR;
        try
        {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type reads as -1, which getSoundDirectory maps to the alarms folder.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

            File file = copyToSoundFolder(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = ACTION_RINGTONE_SET;
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // Every category of an intent must appear in a receiver's filter, so receivers of these
        // actions must list the default category too.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track's audio into the shared folder for the sound type; returns the copy. */
    private File copyToSoundFolder(AudioItem item, String folder, int type) throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
        dir.mkdirs();
        // The copy is named by the last path segment of the track's url, so a url ending in
        // /show/ep1.mp3 gives ep1.mp3. A later track with the same file name and type overwrites
        // that copy.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset())
        {
            String filename = item.url;
            // As for playback, an asset is relative to the playlist's folder when it has one
            if (folder != null && !"".equals(folder))
            {
                filename = folder + "/" + filename;
            }
            in = getAssets().open(filename);
        }
        else
        {
            connection = (HttpURLConnection)new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output first, then the input and the connection,
        // whether the copy succeeds or a read or write fails.
        try
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * Registers the file with the media store as a sound of the given type (replacing an earlier
     * entry for the same file) and returns its content URI.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Each flag is true only for its own type, so the entry is listed among the ringtones,
        // notifications or alarms that match the default being set.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        // The media table is chosen from the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any row with the same path is deleted first, so setting the same track twice leaves one
        // entry, not two.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = resolver.insert(contentUri, values);
        // A null insert becomes an IOException, so onHandleIntent reports ERROR instead of setting
        // a null default.
        if (uri == null)
        {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /**
     * Every type other than ringtone and notification, including an unknown one, gets the alarms
     * folder.
     */
    private static String getSoundDirectory(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            default:
                return Environment.DIRECTORY_ALARMS;
        }
    }
}
