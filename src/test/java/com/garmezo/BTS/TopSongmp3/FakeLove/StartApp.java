package com.garmezo.BTS.TopSongmp3.FakeLove;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as a launcher does, under Robolectric (a runner, not a test of the build):
 * {@code mvn test -Dtest=StartApp [-Dscreen=Audio502712]}. It opens the launcher entry named by
 * -Dscreen (default: the first MAIN/LAUNCHER activity of the manifest) with the launcher's intent,
 * lets the app run for three seconds while its declared services answer binds and starts, then
 * saves target/&lt;screen&gt;.png and prints the toolbar title, the list rows and the controls.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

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

        // Each declared service is created once; a bind gets its binder, a start its onStartCommand.
        Map<String, Service> services = new HashMap<>();
        ServiceInfo[] declared = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo s : declared != null ? declared : new ServiceInfo[0]) {
            Service service = Robolectric.buildService(Class.forName(s.name).asSubclass(Service.class)).create().get();
            services.put(s.name, service);
            ComponentName name = new ComponentName(app, s.name);
            IBinder binder = service.onBind(new Intent().setComponent(name));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }

        launch.setPackage(null).setClassName(app, entry.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity screen = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), launch).setup().get();
        int startId = 0;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                Service service = services.get(started.getComponent().getClassName());
                if (service != null) {
                    service.onStartCommand(started, 0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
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
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        System.out.println("Title: " + (toolbar != null ? toolbar.getTitle() : screen.getTitle()));
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.recycler);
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
