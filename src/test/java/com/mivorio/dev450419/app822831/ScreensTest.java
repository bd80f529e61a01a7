package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the three screens, each from the screen's own start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Milliseconds in an hour; a saved playlist 23 hours old is reused, one 25 hours old is
     * expanded again.
     */
    private static final long HOUR = 3600000L;

    private final Host host = new Host();

    private <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
        host.idle();
        return controller;
    }

    private static RecyclerView list(Activity activity) {
        layout(activity.getWindow().getDecorView(), 1280);
        return activity.findViewById(R.id.recycler);
    }

    private static void layout(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, height);
    }

    /** The rows the screen shows, as "title - description". */
    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        // Only laid-out rows are children; 1280 high holds every row these screens have.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        return rows;
    }

    /** The options menu as the framework builds it: created, then prepared. */
    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static Playlist playlistOf(Activity activity) throws Exception {
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    private String sharedText(Activity activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Marks the saved playlist: first title and save time. */
    private static void rewrite(File file, String firstTitle, long timestamp) throws Exception {
        // Changes only tracks[0].title and the timestamp; the changed title shows whether the
        // saved file was loaded.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("tracks").getJSONObject(0).put("title", firstTitle);
        json.put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void job1_screensListTheirTracks() throws Exception {
        Activity evening = open(Audio351032.class).get();
        assertEquals("Evening Tones", evening.getActionBar().getTitle());
        assertEquals(Arrays.asList("Evening A - A calm tone in A", "Evening E - A brighter tone in E"), rows(evening));

        Activity morning = open(Audio351034.class).get();
        assertEquals("Tones and Streams", morning.getActionBar().getTitle());
        assertEquals(Arrays.asList("Morning C - A tone in C", "Morning F - A downloadable tone in F",
                "Tone Radio - A live stream of tones"), rows(morning));
    }

    @Test
    public void job1_expandableScreenExpandsSavesAndReloadsWithinADay() throws Exception {
        List<String> expanded = Arrays.asList("Chime G - Three chimes", "Chime B - Three chimes", "Chime D - Three chimes");
        ActivityController<Audio351053> first = open(Audio351053.class);
        assertEquals("Tone Playlist", first.get().getActionBar().getTitle());
        assertEquals(expanded, rows(first.get()));
        File saved = new File(first.get().getFilesDir(), "Audio351053_playlist.json");
        assertTrue(saved.exists());
        // Destroyed and idled so the next open starts from the saved file alone.
        first.pause().stop().destroy();
        host.idle();

        // Within a day: the file is loaded, so the marked title appears.
        rewrite(saved, "Chime G (saved)", System.currentTimeMillis() - 23 * HOUR);
        ActivityController<Audio351053> second = open(Audio351053.class);
        assertEquals("Chime G (saved) - Three chimes", rows(second.get()).get(0));
        second.pause().stop().destroy();
        host.idle();

        // Older than a day: the file is ignored and the original titles come back.
        rewrite(saved, "Chime G (saved)", System.currentTimeMillis() - 25 * HOUR);
        assertEquals(expanded, rows(open(Audio351053.class).get()));
    }

    @Test
    public void job2_refreshExpandsAgainWithSpinnerUntilResultOrError() throws Exception {
        assertNull(menu(open(Audio351032.class).get()).findItem(R.id.refresh));

        Audio351053 screen = open(Audio351053.class).get();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        // The action view is the spinner: null means none is showing.
        assertNull(refresh.getActionView());
        // Renamed so that "Chime G" coming back proves the refresh replaced the playlist.
        playlistOf(screen).getTrack(0).title = "old";
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.idle();
        assertNull(refresh.getActionView());
        assertEquals("Chime G - Three chimes", rows(screen).get(0));

        // An expansion that fails (the manager finds no playlist to expand) also ends the spinner
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        // Cleared after the refresh starts but before it runs, so the expansion finds no playlist
        // and fails.
        Audio351053_PlaylistManager.setCurrentPlaylist(null);
        host.idle();
        assertNull(refresh.getActionView());
        // The failed refresh leaves the three rows in place.
        assertEquals(3, rows(screen).size());
    }

    @Test
    public void job3_shuffleAndRepeatCycleWithToastTintMenuAndPersist() throws Exception {
        ActivityController<Audio351053> controller = open(Audio351053.class);
        Audio351053 screen = controller.get();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter before any click is the "off" look, compared against after each click.
        Object dim = repeat.getColorFilter();

        // Repeat cycles off, single, all, then off again.
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertNotEquals(dim, repeat.getColorFilter());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(screen).repeatMode);

        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(dim, shuffle.getColorFilter());
        assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlistOf(screen).playlistMode);
        controller.pause().stop().destroy();
        host.idle();

        Audio351053 again = open(Audio351053.class).get();
        assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(again).repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlistOf(again).playlistMode);
        ImageView repeatAgain = again.findViewById(R.id.indicator_repeat);
        repeatAgain.performClick();
        assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(dim, repeatAgain.getColorFilter());
        assertTrue(menu(again).findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void job4_prevNextWhileNotPlayingMoveTheCurrentTrack() throws Exception {
        // The service holds another screen's playlist
        Playlist other = playlistOf(open(Audio351034.class).get());
        Audio351032 screen = open(Audio351032.class).get();
        Playlist playlist = playlistOf(screen);
        assertEquals(0, playlist.getCurrentTrackIndex());
        screen.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals(1, playlist.getCurrentTrackIndex());
        screen.findViewById(R.id.next).performClick();
        // With two tracks, next on the last one stays at 1 rather than wrapping.
        assertEquals(1, playlist.getCurrentTrackIndex());
        screen.findViewById(R.id.prev).performClick();
        host.idle();
        assertEquals(0, playlist.getCurrentTrackIndex());
        // Moving this screen's track leaves the service's playlist, and its index, untouched.
        assertEquals(other, host.service(AudioService.class).getPlaylist());
        assertEquals(0, other.getCurrentTrackIndex());
    }

    @Test
    public void job5_shareFromMenuAndContextMenu() throws Exception {
        // Before its playlist arrives the screen shares the app's name
        Activity waiting = Robolectric.buildActivity(Audio351053.class).setup().get();
        waiting.onOptionsItemSelected(menu(waiting).findItem(R.id.share));
        assertEquals("Listening to Audio Player", sharedText(waiting));

        Audio351034 screen = open(Audio351034.class).get();
        Playlist playlist = playlistOf(screen);
        playlist.getTrack(0).album = "Dawn";
        playlist.getTrack(0).year = "2001";
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        // Album and year follow the title in parentheses.
        assertEquals("Listening to Morning C (Dawn, 2001)", sharedText(screen));

        String url = "http://127.0.0.1:9/audio/morning_f.wav";
        playlist.getTrack(1).url = url;
        playlist.getTrack(1).artist = "Ann";
        // Group 4 of row 1's track menu shares that track; the artist follows the title, then the
        // url.
        screen.onContextItemSelected(Host.entry(screen, 1, 4));
        assertEquals("Listening to Morning F (Ann) " + url, sharedText(screen));

        list(screen).getChildAt(1).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).isActive());
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
        assertEquals("Listening to Morning F " + url, sharedText(screen));
    }

    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio351032.class, Audio351034.class, Audio351053.class);

    /** Shuffle redraws the list, so each row shows, and a tap plays, the playlist's track there. */
    @Test
    public void shuffleRedrawsTheListInItsNewOrder() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = open(cls).get();
            Playlist playlist = playlistOf(screen);
            String first = playlist.getTrack(0).title;
            // A shuffle may keep the same first track, so shuffle until it changes.
            while (first.equals(playlist.getTrack(0).title)) {
                screen.onOptionsItemSelected(menu(screen).findItem(R.id.shuffle_mode_on));
            }
            List<String> shown = rows(screen);
            for (int i = 0; i < shown.size(); i++) {
                // Each row must show the playlist's track at the same position.
                assertTrue(cls + ": " + shown, shown.get(i).startsWith(playlist.getTrack(i).title + " - "));
            }
        }
    }

    /** "Go to current track" brings the playing row into view; with none playing it says so. */
    @Test
    public void gotoCurrentTrackScrollsToThePlayingRow() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            Activity screen = open(cls).get();
            MenuItem gotoTrack = menu(screen).findItem(R.id.goto_current_track);
            screen.onOptionsItemSelected(gotoTrack);
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            RecyclerView list = list(screen);
            list.getChildAt(1).performClick();
            host.idle();
            // Room for one row: the first shows until the menu item scrolls
            int height = list.getChildAt(0).getHeight();
            LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
            layout(list, height);
            assertEquals(0, layout.findFirstVisibleItemPosition());
            screen.onOptionsItemSelected(gotoTrack);
            layout(list, height);
            // After going to the current track, row 1 is the first visible.
            assertEquals(cls.getName(), 1, layout.findFirstVisibleItemPosition());
        }
    }

    /** The track menu offers Play, and Pause, Stop and Restart for the playing track, which they act on. */
    @Test
    public void trackMenuPausesAndStopsThePlayingTrack() throws Exception {
        for (Class<? extends Activity> cls : Arrays.asList(Audio351032.class, Audio351053.class)) {
            Activity screen = open(cls).get();
            list(screen).getChildAt(1).performClick();
            host.idle();
            AudioService player = host.service(AudioService.class);
            // The playing row offers 15 to 18; row 0, not playing, offers only 15.
            assertEquals(Arrays.asList(15, 16, 17, 18), groups(screen, 1));
            assertEquals(Arrays.asList(15), groups(screen, 0));
            screen.onContextItemSelected(Host.entry(screen, 1, 16));
            host.idle();
            assertTrue(player.isPaused());
            // Once paused, 16 is no longer offered.
            assertEquals(Arrays.asList(15, 17, 18), groups(screen, 1));
            screen.onContextItemSelected(Host.entry(screen, 1, 17));
            host.idle();
            assertTrue(cls.getName(), player.isStopped());
        }
    }

    /** The playback groups (11 to 19) of a row's track menu. */
    private static List<Integer> groups(Activity screen, int row) {
        List<Integer> groups = Host.groups(screen, row);
        // Groups up to 10 are not playback and are dropped.
        groups.removeIf(group -> group <= 10);
        return groups;
    }
}
