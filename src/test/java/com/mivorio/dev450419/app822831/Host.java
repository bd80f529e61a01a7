package com.mivorio.dev450419.app822831;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric, which records startService and bindService
 * but runs neither: it creates each service once, delivers every recorded start intent to it
 * (onHandleIntent for the playlist managers), and answers binds with the service's own binder.
 */
public final class Host {

    /** Length in ms that Robolectric's MediaPlayer reports for every source. */
    public static final int DURATION = 2000;

    /**
     * Every Host in a run works on the one Robolectric application, so the started-service queue
     * and bind table it edits are shared with the code under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Class<? extends Service>, String[]> bindActions = new HashMap<>();
    /**
     * Counts onStartCommand deliveries: the first gets start id 1, the next 2, never reset within
     * one Host.
     */
    private int startId;

    public Host() {
        // LocalBroadcastManager keeps one instance, with its receivers, for the whole run: a new one
        // per test keeps the services of earlier tests from hearing this test's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // The field is static, hence the null target; the next getInstance builds a fresh
            // manager with no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Without the reset, tests would share receivers, so the run stops here instead.
            throw new IllegalStateException(e);
        }
        // Every source reports DURATION ms with no preparation delay, so prepare completes at once
        // and times are predictable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The cache first: AudioService binds it when created.
        bindable(AudioCacheService.class, "com.mivorio.dev450419.app822831.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.dev450419.app822831.audio.action.START",
                "com.mivorio.dev450419.app822831.audio.action.PLAY");
        shadowOf(app).clearStartedServices(); // Robolectric records AudioService's bind as a start
    }

    /** Makes binds to these actions answer with the service's running instance. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        // Kept so destroy can register the binds again for the new instance.
        bindActions.put(cls, actions);
        // Creates the service now, so its binder exists before anything binds.
        Service service = service(cls);
        for (String action : actions) {
            // The registered intent carries this action and component; a bind with another action
            // gets no binder from here.
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create runs onCreate only; start intents reach the service through deliver.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        // The map is keyed by cls, so the stored controller holds a cls.
        return (T) controller.get();
    }

    /**
     * Destroys the running instance of a service, as Android does once nothing binds or started it;
     * the next use creates a new one (at once for a bindable service, whose binds it answers).
     */
    public void destroy(Class<? extends Service> cls) {
        // Removed before bindable runs, so service(cls) builds a new instance instead of returning
        // the destroyed one.
        ServiceController<? extends Service> controller = services.remove(cls);
        if (controller != null) {
            controller.destroy();
            if (bindActions.containsKey(cls)) {
                bindable(cls, bindActions.get(cls));
            }
        }
    }

    /** Delivers one started intent to its service. */
    public void deliver(Intent intent) throws Exception {
        // The intent needs an explicit component; an implicit one throws NullPointerException
        // here, and a non-service class fails in asSubclass.
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        Service service = service(cls.asSubclass(Service.class));
        if (service instanceof IntentService) {
            // onHandleIntent is protected, hence reflection; it runs on the test thread, so the
            // work is done when deliver returns.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the started services until both are quiet. */
    public void idle() throws Exception {
        // Capped at 50 rounds so services that keep starting each other cannot loop forever; past
        // the cap it returns with intents still queued.
        for (int round = 0; round < 50; round++) {
            // The looper runs before each delivery, so broadcasts and callbacks posted by the last
            // one land first.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
    }

    /** Lets the given time pass on the main looper, delivering started services as they come. */
    public void play(long millis) throws Exception {
        // Steps of 100 ms, rounded up: play(1250) advances 1300 ms, and millis of 0 or less
        // advances nothing.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            idle();
        }
    }

    /** A row's track menu, as a long press on the laid-out list builds it. */
    private static ContextMenuBuilder trackMenu(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView has view holders only after layout; a row outside the 1280 px height has
        // none and fails with NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** The groups of a row's track menu entries, in menu order. */
    public static List<Integer> groups(Activity screen, int row) {
        ContextMenuBuilder menu = trackMenu(screen, row);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Duplicate groups are kept, one entry per menu item.
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The entry of that group in a row's track menu. */
    public static MenuItem entry(Activity screen, int row, int group) {
        ContextMenuBuilder menu = trackMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first entry of the group is returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no entry of group " + group);
    }
}
