package com.velnevik.Nostagia.Pop.Sunda.Lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Test helper: plays the host's part, starting the app like a launcher would, and takes screenshots. */
public final class AppRunner {
    /** One instance per manifest service, by class name. */
    public static final Map<String, Service> SERVICES = new HashMap<>();

    private AppRunner() {
    }

    /**
     * Creates every service declared in the manifest and lets bindService() reach it. Starts as a
     * new process would: LocalBroadcastManager's singleton (kept by the library across tests)
     * starts empty.
     */
    public static void bindServicesFromManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SERVICES.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo si : info.services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
            Intent intent = new Intent().setClassName(app, si.name);
            Service service = Robolectric.buildService(cls, intent).create().get();
            SERVICES.put(si.name, service);
            // Robolectric answers a bindService() by the exact intent registered for it, else by one default
            // binder: each service gets its plain component intent, and AudioService, which the screens bind
            // with their START and PLAY intents, is the default.
            ComponentName name = new ComponentName(app, si.name);
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            if (cls == AudioService.class) {
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
    }

    /** Hands each started-service intent to that service's instance, and idles, until none is left. */
    public static void deliverStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Service service = SERVICES.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    /** Starts the activity that the manifest declares for MAIN/LAUNCHER, through create/start/resume/visible. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        return start(launch);
    }

    /** Starts the activity an intent names, as the host would, and delivers the services it starts. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        deliverStartedServices();
        return activity;
    }

    /**
     * Opens a screen as a user does: starts the app (services bound, launcher shown), taps the
     * tile of the screen with that simple class name and starts the intent the tap sent. Returns
     * the screen's controller (for recreate()) once its started services have run.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> openScreen(String simpleName) throws Exception {
        bindServicesFromManifest();
        Activity launcher = launch();
        RecyclerView tiles = (RecyclerView) launcher.findViewById(R.id.tiles);
        String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].endsWith("." + simpleName)) {
                tiles.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
                tiles.getLayoutManager().findViewByPosition(i).performClick();
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Class<? extends Activity> cls =
                        (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<Activity> screen =
                        (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
                settle();
                return screen;
            }
        }
        throw new IllegalArgumentException("no tile for " + simpleName);
    }

    /** Delivers started services and idles until the condition holds, for up to 10 s. */
    public static void settleUntil(Callable<Boolean> condition) throws Exception {
        deliverStartedServices();
        for (int i = 0; (i < 400) && !condition.call(); i++) {
            Thread.sleep(25);
            deliverStartedServices();
        }
    }

    /** Lets background work (image loads, tasks) finish and post back to the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            deliverStartedServices();
        }
    }

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
    public static File screenshot(Activity activity, String name) throws IOException {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Same for any window's decor view, e.g. dialog.getWindow().getDecorView() (a dialog is its own window). */
    public static File screenshot(View root, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            fos.close();
        }
        return out;
    }

    /** A line per shown view: its class, its id name and its text. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
