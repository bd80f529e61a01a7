package com.mivorio.dev450419.app822831;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Cancellable base of the track-info tasks ({@link StreamMetadataTask}, {@link AssetInfoTask},
 * {@link UrlInfoTask}). The screens hold the running task in a raw field of this type and call
 * {@code cancel(true)} on it; a cancelled task does not call its listener.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * For the tag tasks: the title, album, artist and year tags (the order of
     * {@link OnMetadataLoadedListener}) of the file that {@link #setDataSource} names; a tag the
     * file lacks, or all of them when it cannot be read, is null.
     */
    String[] readTags(P source)
    {
        // Created before the try so the finally block can release it on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // A subclass must set the source here; a read failure lands in the catch below.
            setDataSource(retriever, source);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        }
        catch (RuntimeException e)
        {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // cannot read
            e.printStackTrace();
            // Four nulls keep the title, album, artist, year positions, so callers index the
            // result the same way on failure.
            return new String[4];
        }
        finally
        {
            // The failure is caught inside finally so it cannot replace the array already being
            // returned.
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                // release() declares IOException on newer platforms
                e.printStackTrace();
            }
        }
    }

    /** Sets the file whose tags {@link #readTags} reads. */
    void setDataSource(MediaMetadataRetriever retriever, P source)
    {
    }
}
