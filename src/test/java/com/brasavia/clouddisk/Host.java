package com.brasavia.clouddisk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

/**
 * Does the device's part for the app under Robolectric: grants the permissions the user would,
 * creates services when they are started or bound, runs the main looper while other threads work,
 * and builds each activity the app starts from the intent it started it with.
 */
public class Host {
    private static Application application;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private File screens;
    private int shots;

    public Host() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
    }

    /** Puts the device on Wi-Fi, mobile data (TYPE_MOBILE) or no network (-1) and tells the app as Android would. */
    public void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Writes a PNG of each screen it builds into the folder. */
    public Host screens(File folder) {
        screens = folder;
        folder.mkdirs();
        return this;
    }

    static Application app() {
        Application current = RuntimeEnvironment.getApplication();
        if (current != application) {
            // a new test is a new process: the old one's services and their timers end with it
            for (ServiceController<? extends Service> controller : services.values()) {
                for (Field field : controller.get().getClass().getDeclaredFields()) {
                    if (field.getType() == Timer.class) {
                        Timer timer = ReflectionHelpers.getField(controller.get(), field.getName());
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
            application = current;
            services.clear();
        }
        return current;
    }

    /** The running service for the intent's component, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), component.getClassName()), controller.get().onBind(intent));
        }
        return (T) controller.get();
    }

    static void startService(final Intent intent) {
        final Service service = service(intent);
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.onStartCommand(intent, 0, 1);
            }
        });
    }

    /** Builds and shows an activity as the system would for this intent. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            shoot(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T start(Class<T> type) {
        return start(new Intent(app(), type));
    }

    /** The activity on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return (T) activities.get(activities.size() - 1).get();
    }

    /**
     * Lets the app run for the given time: the main looper runs, replies of other threads are
     * delivered, and activities the app starts are built (a finished one is destroyed).
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                    activities.remove(i);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until an activity of this type is on top, or the time is up. */
    public <T extends Activity> T runUntil(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(100);
            if (!activities.isEmpty() && type.isInstance(top())) {
                return type.cast(top());
            }
        }
        return null;
    }

    void shoot(Activity activity) {
        if (screens == null) {
            return;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
