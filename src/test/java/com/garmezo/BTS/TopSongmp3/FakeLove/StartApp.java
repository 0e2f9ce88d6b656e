package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as a launcher does, under Robolectric (a runner, not a test of the build):
 * {@code mvn test -Dtest=StartApp [-Dscreen=Audio502712]}. It opens the launcher entry named by
 * -Dscreen (default: the first MAIN/LAUNCHER activity of the manifest) with the launcher's intent,
 * lets the app run for three seconds while its services answer binds and starts, then
 * saves target/&lt;screen&gt;.png and prints the toolbar title, the list rows and the controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = StartApp.ServiceHost.class)
public class StartApp {

    /**
     * Runs the app's services as the system does: each is created once, on its first bind or start;
     * a bind gets the binder of its onBind, a start reaches onStartCommand on the main thread.
     */
    @Implements(Instrumentation.class)
    public static class ServiceHost extends ShadowInstrumentation {
        private static final Map<String, Service> services = new HashMap<>();
        private static final List<Intent> starts = Collections.synchronizedList(new ArrayList<Intent>());
        private static int startId;

        private static Service service(ComponentName name) {
            if (!services.containsKey(name.getClassName())) {
                try {
                    services.put(name.getClassName(), Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return services.get(name.getClassName());
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            return new ServiceConnectionDataWrapper(intent.getComponent(), service(intent.getComponent()).onBind(intent));
        }

        /** Queued, since a started service runs only once the current main-thread work is done. */
        @Override
        protected ComponentName startService(Intent intent) {
            starts.add(intent);
            return intent.getComponent();
        }

        /** Ends the services as the system does when the app goes, so that the next test creates its own. */
        static void forgetServices() {
            for (Service service : services.values()) {
                service.onDestroy();
            }
            services.clear();
            starts.clear();
        }

        static void runStarts() {
            while (!starts.isEmpty()) {
                Intent intent = starts.remove(0);
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String wanted = System.getProperty("screen", "");
        ActivityInfo entry = null;
        for (ResolveInfo r : pm.queryIntentActivities(launch, 0)) {
            if (entry == null && (wanted.isEmpty() || r.activityInfo.name.endsWith("." + wanted))) {
                entry = r.activityInfo;
            }
        }
        assertNotNull("no launcher entry " + wanted + " in the manifest", entry);

        // Robolectric's player decodes nothing: every source plays as a two-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        launch.setPackage(null).setClassName(app, entry.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), launch).setup().get();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ServiceHost.runStarts();
            // The app's clock follows: its timers and the player's position move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String shortName = entry.name.substring(entry.name.lastIndexOf('.') + 1);
        File png = new File("target", shortName + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen " + entry.name + ", saved as " + png.getAbsolutePath());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        System.out.println("Title: " + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
        ViewGroup list = screen.findViewById(R.id.recycler);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + show(list.getChildAt(i)));
        }
        View controls = screen.findViewById(R.id.music_controls);
        System.out.println("Controls: " + (controls != null ? show(controls) : "none"));
    }

    /** The shown texts of a view and its children, and the ids of the shown images. */
    private static String show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String text = "";
        if (view instanceof TextView) {
            text = "\"" + ((TextView) view).getText() + "\" ";
        } else if (view instanceof ImageView && view.getId() != View.NO_ID) {
            text = "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += show(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
