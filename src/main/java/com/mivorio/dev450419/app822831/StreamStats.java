package com.mivorio.dev450419.app822831;

import java.util.Locale;

/**
 * The statistics a Shoutcast server reports for its stream on its status page {@code 7.html}.
 * {@link #empty()} is the one placeholder for "no statistics"; the screens compare with it by
 * identity.
 */
public class StreamStats
{
    /**
     * The only placeholder, so identity comparison works. Its fields are public, and writing to
     * them changes it for every caller.
     */
    private static final StreamStats EMPTY = new StreamStats();

    /** 0 when the server reports its source offline, else online. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /**
     * Defaults to empty so getSongTitle() never returns null when the page has no title field.
     */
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
     * Reads the page {@code 7.html}, whose body is
     * {@code currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle}
     * (the song title may hold commas). A page with fewer fields gives the fields it has.
     *
     * @return the statistics, or null when the page is not a status page (an HTML error page)
     */
    public static StreamStats parse(String page)
    {
        String text = page;
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body");
        if (body >= 0)
        {
            // If the tag has no '>', start is -1 and the body text begins at index 0.
            int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start);
            text = page.substring(start + 1, end >= 0 ? end : page.length());
        }
        // Tags are stripped before entities are decoded, and &amp; is decoded last, so "&amp;lt;"
        // yields "&lt;" and not "<".
        text = text.replaceAll("<[^>]*>", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&")
                .trim();

        // A limit of 7 keeps commas inside the title. For example, "5,1,10,100,4,128,A, B" gives
        // the title "A, B".
        String[] fields = text.split(",", 7);
        // Text with no comma at all, such as a one-line error page or a single number, is not a
        // status page.
        if (fields.length < 2)
        {
            return null;
        }
        int[] values = new int[6];
        // Missing numeric fields stay 0; for example, "5,1" gives 5 current listeners, status 1
        // and zeros elsewhere. Any non-number among the first six fields rejects the page.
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
        // The page lists the listener count before the status, unlike the field order here.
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
