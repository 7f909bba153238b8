/*
 * Launches the app from its launcher intent after turning off the network and mounting main
 * storage, and prints each activity the launcher started. It then renders the final activity's
 * decor view into a PNG under target and prints the text of every visible TextView in it.
 * collectText walks the view tree depth first, so the text comes out in layout order.
 */
package com.velvatra.ezfiles.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way a launcher does, under Robolectric: `mvn -B test -Dtest=StartApp`.
 * Main storage is mounted first, as on a phone. Follows the activities started from the launcher intent, then leaves a screenshot of the screen
 * reached in target/start-app.png and prints its visible text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppLauncher.disconnectNetwork();
        FolderMenus.mountMainStorage();
        AppLauncher launcher = new AppLauncher();
        Activity screen = launcher.start(AppLauncher.launcherIntent());
        for (Activity activity : launcher.started) {
            System.out.println("started: " + activity.getClass().getName());
        }

        View decor = screen.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 pixel
        // even when the decor has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-app.png");
        // Creates target when it does not exist yet, so the output stream can open the file.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

        StringBuilder text = new StringBuilder();
        collectText(decor, text);
        System.out.println("screen " + screen.getClass().getSimpleName() + " shows:" + text);
    }

    private static void collectText(View view, StringBuilder out) {
        // isShown also checks every ancestor, so one hidden container drops its whole subtree from
        // the output.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }
}
