/*
 * Checks the Playlist rules the screens rest on. These cover how next and previous move under each
 * repeat mode and trigger, shuffling, and expanding asset and remote M3U and PLS lists into
 * tracks. They also cover saving and loading a playlist file with its timestamp, and the
 * broadcasts a screen's PlaylistManager sends for each request. The expander and manager cases use
 * a local HttpServer or files in the app's private storage. The manager case sends requests in a
 * fixed order, since each result depends on what the previous request saved or set. Broadcasts are
 * collected by listen() and compared as one ordered list once the main looper has been idled.
 */
package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The playlist rules the screens rest on: moves, shuffle, expander, loader, managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tracks are named t0.wav, t1.wav and so on, with titles T0, T1, all of type ASSET. Two
     * playlists with the same count therefore hold equal but separate items.
     */
    private static Playlist playlist(int count) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tracks.add(new AudioItem("t" + i + ".wav", "T" + i, "", AudioItem.Type.ASSET));
        }
        return new Playlist("p", "P", "", tracks);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        // Under the initial repeat mode, previous at index 0 returns false and the index stays
        // put.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentTrackIndex());
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, p.getCurrentTrackIndex());
        // Under the initial mode, at the last index neither trigger moves on: both return false
        // and the index stays at 2.
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        assertFalse(p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.getCurrentTrackIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK depends on the trigger. AUTOMATIC replays index 2, MANUAL wraps from 2 to 0,
        // and previous wraps from 0 back to 2.
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, p.getCurrentTrackIndex());
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(0, p.getCurrentTrackIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentTrackIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS also wraps on an automatic next, from 2 to 0, and previous goes from 0 back
        // to 2.
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, p.getCurrentTrackIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentTrackIndex());
    }

    @Test
    public void shuffleReordersAndKeepsTheCurrentTrack() {
        // With thirty tracks an unchanged order after shuffling is so unlikely that the
        // hasSameOrder check is dependable.
        Playlist p = playlist(30);
        // A separate list of equal items to compare order against, since p is reordered in place.
        Playlist before = playlist(30);
        p.setCurrentTrack(7);
        AudioItem current = p.getCurrentTrack();
        p.shuffle();
        // The same object stays current after shuffling, even though its index may change.
        assertSame(current, p.getCurrentTrack());
        assertFalse(p.hasSameOrder(before));
        for (int i = 0; i < 30; i++) {
            // before holds different objects from p, so these checks pass only if indexOf matches
            // items by content. Together they show that no track was lost.
            assertTrue(p.indexOf(before.getTrack(i)) >= 0);
        }
    }

    @Test
    public void expanderReadsAssetAndRemoteM3uAndPls() throws Exception {
        new Playlist.PlaylistExpander(app);
        // The first entry is a playlist-type asset M3U that expands into three tracks, and the
        // second is one plain asset, giving 4 tracks. The folder comes from the M3U's directory,
        // and track URLs stay relative to it.
        Playlist asset = new Playlist.PlaylistExpander("a", "A").expand(
                new String[] { "Audio351053/playlist_822831_450419_351053/chimes.m3u", "extra.wav" },
                new String[] { "Chimes", "Extra" }, new String[] { "Three chimes", "" },
                new String[] { "playlist", "asset" }).getPlaylist();
        assertEquals("Audio351053/playlist_822831_450419_351053", asset.folder);
        assertEquals(4, asset.getTrackCount());
        assertEquals("chime_g.wav", asset.getTrack(0).url);
        assertEquals("Chime G", asset.getTrack(0).title);
        // The entry's description goes onto each track expanded from it, while the title comes
        // from the list file itself.
        assertEquals("Three chimes", asset.getTrack(0).description);
        assertEquals(AudioItem.Type.ASSET, asset.getTrack(2).type);
        assertEquals("extra.wav", asset.getTrack(3).url);

        // Port 0 lets the system pick a free port, which is then read back to build root.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        // The M3U holds a relative path, resolved against /lists/ to root/audio/one.mp3, and a URL
        // with no file extension.
        serve(server, "/lists/a.m3u", "#EXTM3U\n#EXTINF:3,Song One\n../audio/one.mp3\n" + root + "/live\n");
        serve(server, "/lists/b.pls", "[playlist]\nFile1=two.ogg\nTitle1=Song Two\nFile2=" + root
                + ":8000/\nNumberOfEntries=2\n");
        server.start();
        try {
            // The two entries expand into 2 plus 2 tracks. The URL with no extension becomes a
            // STREAM titled by its last path segment, live.
            Playlist remote = new Playlist.PlaylistExpander("r", "R").expand(
                    new String[] { root + "/lists/a.m3u", root + "/lists/b.pls" }, new String[] { "A", "B" },
                    new String[] { "dA", "dB" }, new String[] { "playlist", "playlist" }).getPlaylist();
            assertEquals(4, remote.getTrackCount());
            assertEquals(root + "/audio/one.mp3", remote.getTrack(0).url);
            assertEquals("Song One", remote.getTrack(0).title);
            assertEquals(AudioItem.Type.URL, remote.getTrack(0).type);
            assertEquals(AudioItem.Type.STREAM, remote.getTrack(1).type);
            assertEquals("live", remote.getTrack(1).title);
            // PLS file paths also resolve against the list's folder. Title1 supplies the title,
            // and the entry supplies the description dB.
            assertEquals(root + "/lists/two.ogg", remote.getTrack(2).url);
            assertEquals("Song Two", remote.getTrack(2).title);
            assertEquals("dB", remote.getTrack(2).description);
            assertEquals(AudioItem.Type.STREAM, remote.getTrack(3).type);

            // No context serves this path, so the server answers 404 and getPlaylist returns null
            // rather than an empty playlist.
            assertNull(new Playlist.PlaylistExpander("x", "X").expand(new String[] { root + "/lists/missing.m3u" },
                    new String[] { "M" }, new String[] { "" }, new String[] { "playlist" }).getPlaylist());
        } finally {
            // stop(0) is in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    /**
     * Each context replies 200 with the UTF-8 body and its exact byte count as the length, then
     * closes the exchange.
     */
    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @Test
    public void loaderSavesAndLoadsWithTimestamp() throws Exception {
        Playlist p = playlist(3);
        // The current index, repeat mode and one track's artist are all set away from their
        // defaults, so the round trip shows that each one is saved.
        p.setCurrentTrack(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.getTrack(1).artist = "Ann";
        // Taken before saving, so the loaded timestamp must fall between this value and the time
        // of the check.
        long start = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = loader.createPlaylist(app);
        assertTrue(loader.timestamp >= start && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isEqualTo(p));
        assertEquals(2, loaded.getCurrentTrackIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Ann", loaded.getTrack(1).artist);

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and also leaves the loader marked as
            // failed.
            missing.load(app, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.isFailed());
        }
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        // Content that is not JSON does not throw from load; it only makes isFailed true.
        bad.load(app, "bad.json");
        assertTrue(bad.isFailed());
    }

    /** Broadcasts of a manager, as "ACTION STATUS". */
    private List<String> listen(String prefix) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Registers all five broadcast names under the prefix plus broadcast.; adding
        // CATEGORY_DEFAULT lets the filter also match broadcasts that carry that category.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.STATUS");
                // The 10 characters skipped after the prefix are "broadcast.", which leaves for
                // example ERROR. A space and the STATUS extra are added when the broadcast has
                // one.
                seen.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        return seen;
    }

    private Intent request(Class<?> manager, String prefix, String action, String filename) {
        // Builds an explicit intent to the manager class. The filename extra is left out entirely
        // for null, so a request with no name can be sent.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        if (filename != null) {
            intent.putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", filename);
        }
        return intent;
    }

    /** Sets the save time of a playlist file to the given hours ago. */
    private void age(String file, int hours) throws Exception {
        // getFileStreamPath points at the same private file that openFileOutput writes to.
        java.nio.file.Path path = app.getFileStreamPath(file).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        // The timestamp is rewritten as now minus the given hours in milliseconds, so 23 hours
        // takes off 82,800,000 ms. The long factor keeps the product in long arithmetic.
        json.put("timestamp", System.currentTimeMillis() - hours * 3600000L);
        Files.write(path, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void managerStatusFlowAndErrors() throws Exception {
        Host host = new Host();
        String prefix = Audio351053_PlaylistManager.getActionPrefix();
        List<String> seen = listen(prefix);
        Class<?> m = Audio351053_PlaylistManager.class;

        // Before anything is saved, a missing file gives PLAYLIST_NOT_LOADED NOT_FOUND and no
        // filename gives ERROR ERROR_LOADING. An empty name for SAVE gives ERROR ERROR_SAVING.
        // These are the first three entries expected at the end.
        host.deliver(request(m, prefix, "LOAD", "list.json"));
        host.deliver(request(m, prefix, "LOAD", null));
        host.deliver(request(m, prefix, "SAVE", ""));
        // An expander given only an id builds the unexpanded list that both the manager and the
        // player start from.
        Playlist.PlaylistExpander fallback = new Playlist.PlaylistExpander(app);
        fallback.id = "list";
        Playlist unexpanded = fallback.build();
        Audio351053_PlaylistManager.setCurrentPlaylist(unexpanded);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(unexpanded);
        Intent expand = request(m, prefix, "EXPAND", "list.json");
        String extra = "com.mivorio.dev450419.app822831.PlaylistManager.extra.";
        // The four resource arrays supply the track files, titles, descriptions and types for this
        // screen's list.
        expand.putExtra(extra + "FILES_RES_ID", R.array.Audio351053_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio351053_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio351053_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio351053_track_types);
        // Saving after expanding makes the request send PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // and leaves the status at SAVED. It also writes list.json, which the loads below read.
        expand.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        host.deliver(expand);
        assertEquals(PlaylistStatus.SAVED, Audio351053_PlaylistManager.getStatus(app));
        Playlist expanded = Audio351053_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.getTrackCount());
        // The player's playlist is checked only after the main looper has run, and it must then be
        // the expanded object itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(expanded, player.getPlaylist()); // the player takes the expanded list
        Intent load = request(m, prefix, "LOAD", "list.json");
        // Aged 23 hours, the file loads as FRESH and equals the expanded list. Aged 25 hours, the
        // same load is refused as STALE, so the limit lies between the two.
        age("list.json", 23);
        host.deliver(load);
        assertEquals(PlaylistStatus.FRESH, Audio351053_PlaylistManager.getStatus(app));
        assertTrue(Audio351053_PlaylistManager.getCurrentPlaylist().isEqualTo(expanded));
        age("list.json", 25);
        host.deliver(load);
        // LocalBroadcastManager delivers on the main looper, so the seen list is complete only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING", "ERROR ERROR_SAVING",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), seen);

        // The other screens' managers refuse a load without a file name alike, and one of a file
        // that holds no playlist
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        // Each other manager's prefix is read through its static getActionPrefix by reflection,
        // and a new listener is registered for that prefix.
        for (Class<?> other : new Class<?>[] { Audio351032_PlaylistManager.class, Audio351034_PlaylistManager.class }) {
            String otherPrefix = (String) other.getDeclaredMethod("getActionPrefix").invoke(null);
            List<String> errors = listen(otherPrefix);
            host.deliver(request(other, otherPrefix, "LOAD", null));
            host.deliver(request(other, otherPrefix, "LOAD", "bad.json"));
            shadowOf(Looper.getMainLooper()).idle();
            // A missing filename gives an ERROR broadcast, and a file that is not JSON gives
            // PLAYLIST_NOT_LOADED; both carry status ERROR_LOADING.
            assertEquals(Arrays.asList("ERROR ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING"), errors);
        }
    }
}
