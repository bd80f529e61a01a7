package com.mivorio.dev450419.app822831;

/**
 * One entry of an {@link AudioCacheMap}: the state of a remote file in the download cache.
 */
public class CacheItem
{
    /**
     * The states of a cache entry. READY .. ERROR are the download states that AudioCacheService
     * sets; PLAYING, STREAMING, PAUSED and STOPPED are set by the screens for the track they play.
     */
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the downloaded file is present in the cache and kept. */
    public boolean pinned;

    /**
     * empty() and new entries start READY because of this default.
     */
    public Status state = Status.READY;

    /** The name of the cached file inside the cache folder, or "" when there is none. */
    public String localFile = "";

    /** Download progress in bytes. */
    public int progress;

    /** Playback position in milliseconds. */
    public int playbackPosition;

    /**
     * @return a new item that no map tracks: not pinned, READY, without a file.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Copies every field, so changing the copy leaves this item as it is. A new field must be
     * copied here too.
     */
    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.state = state;
        item.localFile = localFile;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
