package com.mivorio.dev450419.app822831;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a remote audio file: {@code execute(url)}. The
 * listener gets the tags on the main thread; a tag the file lacks, or all of them when the file
 * cannot be read, is null. A cancelled task calls no listener.
 */
public class UrlInfoTask extends MetadataTask<String, String[]>
{
    private final OnMetadataLoadedListener listener;

    public UrlInfoTask(OnMetadataLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // cannot read
            e.printStackTrace();
            return new String[4];
        }
        finally
        {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }

    /** Title, album, artist and year, in the listener's order. */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever)
    {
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
