package com.mivorio.dev450419.app822831;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an asset file: {@code execute(afd)} with the
 * descriptor from {@code AssetManager.openFd}, which the task closes when done. The listener gets
 * them on the main thread (see {@link MetadataTask#readTags}).
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, String[]>
{
    private final OnMetadataLoadedListener listener;

    public AssetInfoTask(OnMetadataLoadedListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only the first descriptor is used. The finally closes it whether readTags returns or throws,
     * so callers must not reuse it.
     */
    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds)
    {
        try
        {
            return readTags(afds[0]);
        }
        finally
        {
            try
            {
                afds[0].close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd)
    {
        // The offset and length limit reading to this asset's part of the descriptor that openFd
        // returns.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        // Runs on the main thread and expects at least four entries in tags.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
