/*
 * Launches, one after another, every activity the package manager resolves for a launcher intent
 * aimed at the app's own package, all under one TestHost, so AudioService is created once and
 * every screen binds to the same instance. For each screen the service is made bindable first,
 * then the activity is built and shown, then the services it started are run. Only then are the
 * title, the row titles and the picture taken, so they reflect whatever those services changed.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would, under Robolectric: each launcher activity of the manifest
 * through its launcher intent. It prints the screen's title and list rows and saves a picture of
 * each screen in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost host = new TestHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(host.app.getPackageName());
        // Only the app's own launcher activities match, because the intent is limited to this
        // package.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // A copy of the launcher intent is aimed at one activity, so each screen gets the
            // action and category a launcher would send.
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The service must be bindable before setup, so that a bind the screen makes while
            // starting reaches it; after the first screen this returns the instance already
            // running.
            host.service(AudioService.class);
            Activity screen = Robolectric.buildActivity(type, intent).setup().visible().get();
            // Services started during setup run only here, so the title and rows printed next
            // include their effects.
            host.runStartedServices();
            System.out.println(screen.getTitle() + " (" + type.getSimpleName() + ")");
            // Every launcher screen is handled as a ListActivity whose rows are AudioItem objects;
            // a null adapter makes the loop below print no rows.
            ListAdapter rows = ((android.app.ListActivity) screen).getListAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                System.out.println("  " + ((AudioItem) rows.getItem(i)).getTitle());
            }
            View decor = screen.getWindow().getDecorView();
            // visible() has laid out the decor view, so it has a size; at xhdpi (two pixels per
            // dp) the configured 360 by 640 dp screen is 720 by 1280 pixels.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            // The path is relative to the working directory and named after the activity's class.
            File file = new File("target/screens/" + type.getSimpleName() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
