/*
 * Exercises the path from a track row's context menu to a ringtone, alarm or notification sound on
 * three screens. This covers the write-settings and storage permission prompts and their order,
 * and copying asset and remote audio into the public sound folders. It also covers registering the
 * copy through a content provider, making it the default, and the toast for each refusal. setUp
 * mounts external storage, leaves write-settings at its default mode, installs FakeMediaStore
 * under the media authorities, and records each broadcast's suffix in results. The helpers lay out
 * the screen, open a row's menu, pick an item by title, press dialog buttons and answer permission
 * requests, idling after each step.
 */
package com.mivorio.dev450419.app822831;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from a track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Action prefix of the ringtone service's broadcasts; only the part after it is kept in
     * results.
     */
    private static final String PREFIX = "com.mivorio.dev450419.app822831.SetRingtoneService.";

    /** Stands in for the media store: takes every entry and reports each as a WAV file. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so that assertSoundSet can compare against the last entry, whichever of the two
         * registered provider instances made it.
         */
        static Uri lastEntry;
        private int rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Each insert returns the given URI with the next row id appended, 1 for the first, and
         * records it as lastEntry.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return lastEntry = ContentUris.withAppendedId(uri, ++rows); }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        /**
         * Every URI reports audio/x-wav, whatever it points to.
         */
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds broadcast suffixes in arrival order; the checks read only the last entry.
     */
    private final List<String> results = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Storage is mounted for every test; refusalsShowTheirToasts unmounts it for one step and
        // then mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As after install: settings may be written only once the user allows it on the system screen
        allowWriteSettings(AppOpsManager.MODE_DEFAULT);
        // RingtoneManager adds the user id to the media store's authority when it asks for the type
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Both registrations use the same class, each as its own instance, which is why lastEntry
        // is static.
        Robolectric.setupContentProvider(FakeMediaStore.class, "0@media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Adds RINGTONE_SET or ERROR, the part after PREFIX.
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @Test
    public void asksForBothPermissionsThenSetsEachSound() throws Exception {
        Audio351032 activity = open(Audio351032.class);

        // Without the write-settings permission: a dialog, then the system screen as request 50
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        // Pressing OK on the explanation dialog starts the system write-settings screen for a
        // result, with request code 50.
        clickOk(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Granted there: back on the screen, storage permission is asked for, then the sound is set
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The app op is set to allowed before the result is delivered back to the screen.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage(activity);
        // Row 0 is evening_a.wav, which is copied into the public Ringtones folder and becomes the
        // default ringtone.
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "evening_a.wav");

        // Storage permission missing where the system wants a rationale: the dialog comes first
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage denied and a rationale wanted, the screen shows its own explanation dialog
        // before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(activity, 1, R.string.audio_context_menu_alarm_sound);
        clickOk(activity, R.string.file_save_permission_request);
        grantStorage(activity);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening_e.wav");

        // With both permissions the sound is set at once
        choose(activity, 0, R.string.audio_context_menu_notification_sound);
        // No prompt is expected here, so only the idle runs before the check.
        host.idle();
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "evening_a.wav");
        // One broadcast per sound set gives three in all, with no ERROR added among them.
        assertEquals(3, results.size());
    }

    /**
     * The other screens where it matters: Audio351034 maps its menu groups to sound types by
     * number and has a remote track; Audio351053's tracks come from its expanded playlist.
     */
    @Test
    public void remoteAndExpandedTracksAreSetAndUnreadableTrackBroadcastsError() throws Exception {
        // The served body is read from a screen asset, so the downloaded copy can be compared byte
        // for byte.
        byte[] tone = Files.readAllBytes(new File("src/main/assets/Audio351034/playlist_822831_450419_351034/morning_c.wav").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/audio/morning_f.wav");
            // Only /audio/morning_f.wav is found. Any other path gets 404 with length -1, meaning
            // no body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? tone.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(tone);
                }
            }
        });
        server.start();
        try {
            // Both permissions are granted up front, so choosing an item goes straight to setting
            // the sound.
            grantBoth();
            Audio351034 activity = open(Audio351034.class);
            // Track 1 of this screen's own playlist, read by reflection, has its URL pointed at
            // the local server below.
            AudioItem remote = playlist(activity).getTrack(1);
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";

            remote.url = base + "morning_f.wav";
            choose(activity, 1, R.string.audio_context_menu_alarm_sound);
            host.idle();
            File copy = assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "morning_f.wav");
            // The copied file must hold exactly the bytes the server sent.
            assertArrayEquals(tone, Files.readAllBytes(copy.toPath()));

            // A 404 makes the service broadcast ERROR and leaves no default notification sound.
            remote.url = base + "gone.wav";
            choose(activity, 1, R.string.audio_context_menu_notification_sound);
            host.idle();
            assertEquals("ERROR", last(results));
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

            // Row 1 of this screen's expanded list is chime_b.wav.
            Audio351053 expanded = open(Audio351053.class);
            choose(expanded, 1, R.string.audio_context_menu_notification_sound);
            host.idle();
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime_b.wav");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        grantBoth();
        Audio351034 activity = open(Audio351034.class);

        // Row 2 on this screen is refused as a live stream, and the toast names the sound type.
        choose(activity, 2, R.string.audio_context_menu_notification_sound);
        assertToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)));

        // With storage unmounted, the alarm sound is refused and a toast explains why.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The phone goes while storage permission is asked for: the ringtone is refused, and the
        // menu no longer offers it
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(activity, 0, R.string.audio_context_menu_ringtone);
        // The phone type is removed between the request and its answer, so the grant arrives when
        // a ringtone is no longer allowed. The menu for row 0 afterwards lacks the ringtone item.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantStorage(activity);
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        assertFalse(menuTitles(contextMenu(activity, 0)).contains(activity.getString(R.string.audio_context_menu_ringtone)));

        // A permission result with no track waiting for it
        activity.onRequestPermissionsResult(2, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        // The result handler is called directly with no menu choice before it, so no track is
        // waiting.
        assertToast(activity.getString(R.string.error_could_not_get_selected_item));

        // Audio351053 has no playlist until its manager has expanded it
        Audio351053 expandable = Robolectric.buildActivity(Audio351053.class).setup().get();
        // This screen is built without host.idle(), so it has no expanded playlist when the result
        // arrives.
        expandable.onRequestPermissionsResult(2, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertToast(expandable.getString(R.string.error_no_playlist));

        // Drains the started-service queue to confirm that none of these refusals started
        // SetRingtoneService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().endsWith("SetRingtoneService"));
        }
    }

    private <T extends Activity> T open(Class<T> cls) throws Exception {
        T activity = Robolectric.buildActivity(cls).setup().get();
        host.idle();
        return activity;
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's own uid and package name.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private void grantBoth() {
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private static Playlist playlist(Activity activity) throws Exception {
        // getDeclaredField looks only at the activity's own class, so a field named playlist must
        // be declared there rather than in a superclass.
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    /** Long-presses a row of the list and returns the context menu's dialog. */
    private static AlertDialog contextMenu(Activity activity, int row) {
        View decor = activity.getWindow().getDecorView();
        // The whole decor view is laid out at 720 by 1280 so the list has child rows. row is a
        // child index, which matches the adapter position only while the list is at its top.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns false when nothing handled the press, which fails the test
        // here.
        assertTrue(list.getChildAt(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> menuTitles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        // Each adapter item is a MenuItem, so the titles keep the menu's order, and an index found
        // in them can be clicked.
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks the context menu item with the given title for a row. */
    private static void choose(Activity activity, int row, int title) {
        AlertDialog menu = contextMenu(activity, row);
        int index = menuTitles(menu).indexOf(activity.getString(title));
        // The title is used as the failure message, so a missing menu item is named in the
        // failure.
        assertTrue(activity.getString(title), index >= 0);
        shadowOf(menu).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the latest dialog shows the message, and presses its OK button. */
    private static void clickOk(Activity activity, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's message must equal the string resource before OK is pressed.
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen's storage permission request with a grant, and runs what it starts. */
    private void grantStorage(Activity activity) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // The permission request must ask for the storage permission alone.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, names);
        // The permission is granted in the app's state before the result is delivered, and the
        // result also lists it as granted.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED }));
        // Lets whatever the grant triggered run before the test checks results.
        host.idle();
    }

    /** The service reported success, copied the file and RingtoneManager gives it as the default. */
    private File assertSoundSet(int type, String directory, String name) throws Exception {
        assertEquals("RINGTONE_SET", last(results));
        // A missing file has length 0, so this one check covers both that the file exists and that
        // it holds data.
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertTrue(copy + " exists", copy.length() > 0);
        // The default URI must be the provider entry inserted last, which shows the copy was
        // registered and then made the default.
        assertEquals(FakeMediaStore.lastEntry, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        return copy;
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private static String last(List<String> list) {
        // Returns null for an empty list, so an assertEquals on it fails with a message instead of
        // throwing.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
