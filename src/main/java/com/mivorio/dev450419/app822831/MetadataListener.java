package com.mivorio.dev450419.app822831;

/**
 * Receives a track's tags; the metadata may be null when none could be read.
 */
public interface MetadataListener
{
    void onTrackInfo(TrackMetadata metadata);
}
