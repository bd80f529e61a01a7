package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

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

/** The download cache started with its intents, as the screens' fallbacks start it. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    private static final String P = "com.mivorio.dev450419.app822831.";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILE = "Audio351034_cache.dat";
    private static final String OTHER = "Audio351053_cache.dat";
    private static final String SHARED = "audio_cache.dat";
    private static final byte[] TONE = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final List<Intent> heard = new ArrayList<>();
    private final List<Integer> progressShown = new ArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", ex -> reply(ex, "audio/mpeg", TONE));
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
            AudioCacheService.putCacheMap(file, null);
        }
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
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
        app.startService(intent);
        host.idle();
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent heard(String name) {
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
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (!name.equals("STATUS_CHANGE")) {
                names.add(name);
            }
        }
        return names;
    }

    /** The downloader and the file deleter work on real threads: poll. */
    private void await(BooleanSupplier done) throws Exception {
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

    @Test
    public void downloadLandsInTheCacheAndIsNotFetchedAgain() throws Exception {
        String url = url("/tone.mp3");
        Intent download = command("DOWNLOAD", url);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 1, new Intent("t8.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        send(download);
        await(() -> heard("DOWNLOADED") != null);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), heardNames());
        String path = heard("DOWNLOADED").getStringExtra(TO_PATH);
        assertEquals(new File(service.cacheMap.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);
        assertTrue(service.getCacheItem(url).pinned);
        assertEquals(TONE.length, (int) progressShown.get(progressShown.size() - 1));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "t8.PLAY".equals(i.getAction())));

        heard.clear();
        send(command("DOWNLOAD", url));
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), heardNames());
        assertEquals(path, heard("ALREADY_IN_CACHE").getStringExtra(TO_PATH));
    }

    @Test
    public void refusedOrUnreachableDownloadsEndInError() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (String url : new String[] {url("/page.mp3"), "http://127.0.0.1:" + closed + "/tone.mp3"}) {
            heard.clear();
            send(command("DOWNLOAD", url));
            await(() -> heard("ERROR") != null);
            assertEquals(url, CacheItem.Status.ERROR, service.getCacheItem(url).state);
            assertFalse(service.isInCache(url));
            assertNull(heard("DOWNLOADED"));
        }
        assertEquals(0, new File(service.cacheMap.getDirectory()).list().length);
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        send(command("DOWNLOAD", url));
        await(() -> heard("DOWNLOADING") != null);
        String path = heard("DOWNLOADING").getStringExtra(TO_PATH);

        service.cancelDownload(url);
        await(() -> service.getCacheItem(url).state == CacheItem.Status.CANCELLED);
        assertNull(heard("DOWNLOADED"));
        assertFalse(new File(path).exists());
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/tone.mp3");
        String path = download(url);
        heard.clear();

        send(command("DELETE", url));
        await(() -> heard("DELETED") != null);
        assertEquals(url, heard("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, heard("DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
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
        service.setCurrentCache(FILE);
        assertTrue(service.isInCache(url));
        assertEquals(path, service.getCachePath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);
    }

    @Test
    public void loadAndMergeTakesInASharedFileOnce() throws Exception {
        String url = url("/tone.mp3");
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(url, shared.createTempPath(url));
        shared.setSaved(url, true);
        shared.setStatus(url, CacheItem.Status.DOWNLOADED);
        AudioCacheLoader.writeMap(app, SHARED, shared);

        // What a screen's cache connection does.
        service.loadAndMerge(SHARED);
        service.setCurrentCache(FILE);
        await(() -> !app.getFileStreamPath(SHARED).exists());
        assertTrue(AudioCacheService.getCacheMap(FILE).hasFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).state);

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
        CacheItem recorded = AudioCacheLoader.readMap(app, FILE).getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.state);
        assertTrue(recorded.pinned);
        assertEquals(downloaded.getName(), recorded.localFile);
        assertFalse(service.isTracked(url));
        assertNull(notifications.getNotification(R.id.audio_download_notification));
    }
}
