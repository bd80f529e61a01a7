package com.mivorio.dev450419.app822831;

/**
 * A track's artist, album and year tags.
 */
public class TrackMetadata
{
    /**
     * All three fields start null until a caller sets them.
     */
    public String artist;
    public String album;
    public String year;
}
