package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The rules the track-info jobs rest on: the Shoutcast page 7.html and the tags of a file. */
@RunWith(RobolectricTestRunner.class)
public class StreamStatsTest {

    @Test
    public void parsesTheStatusPage() {
        StreamStats good = StreamStats.parse(
                "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Rock &amp; Roll, Part 2</body></html>");
        assertArrayEquals(new int[] { 12, 1, 40, 500, 9, 128 }, new int[] { good.currentListeners,
                good.serverStatus, good.peakListeners, good.maxListeners, good.uniqueListeners, good.bitrate });
        // The title is everything after the sixth comma, its own commas kept and &amp; turned into
        // &.
        assertEquals("Rock & Roll, Part 2", good.getSongTitle());

        StreamStats fewer = StreamStats.parse("<html><body>5,0</body></html>");
        // Missing numbers read as 0 and a missing title as "".
        assertArrayEquals(new int[] { 5, 0, 0, 0, 0, 0 }, new int[] { fewer.currentListeners,
                fewer.serverStatus, fewer.peakListeners, fewer.maxListeners, fewer.uniqueListeners, fewer.bitrate });
        assertEquals("", fewer.getSongTitle());

        // A page whose body does not start with the numbers parses to null.
        assertNull(StreamStats.parse("<html><head><title>404 Not Found</title></head>"
                + "<body><h1>Not Found</h1><p>The requested URL /7.html was not found.</p></body></html>"));
        assertNull(StreamStats.parse("<html><body>Error, no such mount point</body></html>"));
    }

    @Test
    public void readsTheTagsOfARemoteFile() throws Exception {
        // Port 9 is only part of the key the shadow's metadata is stored under.
        String tagged = "http://127.0.0.1:9/tagged.mp3";
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        // Order is title, album, artist, year; the artist tag is missing and comes back null.
        assertArrayEquals(new String[] { "Dawn", "Tones", null, "2017" }, tags(tagged));

        String broken = "http://127.0.0.1:9/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        // A source that throws still reaches the listener, with all four null.
        assertArrayEquals(new String[4], tags(broken));
    }

    /** Runs UrlInfoTask and returns what its listener got: title, album, artist, year. */
    private static String[] tags(String url) throws Exception {
        final String[][] got = new String[1][];
        new UrlInfoTask((title, album, artist, year) -> got[0] = new String[] { title, album, artist, year })
                .execute(url);
        // Waits up to 250 × 20 ms = 5 s, idling the main looper so the posted result is delivered;
        // null on timeout.
        for (int i = 0; i < 250 && got[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return got[0];
    }
}
