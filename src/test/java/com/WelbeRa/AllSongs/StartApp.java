/*
 * Runs one app screen in Robolectric and records what it shows: the activity comes from the
 * manifest's launcher entry or from ScreenTestSupport, then the main looper is drained, visible
 * texts are printed and the decor view is rendered at a fixed size to a PNG named after the
 * screen.
 */
package com.WelbeRa.AllSongs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host, Robolectric: `mvn -B test -Dtest=StartApp [-Dscreen=Audio528193]`.
 * Starts the manifest's launcher activity, or the screen named by the system property `screen`
 * with the real services bound, prints the texts it shows and writes a PNG of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Activity activity;
        if (screen.isEmpty()) {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.WelbeRa.AllSongs");
            // Takes the first launcher activity the package manager resolves; get(0) throws if the
            // manifest declares none.
            String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0).activityInfo.name;
            activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
            // From here on the simple class name labels the printout and the PNG, as a given
            // screen name does.
            screen = activity.getClass().getSimpleName();
        } else {
            // The host binds the real services and runs the playlist manager's requests.
            activity = new ScreenTestSupport(Class.forName("com.WelbeRa.AllSongs." + screen)
                    .asSubclass(Activity.class)).launchWithPlaylist(null);
        }
        // Runs what the activity queued on the main looper while starting, so that work appears in
        // the texts and the picture.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen + ": " + activity.getTitle());
        printTexts(root);
        // The decor view is measured and laid out by hand at exactly 480×800, the bitmap's size,
        // rather than by a window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order; a view that is not VISIBLE hides its whole subtree, and
     * any TextView subclass such as a button is printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
