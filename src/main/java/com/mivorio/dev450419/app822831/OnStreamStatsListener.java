package com.mivorio.dev450419.app822831;

/**
 * Receives the statistics of a stream's server from {@link StreamMetadataTask}, on the main thread.
 */
public interface OnStreamStatsListener
{
    /**
     * @param stats the server's statistics, or {@link StreamStats#empty()} when they could not be
     *              read
     */
    void onStreamStatsLoaded(StreamStats stats);
}
