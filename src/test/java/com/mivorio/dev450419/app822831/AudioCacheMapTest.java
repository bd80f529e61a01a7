/*
 * Checks the download cache map on its own, and the cache service's rule that a pending download
 * is requested only once. The map tests build AudioCacheMap instances directly and drive them
 * through setStatus, setPath, setSaved and mergeFrom. The last test gets the service from Host,
 * which creates it, hands it the intents Robolectric only records, and runs the main looper. Its
 * URL points at a port that was free a moment ago and now has no listener, so the single download
 * request fails.
 */
package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the download cache rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Two distinct URIs used only as keys; B stays absent in the first test, so contains can be
     * checked both ways.
     */
    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statusChangesCallBackAndTrackTheItem() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> calls = new ArrayList<>();
        // Each callback is recorded as "uri STATUS", so the order of the calls can be compared as
        // one list.
        map.statusCallback = (uri, status) -> calls.add(uri + " " + status);

        map.setStatus(A, CacheItem.Status.QUEUED);
        map.setStatus(A, CacheItem.Status.DOWNLOADING);
        // Both changes reach the callback in order, though the second replaces the first as the
        // item's status.
        assertEquals(Arrays.asList(A + " QUEUED", A + " DOWNLOADING"), calls);
        assertTrue(map.contains(A));
        assertEquals(CacheItem.Status.DOWNLOADING, map.getStatus(A));
        assertFalse(map.contains(B));
    }

    @Test
    public void mergeBringsTheOtherMapsItemsIn() {
        AudioCacheMap mine = new AudioCacheMap(null);
        mine.setStatus(A, CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        // B's entry has a temp path that is marked saved, so after the merge hasFile can show the
        // file came across with it.
        other.setPath(B, other.createTempPath(B));
        other.setSaved(B, true);
        other.setStatus(B, CacheItem.Status.DOWNLOADED);

        mine.mergeFrom(other);
        // A's own entry survives the merge, and B arrives with its path, saved flag and status.
        assertEquals(CacheItem.Status.QUEUED, mine.getStatus(A));
        assertTrue(mine.hasFile(B));
        assertEquals(other.getPath(B), mine.getPath(B));
        assertEquals(CacheItem.Status.DOWNLOADED, mine.getStatus(B));
    }

    @Test
    public void tempPathsStayInTheCacheFolder() {
        AudioCacheMap map = new AudioCacheMap(null);
        String a = map.createTempPath(A);
        // A URI with ".." segments still gets its temp file directly in the cache directory, under
        // a name different from A's.
        String b = map.createTempPath("http://127.0.0.1/../../b.mp3");
        assertEquals(new File(map.getDirectory()), new File(a).getParentFile());
        assertEquals(new File(map.getDirectory()), new File(b).getParentFile());
        assertNotEquals(a, b);

        map.setPath(A, a);
        assertEquals(a, map.getPath(A));
        assertFalse(map.hasFile(A)); // not until the download is saved
        map.setSaved(A, true);
        assertTrue(map.hasFile(A));
    }

    @Test
    public void aPendingDownloadIsRequestedOnce() throws Exception {
        Host host = new Host();
        AudioCacheService service = host.service(AudioCacheService.class);
        String url;
        // Binding to port 0 picks a free port; closing the socket at once leaves that port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "http://127.0.0.1:" + socket.getLocalPort() + "/a.mp3";
        }

        assertTrue(service.download(url));
        // The repeat also returns true, but the check after the first started service shows it
        // queued no second request.
        assertTrue(service.download(url));
        assertTrue(service.isPending(url));
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The one request fails (nothing listens): the URI is no longer pending, and the repeat
        // did not count as a second download, so the service leaves the foreground.
        host.deliver(request);
        // The downloader works on its own thread, so this polls up to 500 times at 20 ms, about
        // ten seconds, idling Host between tries.
        for (int i = 0; i < 500 && service.isPending(url); i++) {
            host.idle();
            Thread.sleep(20);
        }
        assertFalse(service.isPending(url));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).state);
        // The repeat did not count as a second download, so the single failure leaves nothing
        // downloading.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Once the URI is no longer pending, a new download call starts a fresh request.
        assertTrue(service.download(url));
        assertNotNull(shadowOf(app).getNextStartedService());
        // Both services this test started are destroyed so their instances do not outlive it.
        host.destroy(AudioCacheService.class);
        host.destroy(FileDownloader.class);
    }
}
