package com.mivorio.dev450419.app822831;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an asset file: {@code execute(afd)} with the
 * descriptor from {@code AssetManager.openFd}, which the task closes when done. The listener gets
 * the tags on the main thread; a tag the file lacks, or all of them when the file cannot be read,
 * is null. A cancelled task calls no listener.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, String[]>
{
    private final OnMetadataLoadedListener listener;

    public AssetInfoTask(OnMetadataLoadedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds)
    {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return UrlInfoTask.readTags(retriever);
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
            UrlInfoTask.release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
