package com.mivorio.dev450419.app822831;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by URI. Cached files live in one cache folder shared by all
 * maps (see {@link #getDirectory()}); an item keeps its file's name inside that folder.
 * <p>The service changes a map on the main thread while the saver and updater read or change it on
 * their worker threads, so every access to the items is synchronized.</p>
 */
public class AudioCacheMap
{
    /**
     * Told when the map deletes a cached file.
     */
    public interface AudioCacheMapListener
    {
        void onFileDeleted(String uri, String path, boolean result);
    }

    /** The shared empty map. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * These fields are volatile because they are set and read on different threads without the
     * map's lock.
     */
    volatile AudioCacheMapListener listener;

    /** Called on every status change, when set. */
    volatile StatusReporter.StatusCallback statusCallback;

    /**
     * Insertion order is kept, so snapshots and written files list items in the order they were
     * first added. Replacing a URI keeps its place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(AudioCacheMapListener listener)
    {
        this.listener = listener;
    }

    /**
     * @return the cache folder: "audio" in the app's cache directory. The map is created without a
     * Context (AudioCacheService builds one in a field initialiser), so the app's context is taken
     * from {@link ConnectivityHelper#getAppContext()}.
     */
    public String getDirectory()
    {
        Context context = ConnectivityHelper.getAppContext();
        // The folder is only named here, not created.
        return new File(context.getCacheDir(), "audio").getPath();
    }

    /**
     * @param uri The URI to download.
     * @return a new file path inside {@link #getDirectory()} for a download of uri, e.g.
     * "/data/.../cache/audio/a1b2c3_k9x2f.tmp".
     */
    public String createTempPath(String uri)
    {
        // The hash is printed unsigned in hex and the time in base 36. For example, hash 0x1a2b at
        // 1000 ms gives "a1a2b_rs.tmp". Two calls for one URI in the same millisecond give the
        // same name.
        String name = "a" + Integer.toHexString(uri.hashCode()) + "_" + Long.toString(System.currentTimeMillis(), 36) + ".tmp";
        return new File(getDirectory(), name).getPath();
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * @return the item for uri, or {@link CacheItem#empty()} when it is not tracked.
     */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // Never null. The returned empty item is not added to the map, so changing it tracks
        // nothing.
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * @return true if uri is tracked, its file is kept (saved) and it has a path.
     */
    public synchronized boolean hasFile(String uri)
    {
        CacheItem item = items.get(uri);
        // An empty localFile counts as no file.
        return item != null && item.pinned && item.localFile != null && item.localFile.length() > 0;
    }

    /**
     * @return the full path of uri's file in the cache folder, or "" when it has none.
     */
    public String getPath(String uri)
    {
        String localFile;
        // Only the lookup holds the lock; the path is built afterwards.
        synchronized (this) {
            CacheItem item = items.get(uri);
            localFile = (item != null ? item.localFile : null);
        }
        if (localFile == null || localFile.length() == 0) return "";
        return new File(getDirectory(), localFile).getPath();
    }

    /**
     * Records uri's file. The path lies in {@link #getDirectory()} (see {@link #createTempPath});
     * the item keeps its name.
     */
    public synchronized void setPath(String uri, String path)
    {
        // Only the name is kept, so a path outside getDirectory() would later resolve inside it
        // under the same name.
        item(uri).localFile = new File(path).getName();
    }

    public synchronized CacheItem.Status getStatus(String uri)
    {
        CacheItem item = items.get(uri);
        // An untracked URI reads as READY.
        return (item != null ? item.state : CacheItem.Status.READY);
    }

    /**
     * Sets the status of uri, tracking it if it is new, and tells {@link #statusCallback}.
     */
    public void setStatus(String uri, CacheItem.Status status)
    {
        synchronized (this) {
            item(uri).state = status;
        }
        // The callback is read once into a local so it cannot become null between the check and
        // the call. It runs outside the lock.
        StatusReporter.StatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(uri, status);
    }

    /**
     * @param saved true when uri's downloaded file is present and kept.
     */
    public synchronized void setSaved(String uri, boolean saved)
    {
        item(uri).pinned = saved;
    }

    /**
     * @param progress The download progress in bytes.
     */
    public synchronized void setProgress(String uri, int progress)
    {
        // Progress is an int, so it cannot count past Integer.MAX_VALUE bytes.
        item(uri).progress = progress;
    }

    /**
     * Stores the playback position of a tracked uri; an untracked uri is left untracked.
     */
    public synchronized void setPlaybackPosition(String uri, int position)
    {
        CacheItem item = items.get(uri);
        if (item != null) item.playbackPosition = position;
    }

    /**
     * Copies the other map's items into this one; they replace items of the same URI.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Other's lock is released before this map's lock is taken, so the two are never held
        // together. Merging a map into itself changes nothing.
        Map<String, CacheItem> copies = other.snapshot();
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * @return copies of the items, by URI, in the order they were added.
     */
    synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /**
     * Adds or replaces the item for uri (used by the loader).
     */
    synchronized void putItem(String uri, CacheItem item)
    {
        // The item object is stored as given, not copied.
        items.put(uri, item);
    }

    /**
     * Callers must hold the lock. An unknown URI gets a new item that stays tracked.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
