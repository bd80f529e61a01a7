/*
 * Drives AudioService through Host, which creates the service, hands it started intents and runs
 * the main looper, while Robolectric's MediaPlayer reports Host.DURATION for every source unless a
 * test registers other media info. Playback starts when a PLAY intent carrying a track index is
 * delivered, and time passes with host.play. A local-broadcast receiver registered in setUp
 * collects each ERROR_MESSAGE extra into errors. The last test covers PLAY for a playlist the
 * service does not hold: the service fires the supplied load PendingIntent and plays only after
 * the manager has run that load.
 */
package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The AudioService's state rules, completion by repeat mode, errors and the PLAY-with-load path. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's extra keys; TRACK_INDEX, ERROR_MESSAGE and the others are
     * appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev450419.app822831.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService service;
    /**
     * Error messages in the order they were broadcast, compared as a whole through toString.
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        // The default category lets the filter match error broadcasts that carry it, since a
        // filter must hold every category of an intent it matches.
        IntentFilter filter = new IntentFilter("com.mivorio.dev450419.app822831.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    /** Audio351032's two asset tracks, built as the screen builds them. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The expander's path and id are set the same way as for the screen, so saved.id later
        // names the same playlist the service is asked for.
        expander.path = "Audio351032/playlist_822831_450419_351032";
        expander.addTracks(app, R.array.Audio351032_track_files, R.array.Audio351032_track_titles,
                R.array.Audio351032_track_descriptions, R.array.Audio351032_track_types);
        expander.id = Audio351032.class.getName();
        return expander.build();
    }

    private void send(String action) throws Exception {
        // send delivers the intent and then idles, so the action has fully taken effect by the
        // time it returns.
        host.deliver(new Intent(action, null, app, AudioService.class));
        host.idle();
    }

    private void play(int index) throws Exception {
        // Unlike send, play does not idle, so a caller can see the state before preparation
        // completes on the looper.
        host.deliver(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
    }

    @Test
    public void stateRules() throws Exception {
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        assertFalse(service.isPaused());
        // With nothing loaded, position and duration are both reported as -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());

        service.setPlaylist(playlist());
        play(0);
        // Preparation completes only when the looper runs, so until host.idle the state is
        // Preparing, the service is not active and the duration is still -1.
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        assertFalse(service.isStopped());
        assertFalse(service.isActive());
        assertEquals(-1, service.getDuration());

        host.idle();
        assertTrue(service.isPlaying());
        assertTrue(service.isActive());
        assertEquals(Host.DURATION, service.getDuration());
        // 500 ms of looper time pass, so the position read next is at least 500.
        host.play(500);
        int position = service.getCurrentPosition();
        assertTrue(position >= 500);

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertTrue(service.isActive());
        assertFalse(service.isStopped());
        host.play(500);
        // While paused, the position stays where it was though another 500 ms pass.
        assertEquals(position, service.getCurrentPosition());
        assertEquals(Host.DURATION, service.getDuration());

        play(0); // the paused track resumes where it was
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= position);

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        assertFalse(service.isPaused());
        // Stopping resets position and duration to -1, as before anything was played.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void completionFollowsRepeatMode() throws Exception {
        Playlist list = playlist();
        service.setPlaylist(list);
        String[] after = { null, "Evening E", "Evening A" }; // OFF stops, ONE repeats, ALL wraps
        // after is indexed by ordinal, so it relies on RepeatMode declaring OFF, ONE and ALL in
        // that order; each round plays track 1 and then runs 300 ms past its 2000 ms length so
        // that the completion fires.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            play(1);
            host.play(Host.DURATION + 300);
            String expected = after[mode.ordinal()];
            assertEquals(mode.name(), expected == null, service.isStopped());
            if (expected != null) {
                assertTrue(mode.name(), service.isPlaying());
                assertEquals(mode.name(), expected, service.getCurrentItem().title);
                // A position below DURATION shows the track started over rather than sitting at
                // its end.
                assertTrue(mode.name(), service.getCurrentPosition() < Host.DURATION);
            }
        }
    }

    @Test
    public void unplayableTracksStopAndReportError() throws Exception {
        Playlist list = playlist();
        service.setPlaylist(list);
        // Track 0 points at a file name that does not exist, so starting it stops the service and
        // broadcasts a single error naming its title.
        list.getTrack(0).url = "missing.wav";
        play(0);
        host.idle();
        assertTrue(service.isStopped());
        assertEquals("[Unable to play Evening A]", errors.toString());

        // An error reported by the player while it plays
        String url = "http://127.0.0.1:9/evening_e.wav";
        list.getTrack(1).url = url;
        list.getTrack(1).type = AudioItem.Type.URL;
        // This media info replaces Host's default for that one URL: same length, with an error
        // scheduled 500 ms into playback, using the two codes given.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        play(1);
        host.idle();
        assertTrue(service.isPlaying());
        // The URL track has no downloaded file here, so isStreaming is true while it plays.
        assertTrue(service.isStreaming()); // not downloaded: fetched from the network
        // 800 ms runs past the 500 ms error offset, so the player's error stops the service and a
        // second message is added.
        host.play(800);
        assertTrue(service.isStopped());
        assertEquals("[Unable to play Evening A, Unable to play Evening E]", errors.toString());
    }

    /** PLAY for a playlist the service does not hold sends its load intent and plays once it is loaded. */
    @Test
    public void playLoadsPlaylistFirst() throws Exception {
        Playlist saved = playlist();
        // The manager's current playlist is set and then saved to the named file, so the later
        // load intent has a file to read.
        Audio351032_PlaylistManager.setCurrentPlaylist(saved);
        host.deliver(new Intent("com.mivorio.dev450419.app822831.Audio351032.PlaylistManager.action.SAVE", null,
                app, Audio351032_PlaylistManager.class)
                .putExtra("com.mivorio.dev450419.app822831.PlaylistManager.extra.FILENAME", "Audio351032_playlist.json"));
        host.idle();

        Intent load = Audio351032_PlaylistManager.createLoadIntent(app, "Audio351032_playlist.json");
        host.deliver(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio351032_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        // Right after PLAY the service still holds no playlist; it has only started the load
        // intent, which is the next recorded service start.
        assertNull(service.getPlaylist());
        assertEquals(load.getAction(), shadowOf(app).peekNextStartedService().getAction());

        // Idling delivers the load intent to the manager, after which the service plays track 1 of
        // the loaded playlist.
        host.idle();
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Evening E", service.getCurrentItem().title);
    }
}
