package com.mivorio.dev450419.app822831;

/**
 * Receives the tags of a track from {@link AssetInfoTask} or {@link UrlInfoTask}, on the main
 * thread. A tag the file lacks, or all of them when the file cannot be read, is null.
 */
public interface OnMetadataLoadedListener
{
    /**
     * Same order as the array readTags returns: title, album, artist, year.
     */
    void onMetadataLoaded(String title, String album, String artist, String year);
}
