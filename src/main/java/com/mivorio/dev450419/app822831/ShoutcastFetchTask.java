package com.mivorio.dev450419.app822831;

/**
 * Holds the callback shape for resolving a stream's statistics; the fetch itself is
 * {@link StreamMetadataTask}.
 */
public class ShoutcastFetchTask
{
    /**
     * The class itself has no state or methods; callers implement only this interface.
     */
    public interface ResolveListener
    {
        /** The stream's statistics were read. */
        void onPlaylistReady(StreamStats stats);

        /**
         * The statistics could not be read.
         *
         * @param url   the URL of the stream whose status page was bad (the screens compare it
         *              with the item's url)
         * @param error an error code (negative)
         */
        void onLoadError(String url, int error);
    }
}
