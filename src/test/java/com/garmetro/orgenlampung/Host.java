package com.garmetro.orgenlampung;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric lacks: one running instance per service class,
 * which gets every recorded start and serves every bind, a duration for each track the
 * MediaPlayer opens (Robolectric decodes no audio), and mounted shared storage; and the user's
 * actions on the screen it launched.
 */
final class Host {
    /**
     * Every track the MediaPlayer opens reports 2000 ms and prepares with no delay, so
     * advance(TRACK_MILLIS) plays a track to its end.
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * One counter across all services, so each start gets a fresh id: 1, 2, 3 and so on.
     */
    private int startId;
    // The last screen launched, to take it through its lifecycle.
    ActivityController<? extends Activity> controller;

    Host() {
        // These settings take effect before any screen launches, so a screen that checks storage
        // or opens a track in onCreate sees them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind only the AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    }

    /**
     * Each class gets one instance, created on first use, and the same instance receives every
     * start and bind. The cast holds because each entry is keyed by the class it was built from.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /** Ends the services, as the end of the process would. */
    void shutDown() {
        // Services are destroyed in HashMap order. The map is kept, so service() afterwards
        // returns the destroyed instance.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /** Opens a screen through its launcher entry, as a user does. */
    Activity launch(String screen) throws ClassNotFoundException {
        return launch(screen, new Intent());
    }

    /** Opens a screen through its launcher entry, with the extras of the given intent. */
    Activity launch(String screen, Intent extras) throws ClassNotFoundException {
        // Only launcher entries of this app are searched.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The name must end in "." plus the screen, so "Audio143985" matches a class of that
            // simple name but not one named "XAudio143985". The first match wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name).putExtras(extras);
                controller = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
                // Runs the services the screen started during setup() before the caller sees it.
                settle();
                return controller.get();
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /** Hands each recorded service start to its service and runs what that posts, until all is quiet. */
    void settle() {
        // Stops after 100 busy rounds without failing, so a service that keeps restarting itself
        // cannot hang a test.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            // Starts that an onStartCommand records are drained in this same loop.
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // An IntentService queues its work on its own looper, reached through the
                    // private field, and that work would not run otherwise.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            // Checked before idling, because what the main looper runs may record further starts
            // and so needs another round.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy) {
                return;
            }
        }
    }

    /** Settles until the condition holds, for work on background threads; fails after 10 s. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each settle. The 10 ms sleep lets background threads
        // progress, and the 10 s limit is wall-clock time.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            settle();
        }
    }

    // The user's actions on the last screen launched.

    void tapRow(int index) {
        ((ListView) controller.get().findViewById(R.id.recycler)).getChildAt(index).performClick();
        settle();
    }

    void click(int id) {
        controller.get().findViewById(id).performClick();
        settle();
    }

    void menu(int id) {
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(id));
        settle();
    }

    // Lets time pass: a playing track moves on.
    void advance(int millis) {
        // Moves the main looper's clock, running every message due within the interval, then
        // delivers the starts they record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    int icon(int id) {
        return shadowOf(((ImageView) controller.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The item of a group in the context menu that a long press on a list row opens. */
    static MenuItem contextItem(Activity activity, int row, int group) {
        // The menu is built directly from the row, without a long-press event.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ListView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        // Null when no item has that group. Otherwise it is the first such item.
        return null;
    }

    /** The texts the window shows, in view order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out. Texts are collected depth-first, parents before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static void screenshot(Activity activity, File png) throws IOException {
        View window = activity.getWindow().getDecorView();
        // Throws when the window has no size yet, since a bitmap needs a positive width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
