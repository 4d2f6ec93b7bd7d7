package com.prirovex.laguperpisahansekolah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part under Robolectric: launches the manifest's launcher activity, creates the
 * services that the app starts or binds through their real classes, delivers each started intent to
 * the service's onStartCommand, hands the services' binders to bindService, and runs the main looper.
 */
public final class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<Audio458324> controller;
    public Audio458324 activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    public static Device start() {
        return start(true);
    }

    /** Launches the app, online or offline, and runs it until it is quiet. */
    public static Device start(boolean online) {
        Device device = new Device(online);
        device.controller.setup();
        device.settle();
        return device;
    }

    @SuppressWarnings("unchecked")
    private Device(boolean online) {
        // A new process: the app's static state starts empty.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio458324_cache.dat", null);
        Audio458324_PlaylistManager.setPlaylist(null);
        if (!online) {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(null);
        }
        // The device's decoder: every source plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Robolectric records each bind as a start too: the intents the app only binds with are no starts.
        bindOnly.add(bindable(new Intent("com.prirovex.laguperpisahansekolah.audio.action.START", null, app,
                AudioService.class)));
        // The PLAY binder is registered but the intent is not bind-only, so started PLAY intents
        // still reach onStartCommand.
        bindable(new Intent("com.prirovex.laguperpisahansekolah.audio.action.PLAY", null, app, AudioService.class));
        bindOnly.add(bindable(new Intent(app, AudioCacheService.class)));
        // Takes the launcher from the manifest; the cast assumes it is Audio458324.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<Audio458324> launcher = (Class<Audio458324>) Class.forName(launch.getComponent().getClassName());
            controller = Robolectric.buildActivity(launcher, launch);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The activity exists but has not run its lifecycle until setup() in start().
        activity = controller.get();
    }

    private Intent bindable(Intent intent) {
        // The service is created here so its binder exists before the activity binds.
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        return intent;
    }

    /** The real service of that class, created on first use. */
    public <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(service(serviceClass.getName()));
    }

    @SuppressWarnings("unchecked")
    private Service service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller.get();
    }

    /** Runs the main looper and delivers the started services' intents until nothing is left. */
    public void pump() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // filterEquals ignores extras, so any start with the same action and class as a
            // bind-only intent is dropped too.
            if (bindOnly.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            // One start id counter is shared by all services, and each delivery gets the next one.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Pumps until worker threads have posted nothing for 100 ms (5 s at the most). */
    public void settle() {
        long end = System.currentTimeMillis() + 5000;
        int quiet = 0;
        // Five idle checks in a row, about 20 ms apart, make the 100 ms; any pending work resets
        // the count.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null;
            quiet = (idle ? quiet + 1 : 0);
        }
    }

    /** Pumps, giving worker threads time, until the condition holds or the time is up. */
    public boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is always checked once more before a timeout is reported.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The row views of the track list. */
    public List<View> rows() {
        // The row views sit one level below the recycler's first child.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** A context menu item of that group for the track at index, as the host hands it over. */
    public MenuItem contextItem(int group, int index) {
        // The item id carries the track index; the group selects the action.
        return new RoboMenu(activity).add(group, index, 0, "");
    }

    public void click(int viewId) {
        activity.findViewById(viewId).performClick();
        pump();
    }
}
