/*
 * Drives three track-list screens under Robolectric by tapping rows, pressing control buttons,
 * dragging the seek bar and choosing the stop menu item. It checks both the screen's views and the
 * AudioService instance that the shared Host returns. Each test gets a fresh Host and service in
 * setUp. Every helper that acts ends with host.idle(), so each assertion sees the effects of the
 * step before it. host.play(ms) is called with a span in milliseconds before the time, blink and
 * track-end checks. Steps within a test run in order, and each one starts from the state the
 * previous one left.
 */
package com.mivorio.dev450419.app822831;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/** The playback jobs, from each screen's own start through its controls and the AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A new one is made for each test, and every helper below acts through it.
     */
    private Host host;
    /**
     * Assertions on playing, paused and stopped state go to this instance directly rather than
     * through the screen.
     */
    private AudioService service;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
    }

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards runs
     * whatever the screen queued while starting, before the test looks at any view.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        host.idle();
        return activity;
    }

    /**
     * Uses a plain explicit intent with no extras, so the screen opens without an AutoPlayTrack
     * request.
     */
    private <T extends Activity> T open(Class<T> cls) throws Exception {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * The RecyclerView lays out no rows until it is measured, so it gets a 720 by 1280 frame
     * first. Without this, findViewHolderForAdapterPosition returns null and the click throws. The
     * position must be a row that is laid out in that frame.
     */
    private void tapRow(Activity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.idle();
    }

    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        host.idle();
    }

    /**
     * Builds an explicit intent for AudioService that carries only the action, and hands it over
     * through host.deliver.
     */
    private void send(String action) throws Exception {
        host.deliver(new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class));
        host.idle();
    }

    /**
     * The cast means the id must name a TextView or one of its subclasses.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Job 1: a tapped track plays; title, pause button, total time, seek bar and time follow. */
    @Test
    public void tapPlaysTrack() throws Exception {
        Audio351032 activity = open(Audio351032.class);
        // Row 1 is the second track, and on this screen its title is "Evening E".
        tapRow(activity, 1);

        assertTrue(service.isPlaying());
        assertEquals("Evening E", service.getCurrentItem().title);
        assertEquals("Evening E", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));
        assertEquals("0:02", text(activity, R.id.time_total));

        // After 1200 ms the progress must be at least 1000 and the clock must read 0:01. So 1200
        // ms shows as whole seconds rounded down, not as 0:02.
        host.play(1200);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    /** Job 2: pause (time blinks) and play again, next, previous, seek by drag, stop from the menu. */
    @Test
    public void controlsDrivePlayback() throws Exception {
        Audio351032 activity = open(Audio351032.class);
        tapRow(activity, 0);

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(activity, R.id.play));
        // The view is kept so its visibility can be read while paused and again after resuming.
        View time = activity.findViewById(R.id.time_current);
        // While paused, after 600 ms the current time must be INVISIBLE. Resuming must make it
        // VISIBLE again.
        host.play(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Evening A", service.getCurrentItem().title);

        click(activity, R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Evening E", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Evening A", text(activity, R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. A value of
        // 1500 must put the service at or past 1500 ms, with the clock at 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals("0:01", text(activity, R.id.time_current));

        // Stop is in the options menu, not among the buttons. Afterwards the title is empty and
        // both progress and clock are back to zero.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(service.isStopped());
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /** Job 3: at a track's end the next follows repeat and shuffle; after the last with repeat off it stops. */
    @Test
    public void trackEndFollowsModes() throws Exception {
        Audio351053 activity = open(Audio351053.class);
        // Shuffle is switched on before the repeat mode is set, so the order is already mixed when
        // the titles are read below.
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        click(activity, R.id.indicator_repeat); // OFF -> ONE_TRACK -> ALL_TRACKS
        // Titles are read from the service's playlist after shuffling, since shuffling changes
        // which title sits at each index.
        Playlist list = service.getPlaylist();
        String last = list.getTrack(2).title;
        String first = list.getTrack(0).title;
        tapRow(activity, 2);
        assertEquals(last, text(activity, R.id.track_title));

        // Running past the end of the last track under ALL_TRACKS wraps to index 0 and keeps
        // playing.
        host.play(Host.DURATION + 300);
        assertTrue(service.isPlaying());
        assertEquals(first, service.getCurrentItem().title);
        assertEquals(first, text(activity, R.id.track_title));

        click(activity, R.id.indicator_repeat); // ALL_TRACKS -> OFF
        // Row 2 is tapped again so the end of the last track is reached with repeat OFF. That
        // stops playback and clears the title.
        tapRow(activity, 2);
        host.play(Host.DURATION + 300);
        assertTrue(service.isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("", text(activity, R.id.track_title));
    }

    /** Job 4: a track that cannot be played sends ERROR; the screen shows its message as title. */
    @Test
    public void unplayableTrackShowsError() throws Exception {
        Audio351034 activity = open(Audio351034.class);
        // Uses port 9 on the loopback address. The URL is set on the service's own playlist entry
        // before the tap.
        String url = "http://127.0.0.1:9/morning_f.wav";
        service.getPlaylist().getTrack(1).url = url;
        // ShadowMediaPlayer throws this IOException when a player is given that data source, so
        // this track cannot start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        tapRow(activity, 1);

        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning F", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.play));
    }

    /** Job 5: AutoPlayTrack plays once bound; a screen opening on the playing list shows its track and state. */
    @Test
    public void screenFollowsService() throws Exception {
        // Audio351032 has its playlist when the service connects; Audio351053 only once expanded
        open(Audio351032.class, new Intent(RuntimeEnvironment.getApplication(), Audio351032.class)
                .putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Evening E", service.getCurrentItem().title);
        // The stop action ends the first screen's playback, so the second AutoPlayTrack start is
        // checked from a stopped service.
        send(service.getStopAction());

        Audio351053 first = open(Audio351053.class, new Intent(RuntimeEnvironment.getApplication(),
                Audio351053.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        String title = service.getPlaylist().getTrack(1).title;
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(first, R.id.track_title));
        // Pausing here sets the state that the next instance must pick up when it opens.
        click(first, R.id.pause);

        // Opened without extras, this instance must take its title, play button and total time
        // from the service. Its clock must blink as the first one's did.
        Audio351053 second = open(Audio351053.class);
        assertEquals(title, text(second, R.id.track_title));
        assertTrue(shown(second, R.id.play));
        assertEquals("0:02", text(second, R.id.time_total));
        host.play(600);
        assertEquals(View.INVISIBLE, second.findViewById(R.id.time_current).getVisibility());
    }
}
