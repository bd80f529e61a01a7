package com.mivorio.dev450419.app822831;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads a cache file of the app's files into an {@link AudioCacheMap} and registers it with
 * {@link AudioCacheService#putCacheMap} under the file's name.
 * <p>Started with FILENAME and optionally MERGE_AND_DELETE; broadcasts
 * {@code AudioCacheLoader.broadcast.LOADED}, {@code FILE_NOT_FOUND} or {@code ERROR} with FILENAME
 * and MERGE_AND_DELETE echoed.</p>
 * <p>The one file format of a cache map, also written by AudioCacheSaver and AudioCacheUpdater, is
 * JSON: {@code {"items":[{"uri":..,"localFile":..,"pinned":..,"state":..,"progress":..,
 * "playbackPosition":..}, ..]}}.</p>
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev450419.app822831.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when the whole file has parsed. One bad entry leaves
            // nothing registered under filename.
            AudioCacheService.putCacheMap(filename, readMap(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // For example, com.mivorio.dev450419.app822831.AudioCacheLoader.broadcast.LOADED.
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, or the category makes this
        // broadcast miss it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // False when the start intent had no MERGE_AND_DELETE.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads a cache file of the app's files into a new map without listener or callback.
     *
     * @throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // All bytes are collected before decoding, so a UTF-8 character split across two reads
        // still decodes whole. The file is closed even if a read fails.
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) bytes.write(buffer, 0, n);
        }
        // Throws JSONException when the text is not an object with an "items" array, or when an
        // entry lacks one of the keys read below.
        JSONArray items = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
        // The new map has no listener, so it reports no deletions until one is set.
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.localFile = json.getString("localFile");
            item.pinned = json.getBoolean("pinned");
            // States are stored by enum name, so renaming a Status constant makes older files fail
            // to load.
            item.state = CacheItem.Status.valueOf(json.getString("state"));
            item.progress = json.getInt("progress");
            item.playbackPosition = json.getInt("playbackPosition");
            // A URI listed twice keeps its later entry.
            map.putItem(json.getString("uri"), item);
        }
        return map;
    }

    /**
     * Writes a map to a cache file of the app's files, replacing it.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        JSONArray items = new JSONArray();
        // The JSON is built from a snapshot, so the map's lock is not held during the write and
        // other threads can keep changing the map.
        for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("localFile", item.localFile);
            json.put("pinned", item.pinned);
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            json.put("playbackPosition", item.playbackPosition);
            items.put(json);
        }
        byte[] data = new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8);
        // MODE_PRIVATE replaces the file's contents rather than appending to them.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }
}
