/*
 * A single Robolectric test finds every launcher activity through the package manager, builds and
 * sets up each one, then lays out its decor view at a fixed 720 by 1280 pixels. The rows of the
 * laid-out RecyclerView are printed through the same row ids the playlist adapter binds, and the
 * drawn decor is saved as a PNG. Each loop pass therefore needs layout to happen before reading
 * and drawing.
 */
package com.mivorio.dev450419.app822831;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as its host does: launches each activity that the manifest marks MAIN/LAUNCHER,
 * prints its title and rows, and writes a screenshot of it to target/. Run with
 * {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo info : launchers) {
            // The class name from the manifest is loaded and cast to Activity; a launcher entry
            // that is not an Activity subclass fails the test here.
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            host.idle();
            View decor = activity.getWindow().getDecorView();
            // Exact specs force the 720 by 1280 size. The layout that follows is what creates the
            // RecyclerView's child rows, so only the rows that fit in 1280 pixels are printed.
            decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 720, 1280);
            System.out.println("== " + activity.getActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("   " + ((TextView) row.findViewById(R.id.row_title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
            }
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            String file = "target/" + cls.getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file);
        }
    }
}
