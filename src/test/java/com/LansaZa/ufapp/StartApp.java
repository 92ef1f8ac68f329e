/*
 * Launches the app as a new user from its launcher activity, ticks the privacy checkbox and
 * presses next. The intent the launcher sends is used to build MainActivity, so that activity gets
 * the same extras. For each window, show prints every visible non-empty text in view order and
 * renders the decor view into a PNG under target/.
 */
package com.LansaZa.ufapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.LansaZa.ufapp.activities.LauncherActivity;
import com.LansaZa.ufapp.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Starts the app from its launcher as a new user, prints
 * the texts of each screen it passes and writes a PNG of each window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        show(launcher, "privacy");
        ((AppCompatCheckBox) launcher.findViewById(R.id.checkboxPrivacy)).setChecked(true);
        launcher.findViewById(R.id.nextButton).performClick();
        // Robolectric starts no activity itself; the intent recorded by the shadow is used to
        // build the next one.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work posted to the main looper, so the screen has settled before it is printed
        // and drawn.
        shadowOf(main.getMainLooper()).idle();
        show(main, "main");
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        printTexts(root);
        // The decor view must already be laid out; a width or height of zero makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + name + ".png");
        // The target directory must already exist, or opening the stream throws
        // FileNotFoundException.
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(window written to " + png.getPath() + ")");
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
