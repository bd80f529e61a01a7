/*
 * Exercises AudioCacheService end to end against a local HttpServer: downloads started from
 * Audio351034's track menu and from the service's own action intents, their broadcasts, progress
 * notifications, cancellation, errors, saving and loading of cache files, and merging a shared
 * file. setUp starts the server and registers a receiver for the cache broadcasts and the
 * downloader's progress broadcast. tearDown undoes each of these steps and clears the static map
 * of each cache file name used. Downloads and file deletion run on real threads, so tests poll
 * through await. Menu entries are found by group id through Host.
 */
package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache: from a screen's track menu, and started with its intents as the screens' fallbacks start it. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    private static final String P = "com.mivorio.dev450419.app822831.";
    /**
     * Extra key under which the download broadcasts carry the local file path.
     */
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILE = "Audio351034_cache.dat";
    private static final String OTHER = "Audio351053_cache.dat";
    private static final String SHARED = "audio_cache.dat";
    /**
     * 40000 bytes that setUp fills with a repeating pattern, so assertArrayEquals can tell a
     * complete download from a damaged one.
     */
    private static final byte[] TONE = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final List<Intent> heard = new ArrayList<>();
    private final List<Integer> progressShown = new ArrayList<>();
    /**
     * Holds /gated.mp3 replies until released; tearDown counts it down so that no handler thread
     * waits out its ten seconds.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts are logged apart from the others, as the notification's maximum
            // progress at that moment, or -1 when none is shown.
            if (intent.getAction().endsWith(".PROGRESS")) {
                // The service has handled it already (it registered first): note what the user sees.
                android.app.Notification shown = notifications.getNotification(R.id.audio_download_notification);
                progressShown.add(shown == null ? -1 : shown.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX));
            } else {
                heard.add(intent);
            }
        }
    };
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Each byte is its index cast to byte, so the values wrap every 256 bytes.
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a handler blocked on the gate or streaming slowly leave other
        // requests unaffected.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", ex -> reply(ex, "audio/mpeg", TONE));
        // A reply typed as HTML; its download is expected to end in ERROR with nothing kept in the
        // cache.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html", "<html>gone</html>".getBytes()));
        server.createContext("/gated.mp3", ex -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            reply(ex, "audio/mpeg", TONE);
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 makes the reply chunked with no total size; 500 chunks of 1024 bytes 20 ms
            // apart take about ten seconds, long enough to cancel mid-download, and a write
            // failing once the client leaves ends the loop.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(TONE, 0, 1024);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException stopped) {
            }
        });
        server.start();
        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Every cache broadcast the tests look for, plus STATUS_CHANGE, which heardNames later
        // drops.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
                "SAVED", "LOADED", "CANCELLED", "DELETED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        gate.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        host.destroy(AudioCacheService.class);
        host.destroy(FileDownloader.class);
        server.stop(0);
        for (String file : new String[] {FILE, OTHER, SHARED}) {
            // Drops the process-wide map held under each file name, so no test starts with
            // another's entries.
            AudioCacheService.putCacheMap(file, null);
        }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent, so the client can tell when the body is complete.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    private void send(Intent intent) throws Exception {
        // Under Robolectric startService only records the intent; host.idle then delivers it to
        // the service.
        app.startService(intent);
        host.idle();
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent heard(String name) {
        // Searching from the end returns the newest broadcast of that name.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).getAction().equals(P + "AudioCache.broadcast." + name)) {
                return heard.get(i);
            }
        }
        return null;
    }

    private List<String> heardNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // The name is the action's last segment after its final dot.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // STATUS_CHANGE accompanies each change, so it is left out and only the named events
            // are compared.
            if (!name.equals("STATUS_CHANGE")) {
                names.add(name);
            }
        }
        return names;
    }

    /** The downloader and the file deleter work on real threads: poll. */
    private void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 20 ms, about ten seconds; after a last idle the assertion makes a
        // timeout fail the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            host.idle();
            Thread.sleep(20);
        }
        host.idle();
        assertTrue(done.getAsBoolean());
    }

    private String download(String url) throws Exception {
        send(command("DOWNLOAD", url));
        await(() -> heard("DOWNLOADED") != null);
        return heard("DOWNLOADED").getStringExtra(TO_PATH);
    }

    private ActivityController<Audio351034> open() throws Exception {
        // setup takes the screen through create, start and resume; idling then delivers any
        // services it started.
        ActivityController<Audio351034> controller = Robolectric.buildActivity(Audio351034.class).setup();
        host.idle();
        return controller;
    }

    private static Playlist playlistOf(Audio351034 screen) throws Exception {
        // The screen's playlist is read from its private field so a track's URL can point at the
        // local server.
        java.lang.reflect.Field field = Audio351034.class.getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(screen);
    }

    /** The groups of the row's menu entries among those given. */
    private static List<Integer> offered(Audio351034 screen, int row, Integer... among) {
        List<Integer> groups = Host.groups(screen, row);
        // retainAll keeps menu order, so the expected lists must follow that order.
        groups.retainAll(Arrays.asList(among));
        return groups;
    }

    private void choose(Audio351034 screen, int row, int group) throws Exception {
        screen.onContextItemSelected(Host.entry(screen, row, group));
        host.idle();
    }

    /** Download, then Remove download, from the url track's menu; a slow download is cancelled there. */
    @Test
    public void contextMenuDownloadsRemovesAndCancels() throws Exception {
        Audio351034 screen = open().get();
        Playlist playlist = playlistOf(screen);
        String url = url("/tone.mp3");
        playlist.getTrack(1).url = url;
        // Before any download, the URL track offers groups 11 and 12 among these, and row 0 offers
        // none of them.
        assertEquals(Arrays.asList(11, 12), offered(screen, 1, 11, 12, 13, 19));
        assertEquals(Arrays.asList(), offered(screen, 0, 11, 12, 13, 19));

        // Choosing group 12 starts the download; once DOWNLOADED is heard, the file at TO_PATH
        // must hold exactly TONE.
        choose(screen, 1, 12);
        await(() -> heard("DOWNLOADED") != null);
        String path = heard("DOWNLOADED").getStringExtra(TO_PATH);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);
        // A downloaded track offers only group 19 among these; choosing it deletes the file on
        // another thread.
        assertEquals(Arrays.asList(19), offered(screen, 1, 11, 12, 13, 19));

        choose(screen, 1, 19);
        await(() -> !new File(path).exists());
        assertFalse(service.isInCache(url));
        assertEquals(Arrays.asList(11, 12), offered(screen, 1, 11, 12, 13, 19));

        String slow = url("/slow.mp3");
        playlist.getTrack(1).url = slow;
        choose(screen, 1, 12);
        // Cancelling waits until the slow download is DOWNLOADING, so the cancel hits an active
        // transfer; only group 13 is offered then.
        await(() -> service.getCacheItem(slow).state == CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList(13), offered(screen, 1, 11, 12, 13, 19));
        choose(screen, 1, 13);
        await(() -> service.getCacheItem(slow).state == CacheItem.Status.CANCELLED);
        // The partial file named by the DOWNLOADING broadcast is removed, and the download
        // notification is gone.
        assertFalse(new File(heard("DOWNLOADING").getStringExtra(TO_PATH)).exists());
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    /**
     * Download and play plays the downloaded file once it is there, though the screen
     * and the player have closed; the playing track's menu pauses, restarts and stops it. With the
     * network off, the kept file still plays, and a track without one cannot.
     */
    @Test
    public void downloadAndPlayPlaysAfterTheScreenClosed() throws Exception {
        ActivityController<Audio351034> controller = open();
        String url = url("/gated.mp3");
        // The player cannot fetch the url: it plays only from the downloaded file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("network off"));
        playlistOf(controller.get()).getTrack(1).url = url;
        // Group 11 asks for download and play; the gate holds the reply while the screen is
        // closed.
        choose(controller.get(), 1, 11);
        controller.pause().stop().destroy();
        host.idle();
        host.destroy(AudioService.class); // nothing started it, and nothing binds it now
        gate.countDown();
        // host.service returns the new instance that Host created when it restored the binds in
        // destroy.
        AudioService player = host.service(AudioService.class);
        await(player::isPlaying);
        assertEquals(url, player.getCurrentItem().url);
        // isStreaming is false: it plays from the downloaded file, since the URL itself throws.
        assertFalse(player.isStreaming());

        Audio351034 screen = open().get();
        // The screen's cache pass marks the playing track, and its download is kept
        await(() -> service.getCacheItem(url).state == CacheItem.Status.PLAYING);
        // On the playing row, groups 15 to 19 are offered; row 0 offers only 15, and row 2 only
        // 14.
        assertEquals(Arrays.asList(15, 16, 17, 18, 19), offered(screen, 1, 14, 15, 16, 17, 18, 19));
        assertEquals(Arrays.asList(15), offered(screen, 0, 14, 15, 16, 17, 18));
        assertEquals(Arrays.asList(14), offered(screen, 2, 14, 15, 16, 17, 18));
        host.play(500);
        // Group 16 pauses, 18 sets the position back to 0, and 17 stops, after which only 15 is
        // offered.
        choose(screen, 1, 16);
        assertTrue(player.isPaused());
        assertEquals(Arrays.asList(15, 17, 18), offered(screen, 1, 14, 15, 16, 17, 18));
        choose(screen, 1, 18);
        assertEquals(0, player.getCurrentPosition());
        choose(screen, 1, 17);
        assertTrue(player.isStopped());
        assertEquals(Arrays.asList(15), offered(screen, 1, 14, 15, 16, 17, 18));

        // With the server stopped, group 15 still plays the kept file.
        server.stop(0);
        choose(screen, 1, 15);
        assertTrue(player.isPlaying());
        choose(screen, 1, 17);
        // Once group 19 has removed the file, group 15 on the same track cannot play, and the
        // screen shows the error as the track title.
        choose(screen, 1, 19);
        await(() -> !service.isInCache(url));
        choose(screen, 1, 15);
        assertTrue(player.isStopped());
        assertEquals("Unable to play Morning F", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /** The download's progress shows in its notification, and a cached file is not fetched again. */
    @Test
    public void downloadShowsProgressAndIsNotFetchedAgain() throws Exception {
        String url = url("/tone.mp3");
        String path = download(url);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), heardNames());
        // The downloaded file sits directly in the cache map's directory.
        assertEquals(new File(service.cacheMap.getDirectory()), new File(path).getParentFile());
        // The last progress shown has a maximum equal to the 40000 bytes sent.
        assertEquals(TONE.length, (int) progressShown.get(progressShown.size() - 1));
        assertNull(notifications.getNotification(R.id.audio_download_notification));

        heard.clear();
        send(command("DOWNLOAD", url));
        // A second request for a cached URL is answered only with ALREADY_IN_CACHE and the same
        // path.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), heardNames());
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(notifications.getNotification(R.id.audio_download_notification)); // nothing is downloading
    }

    @Test
    public void refusedOrUnreachableDownloadsEndInError() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Two failures: a reply that is not audio, and a port with no listener.
        for (String url : new String[] {url("/page.mp3"), "http://127.0.0.1:" + closed + "/tone.mp3"}) {
            heard.clear();
            send(command("DOWNLOAD", url));
            await(() -> heard("ERROR") != null);
            assertEquals(url, CacheItem.Status.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isInCache(url));
            assertNull(heard("DOWNLOADED"));
        }
        // Neither failure leaves any file in the cache directory.
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String url = url("/tone.mp3");
        String path = download(url);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(P + "extra.FILENAME", FILE);
        send(save);
        assertEquals(FILE, heard("SAVED").getStringExtra(P + "extra.FILENAME"));

        host.destroy(AudioCacheService.class);
        AudioCacheService.putCacheMap(FILE, null); // a new process holds no maps
        service = host.service(AudioCacheService.class);
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(P + "extra.FILENAME", FILE);
        send(load);
        // The loaded file is made current, so the lookups below read its map.
        service.setCurrentCache(FILE);
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getCachePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);
    }

    @Test
    public void loadAndMergeTakesInASharedFileOnce() throws Exception {
        String url = url("/tone.mp3");
        // A map with one saved, downloaded entry is written as the shared file, as another screen
        // would leave it.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(url, shared.createTempPath(url));
        shared.setSaved(url, true);
        shared.setStatus(url, CacheItem.Status.DOWNLOADED);
        AudioCacheLoader.writeMap(app, SHARED, shared);

        // What a screen's cache connection does.
        service.loadAndMerge(SHARED);
        service.setCurrentCache(FILE);
        // The merge deletes the shared file on another thread, and its entry moves into FILE's
        // map.
        await(() -> !app.getFileStreamPath(SHARED).exists());
        assertTrue(AudioCacheService.getCacheMap(FILE).hasFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);

        // With the shared file gone, a second merge starts no service.
        service.loadAndMerge(SHARED);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = url("/gated.mp3");
        service.setCurrentCache(FILE);
        send(command("DOWNLOAD", url));
        service.setCurrentCache(OTHER); // the user moved on while the server holds the answer
        host.idle();
        gate.countDown();
        await(() -> heard("DOWNLOADED") != null);

        File downloaded = new File(heard("DOWNLOADED").getStringExtra(TO_PATH));
        assertArrayEquals(TONE, Files.readAllBytes(downloaded.toPath()));
        // The entry is recorded in FILE on disk, pinned, with only the file's name as localFile.
        CacheItem recorded = AudioCacheLoader.readMap(app, FILE).getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.state);
        assertTrue(recorded.pinned);
        assertEquals(downloaded.getName(), recorded.localFile);
        // The current cache is now OTHER, which does not track this URL.
        assertFalse(service.isTracked(url));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }
}
