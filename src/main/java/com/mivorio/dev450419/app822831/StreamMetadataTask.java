package com.mivorio.dev450419.app822831;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's statistics from its Shoutcast server: {@code execute(streamUrl)} fetches the
 * status page {@code 7.html} at the root of the stream's server (same scheme, host and port) and
 * hands the parsed {@link StreamStats} to the listener on the main thread. When the page cannot
 * be fetched or is not a status page (see {@link StreamStats#parse(String)}), the listener gets
 * {@link StreamStats#empty()}. A cancelled task calls no listener.
 */
public class StreamMetadataTask extends MetadataTask<String, StreamStats>
{
    private static final int TIMEOUT_MILLIS = 10000;

    private final OnStreamStatsListener listener;

    public StreamMetadataTask(OnStreamStatsListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamStats doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            // Only the first argument is used.
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            // Shoutcast servers serve 7.html only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    page.write(buffer, 0, count);
                }
                // The whole page is held in memory. parse() returns null for pages that are not
                // status pages.
                return StreamStats.parse(page.toString("UTF-8"));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A failed fetch returns null, which onPostExecute turns into empty().
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamStats stats)
    {
        // The listener never gets null; "no statistics" is always the shared empty() instance.
        listener.onStreamStatsLoaded(stats != null ? stats : StreamStats.empty());
    }
}
