package com.velvatra.ezfiles.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Utility class to restrict dialog sizes.
 */
public class DialogSizer {

    /**
     * The method calculates a proper layout size for a dialog.
     * @param context Activity or Context where we can get screen dimensions from.
     * @param window The Window which we apply calculated size to.
     */
    protected static void applySize(Context context, Window window) {
        Display display = ((WindowManager) context.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        int widthPixels = outMetrics.widthPixels;
        int heightPixels = outMetrics.heightPixels;
        // Using the longer and shorter sides keeps the result the same in portrait and landscape.
        int maxLength = widthPixels >= heightPixels ? widthPixels : heightPixels;
        int minLength = widthPixels < heightPixels ? widthPixels : heightPixels;
        float density = outMetrics.density;

        // Width is scaled from the shorter side, height is capped at 512dp of the longer side.
        window.setLayout(Math.min(scaleForDensity(minLength, density, 480, 800), outMetrics.widthPixels),
                Math.min(limitToDensity(maxLength, density, 512), outMetrics.heightPixels));
    }

    /**
     * Checks whether the screen has phone-like dimensions.
     * @param activity Activity instance we're working on.
     * @return true if it's small screen, false - otherwise.
     */
    public static boolean isPhoneScreen(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Values are truncated to whole dp. For example, 2340px at density 2.625 is 891dp.
        int dpHeight = (int) (outMetrics.heightPixels / outMetrics.density);
        int dpWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        float inchWdth = outMetrics.widthPixels / outMetrics.xdpi;
        float inchHeight = outMetrics.heightPixels / outMetrics.ydpi;
        // Either test is enough. One uses dp ranges and the other uses physical inches from xdpi
        // and ydpi.
        return (dpWidth <= 440 && dpHeight <= 850 && dpHeight >= 480) ||
                (inchWdth < 3.4f && inchHeight < 6.5f && inchHeight >= 4.0f);
    }

    /**
     * The pixel value is kept if it is within maxDp. Otherwise the cap is returned. For example,
     * 2340px at density 2.625 is 891dp, which is over 512, so the result is 1344px.
     */
    private static int limitToDensity(int originalValue, float density, int maxDpOfValue) {
        int dpValue = (int) (originalValue / density);
        return dpValue <= maxDpOfValue ? originalValue : (int) (maxDpOfValue * density);
    }

    /**
     * Up to minLimitDp the full value is kept. At maxLimitDp or above, half is kept, and in
     * between the ratio falls linearly. With 480 and 800, a 640dp side gives a ratio of 0.5 +
     * 160/320 * 0.5 = 0.75.
     */
    private static int scaleForDensity(int originalValue, float density, int minLimitDp, int maxLimitDp) {
        int dpValue = (int) (originalValue / density);
        double ratio = 0.5;
        if (dpValue <= minLimitDp) {
            ratio = 1;
        } else if (dpValue < maxLimitDp) {
            ratio = 0.5 + (maxLimitDp - dpValue) / (double) (maxLimitDp - minLimitDp) * 0.5;
        }
        return (int) (originalValue * ratio);
    }
}
