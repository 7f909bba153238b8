/*
 * Runs under Robolectric and checks two screens in one test. With no active network reported,
 * EsFind.isNetworkConnected must give false, and the splash activity must show one content child
 * holding a ProgressBar. The exit dialog, shown over a plain host activity, must then have yes and
 * no buttons and a transparent window background, and must close when no is clicked.
 */
package com.es.explorer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.es.explorer.SplashActivity;
import com.es.explorer.dialog.BackDialog;
import com.explorer.filemanager.file.explorer.ex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The splash screen and the exit dialog find their layout, views and colour by name. */
@RunWith(RobolectricTestRunner.class)
public class EsFindTest {

    /**
     * Depth-first search that returns the first ProgressBar in child order, or null when the tree
     * has none.
     */
    private static ProgressBar findProgress(android.view.View view) {
        if (view instanceof ProgressBar) {
            return (ProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProgressBar found = findProgress(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void splashAndExitDialogFindTheirResourcesByName() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity check report no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(EsFind.isNetworkConnected(context));

        // The splash sets its layout by the name "activity_splash".
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The content frame holds exactly the one view inflated from the splash layout.
        assertEquals(1, content.getChildCount());
        assertTrue(findProgress(content) != null);

        // The exit dialog: layout, buttons and window colour by name; "no" closes it. (Ad type as the
        // ad setup stores it from its config.)
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PreferUtils.setTypeAds(host, "admob");
        BackDialog dialog = new BackDialog(host);
        dialog.show();
        // Runs the work queued on the main looper so the dialog is fully shown before its views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Button no = dialog.findViewById(R.id.btn_no);
        assertTrue(dialog.findViewById(R.id.btn_yes) instanceof Button);
        // The cast throws ClassCastException if the window background is not a plain colour
        // drawable.
        ColorDrawable background = (ColorDrawable) dialog.getWindow().getDecorView().getBackground();
        assertEquals(Color.TRANSPARENT, background.getColor());
        assertTrue(dialog.isShowing());
        // performClick runs the click listener at once, so the dialog state can be checked on the
        // next line.
        no.performClick();
        assertFalse(dialog.isShowing());
    }
}
