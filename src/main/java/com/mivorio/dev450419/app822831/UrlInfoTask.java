package com.mivorio.dev450419.app822831;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, album, artist and year tags of a remote audio file: {@code execute(url)}. The
 * listener gets them on the main thread (see {@link MetadataTask#readTags}).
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
        // Only the first URL is read; any further arguments to execute are ignored.
        return readTags(urls[0]);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url)
    {
        retriever.setDataSource(url, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        // Runs on the main thread, so the listener may update views directly.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
