package com.mivorio.dev450419.app822831;

/**
 * Implemented by what reports the status changes of cache items (AudioCacheService).
 */
public interface StatusReporter
{
    /**
     * Told when the status of a cache item changes.
     */
    interface StatusCallback
    {
        /**
         * uri names the cache item; status is its new status.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
