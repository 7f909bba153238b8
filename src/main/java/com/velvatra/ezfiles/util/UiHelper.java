/*
 * Collects static UI helpers: night-mode and theme handling, icon tinting, drawable conversion,
 * rotation codes and keyboard display, plus WebView startup support. The WebView part shares LOCK
 * and two flags. warmUpWebView creates and destroys one WebView, and initUserAgent loads the
 * default user agent only while that has not happened. waitForWebViewUnlock polls a lock file in
 * the app's WebView data directory through checkWebViewLockOnce, which caches the first unlocked
 * result. getAttrFloat and getAttrInt share one scratch array for the attribute id.
 */
package com.velvatra.ezfiles.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.TintTypedArray;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.activity.ExplorerActivity;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.viewer.VideoPlayerESFileActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public class UiHelper {
    private static final Object LOCK = new Object();
    /**
     * null until first checked, true while the lock was last found held, and false once it was
     * found free, after which the file is never checked again.
     */
    private static Boolean webViewDataLocked = null;
    /**
     * Set only after a WebView was built and destroyed without error.
     */
    static boolean webViewWarmedUp = false;

    public static boolean isNightMode(Context context) {
        // Returns true when getNightMode returns 2 or 0, and false when the service is missing.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService("uimode");
        if (uiModeManager == null) {
            return false;
        }
        int nightMode = uiModeManager.getNightMode();
        return nightMode == 2 || nightMode == 0;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable that has a bitmap is returned directly, without drawing.
        if ((drawable instanceof BitmapDrawable) && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable whose intrinsic width or height is 0 or less is drawn into a 1x1 bitmap
        // instead.
        Bitmap createBitmap = (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(createBitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return createBitmap;
    }

    public static void applyActivityTheme(androidx.appcompat.app.AppCompatActivity activity) {
        if (activity == null) {
            return;
        }
        // Runs for every non-null activity, before the activity type is checked.
        warmUpWebView(activity);
        if (activity instanceof ExplorerActivity) {
            activity.getDelegate().applyDayNight();
            // The true argument lets this style override attributes that the activity theme
            // already set.
            activity.getTheme().applyStyle(R.style.to, true);
        } else if (!(activity instanceof VideoPlayerESFileActivity)) {
            AssertUtils.debugLog("?");
        }
    }

    /**
     * Returns one of four codes: when the screen's natural shape is tall, rotations 0, 1, 2 and 3
     * map to 1, 0, 9 and 8; otherwise they map to 0, 1, 8 and 9.
     */
    public static int getDisplayRotationCode(Activity activity) {
        int i;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int i2 = displayMetrics.widthPixels;
        int i3 = displayMetrics.heightPixels;
        // The natural shape is inferred from the current size and rotation: rotation 0 at
        // 1080x1920 takes this branch and gives 1, while rotation 0 at 1920x1200 falls to the else
        // branch and gives 0. Any other rotation value gives 1 here and 0 below.
        if (((rotation == 0 || rotation == 2) && i3 > i2) || ((rotation == 1 || rotation == 3) && i2 > i3)) {
            if (rotation == 0) {
                return 1;
            }
            if (rotation == 1) {
                return 0;
            }
            if (rotation != 2) {
                return rotation != 3 ? 1 : 8;
            }
            return 9;
        } else if (rotation == 0) {
            return 0;
        } else {
            if (rotation == 1) {
                return 1;
            }
            if (rotation == 2) {
                i = 8;
            } else if (rotation != 3) {
                return 0;
            } else {
                i = 9;
            }
            return i;
        }
    }

    /**
     * Shared scratch array: each call writes the attribute id into it just before obtaining the
     * typed array.
     */
    private static final int[] TEMP_ATTR_VALUE = new int[1];

    public static float getAttrFloat(Context context, int i, float f) {
        int[] iArr = TEMP_ATTR_VALUE;
        iArr[0] = i;
        TintTypedArray t = TintTypedArray.obtainStyledAttributes(context, (AttributeSet) null, iArr);
        try {
            // Recycled in finally so the typed array is returned even if getFloat throws; f is the
            // result when the theme lacks the attribute.
            return t.getFloat(0, f);
        } finally {
            t.recycle();
        }
    }

    public static int getAttrInt(Context context, int i) {
        int[] iArr = TEMP_ATTR_VALUE;
        iArr[0] = i;
        TintTypedArray t = TintTypedArray.obtainStyledAttributes(context, (AttributeSet) null, iArr);
        try {
            // Read as a color, with 0 when the theme does not define the attribute.
            return t.getColor(0, 0);
        } finally {
            t.recycle();
        }
    }

    public static Drawable getModeIcon(Context context, int i) {
        int i2;
        // Values 0, 1 and 2 choose their own icons and any other value gets R.drawable.dx; the
        // drawable is mutated before wrapping so the R.attr.e7 tint does not change other users of
        // the same resource.
        if (i == 0) {
            i2 = R.drawable.dp;
        } else if (i != 1) {
            i2 = i != 2 ? R.drawable.dx : R.drawable.dm;
        } else {
            i2 = R.drawable.di;
        }
        Drawable r = androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.core.content.ContextCompat.getDrawable(context, i2).mutate());
        androidx.core.graphics.drawable.DrawableCompat.setTint(r, getAttrInt(context, R.attr.e7));
        return r;
    }

    public static float relativeLuminance(int i) {
        // Each channel is scaled to 0..1; values below 0.03928 are divided by 12.92 and the rest
        // become ((c + 0.055) / 1.055)^2.4, then the three are weighted 0.2126, 0.7152 and 0.0722.
        // White gives 1.0, black gives 0, and pure red gives 0.2126.
        double red = Color.red(i) / 255.0;
        if (red < 0.03928d) {
            red /= 12.92d;
        } else {
            double d = (red + 0.055d) / 1.055d;
            red = Math.pow(d, 2.4d);
        }
        double green = Color.green(i) / 255.0;
        double pow = green < 0.03928d ? green / 12.92d : Math.pow((green + 0.055d) / 1.055d, 2.4d);
        double blue = Color.blue(i) / 255.0;
        if (blue < 0.03928d) {
            blue /= 12.92d;
        } else {
            double d2 = (blue + 0.055d) / 1.055d;
            blue = Math.pow(d2, 2.4d);
        }
        return (float) ((red * 0.2126d) + (pow * 0.7152d) + (blue * 0.0722d));
    }

    /**
     * i is drawn first and i2 over it in the LayerDrawable; a color id of 0 in i3 or i4 leaves
     * that layer untinted. Both are mutated so the tint does not leak to other uses of the same
     * drawables.
     */
    public static Drawable createTintedLayerDrawable(Context context, int i, int i2, int i3, int i4) {
        Drawable r = androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.core.content.ContextCompat.getDrawable(context, i)).mutate();
        if (i3 != 0) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(r, androidx.core.content.ContextCompat.getColor(context, i3));
        }
        Drawable r2 = androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.core.content.ContextCompat.getDrawable(context, i2)).mutate();
        if (i4 != 0) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(r2, androidx.core.content.ContextCompat.getColor(context, i4));
        }
        return new LayerDrawable(new Drawable[]{r, r2});
    }

    public static void warmUpWebView(Context context) {
        if (!webViewWarmedUp) {
            try {
                // On any of the caught errors the flag stays false, so a later call tries again.
                new WebView(context).destroy();
                webViewWarmedUp = true;
            } catch (RuntimeException | NoClassDefFoundError | NoSuchMethodError e) {
            }
        }
    }

    // Returns true while another process holds the WebView data directory lock.
    private static boolean checkWebViewDataLock(Context context) {
        // Below this SDK gate no check is done and the lock counts as free.
        if (!SdkVersions.isSdkAtLeast21Gate4()) {
            return false;
        }
        FileLock fileLock = null;
        RandomAccessFile randomAccessFile = null;
        try {
            File dataDir;
            if (SdkVersions.isSdkAtLeast24Gate1()) {
                dataDir = context.getDataDir();
            } else {
                dataDir = context.getFilesDir().getParentFile();
            }
            if (dataDir == null) {
                return false;
            }
            File file = new File(dataDir.getAbsolutePath() + "/app_webview/webview_data.lock");
            if (!file.exists()) {
                return false;
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel channel = randomAccessFile.getChannel();
            try {
                // tryLock returns null when another process holds the lock; an IOException here is
                // ignored and leaves fileLock null, so that case is also reported as locked.
                fileLock = channel.tryLock();
            } catch (IOException ignored) {
            }
            if (fileLock == null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored) {
                }
                return true;
            }
            // The lock was free, so it is released at once; the check only tests whether someone
            // else holds it.
            fileLock.release();
            try {
                randomAccessFile.close();
            } catch (Exception ignored) {
            }
            return false;
        } catch (FileNotFoundException ignored) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored2) {
                }
            }
            return false;
        } catch (IOException e6) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        } catch (OverlappingFileLockException e8) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        } catch (RuntimeException e10) {
            e10.printStackTrace();
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored) {
                }
            }
            return false;
        } catch (Throwable th) {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored) {
                }
            }
            // Errors outside the listed types still close the file before propagating.
            throw th;
        }
    }

    /**
     * Reports the system-wide lowMemory flag from ActivityManager, or false when the service is
     * missing.
     */
    public static boolean isLowMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        if (activityManager == null) {
            return false;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.lowMemory;
    }

    public static boolean isNightUiMode(Context context) {
        // Masking with 48 keeps bits 4 and 5 of uiMode, and the result must equal 32: uiMode 33
        // gives 32 and true, while 17 gives 16 and false.
        return (context.getResources().getConfiguration().uiMode & 48) == 32;
    }

    /**
     * True on sw600dp screens (R.bool.is_tablet), where settings use the large toolbar layout.
     */
    public static boolean isLargeScreen(Context context) {
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static boolean isWebViewWarmedUp() {
        return webViewWarmedUp;
    }

    // Once the lock has been seen free, the result stays cached.
    private static boolean checkWebViewLockOnce(Context context) {
        boolean bool;
        synchronized (LOCK) {
            // A stored false skips the file check; null or true re-runs it and stores the new
            // result. For example, locked, locked, free gives true, true, false, and every later
            // call returns false without touching the file.
            if ((webViewDataLocked == null || webViewDataLocked.booleanValue()) && (webViewDataLocked = checkWebViewDataLock(context)).booleanValue()) {
                bool = true;
            } else {
                bool = false;
            }
        }
        return bool;
    }

    public static void initUserAgent(Context context) {
        synchronized (LOCK) {
            // Skipped once a WebView was warmed up; on API 17 and above this loads the default
            // user agent, ignoring any runtime or class-loading error.
            if (!webViewWarmedUp && Build.VERSION.SDK_INT >= 17) {
                try {
                    WebSettings.getDefaultUserAgent(context);
                } catch (RuntimeException | NoClassDefFoundError e) {
                }
            }
        }
    }

    public static void tintMenuIcon(Context context, MenuItem menuItem, int i) {
        ColorStateList e = androidx.core.content.ContextCompat.getColorStateList(context, i);
        // SupportMenuItem and MenuItemImpl are tried first; a plain MenuItem is tinted only on API
        // 26 and above and stays untinted on older releases.
        if (menuItem instanceof androidx.core.internal.view.SupportMenuItem) {
            ((androidx.core.internal.view.SupportMenuItem) menuItem).setIconTintList(e);
        } else if (menuItem instanceof androidx.appcompat.view.menu.MenuItemImpl) {
            ((androidx.appcompat.view.menu.MenuItemImpl) menuItem).setIconTintList(e);
        } else if (SdkVersions.isSdkAtLeast26Gate3()) {
            menuItem.setIconTintList(e);
        }
    }

    public static void showKeyboard(Context context, View view) {
        try {
            // A NullPointerException, for example when the service is missing, is swallowed, so
            // the call then does nothing.
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService("input_method");
            inputMethodManager.showSoftInput(view, 0);
            inputMethodManager.showSoftInputFromInputMethod(view.getWindowToken(), 0);
        } catch (NullPointerException unused) {
        }
    }

    /**
     * Checks up to 5 times with 100 ms sleeps between checks, so it waits at most about 400 ms. It
     * returns true as soon as a check finds the lock free, and false if the lock is still held on
     * the fifth. An interrupt during a sleep is swallowed and polling goes on.
     */
    public static boolean waitForWebViewUnlock(Context context) {
        boolean z = false;
        for (int i = 1; i <= 5; i++) {
            z = checkWebViewLockOnce(context);
            if (!z || i == 5) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException unused) {
            }
        }
        return !z;
    }
}
