package com.mivorio.dev450419.app822831;

import java.util.Locale;

/**
 * The statistics a Shoutcast server reports for its stream on its status page {@code 7.html}.
 * {@link #empty()} is the one placeholder for "no statistics"; the screens compare with it by
 * identity.
 */
public class StreamStats
{
    private static final StreamStats EMPTY = new StreamStats();

    /** 0 when the server reports its source offline, else online. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private String songTitle = "";

    StreamStats()
    {
    }

    public static StreamStats empty()
    {
        return EMPTY;
    }

    /** The title of the song now playing; empty when the server reports none. */
    public String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Reads the page {@code 7.html}, whose text is
     * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
     * wrapped in {@code <html><body>...</body></html>}.
     * <ul>
     * <li>The text is what stands between the body tags (the whole page when it has none), less any
     * other tags, with the entities {@code &lt; &gt; &quot; &#39; &apos; &amp;} decoded and trimmed.</li>
     * <li>The song title is everything after the sixth comma, so it may itself hold commas.</li>
     * <li>A page with fewer fields gives the fields it has; the others stay 0, the song title
     * empty.</li>
     * <li>The page is not a status page, and null is returned, when it does not start with at
     * least two fields or a field before the song title is not an integer (an HTML error page,
     * for one).</li>
     * </ul>
     *
     * @param page the page as the server sent it
     * @return the statistics, or null when the page is not a status page
     */
    public static StreamStats parse(String page)
    {
        if (page == null)
        {
            return null;
        }
        String text = page;
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body");
        if (body >= 0)
        {
            int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start);
            text = page.substring(start + 1, end >= 0 ? end : page.length());
        }
        text = text.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&")
                .trim();

        String[] fields = text.split(",", 7);
        if (fields.length < 2)
        {
            return null;
        }
        int[] values = new int[6];
        for (int i = 0; i < fields.length && i < 6; i++)
        {
            try
            {
                values[i] = Integer.parseInt(fields[i].trim());
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }
        StreamStats stats = new StreamStats();
        stats.currentListeners = values[0];
        stats.serverStatus = values[1];
        stats.peakListeners = values[2];
        stats.maxListeners = values[3];
        stats.uniqueListeners = values[4];
        stats.bitrate = values[5];
        if (fields.length == 7)
        {
            stats.songTitle = fields[6].trim();
        }
        return stats;
    }
}
