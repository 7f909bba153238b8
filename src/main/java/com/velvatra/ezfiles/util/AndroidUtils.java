/*
 * Static helpers with no shared state: number, duration and date formatting, media thumbnails and
 * album art read through MediaMetadataRetriever, free local port probing, snackbars and dialog
 * fragments, service starting, signature hashing, and crash reports for uncaught thread errors. A
 * few methods chain private helpers. attachHandlerToThread searches the whole thread tree and then
 * installs a reporting handler. findFreePort and findFreeHighPort probe random ports through
 * randomFreePort and isPortAvailable. startServiceSafely picks its start call from
 * getProcessImportance. Both thumbnail paths end in scaleBitmap.
 */
package com.velvatra.ezfiles.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.FileESFileApp;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;
import com.velvatra.ezfiles.storage.DocumentResolver;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.zendanex.flaform.mp3player.SampleSizeCalculator;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;
import androidx.multidex.MultiDex;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Declares no fields, so every method depends only on its arguments and the platform services it
 * queries.
 */
public class AndroidUtils {

    /**
     * Returns false both when no live thread has exactly this name and when the search fails,
     * because findThreadByName returns null in both cases.
     */
    public static boolean attachHandlerToThread(String name) {
        Thread thread = findThreadByName(name);
        if (thread != null) {
            installUncaughtHandler(thread);
            return true;
        }
        return false;
    }

    /**
     * Replaces whatever handler the thread had. The new handler only sends a report; it neither
     * rethrows nor passes the error to an earlier handler, so the thread simply ends after
     * reporting.
     */
    private static void installUncaughtHandler(Thread thread) {
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Guards against a null thread so the report data still reads "thread : " with an
                // empty name.
                final String name = t != null ? t.getName() : "";
                // A null throwable gets its own report name, so it can be told apart from a real
                // exception, which is attached with setThrowable.
                if (e == null) {
                    final ReportBuilder reportBuilder = Reporter.create();
                    reportBuilder.begin();
                    reportBuilder.setName("UNHANDLED GOOGLE API THREAD 1");
                    reportBuilder.setData("thread : " + name);
                    reportBuilder.send();
                } else {
                    final ReportBuilder reportBuilder = Reporter.create();
                    reportBuilder.begin();
                    reportBuilder.setName("UNHANDLED GOOGLE API THREAD 2");
                    reportBuilder.setThrowable(e);
                    reportBuilder.setData("thread : " + name);
                    reportBuilder.send();
                }
            }
        });
    }

    /**
     * Returns true without doing anything when the SdkVersions gate reports false. Otherwise it
     * installs MultiDex on the application context and returns false only if that throws.
     */
    public static boolean initSdkIfEnabled(Context context) {
        if (!SdkVersions.isSdkBelow21Gate1()) {
            return true;
        }
        try {
            MultiDex.install(context.getApplicationContext());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Requires an unsaved state and an attached activity. With f true it also requires a created
     * view: a fragment whose view is null gives false for f=true and true for f=false.
     */
    public static boolean isFragmentReady(Fragment fragment, boolean f) {
        return !fragment.isStateSaved() && fragment.getActivity() != null && (!f || fragment.getView() != null);
    }

    /**
     * Takes the value on a 0–100 scale and reuses formatFloat's rules, so 45.9 becomes "45%" and
     * 0.05 becomes "0.05%".
     */
    public static String formatPercent(final float percent) {
        return formatFloat(percent) + "%";
    }

    /**
     * Negative values give "--" and values of 1 or more are truncated, so 3.7 gives "3". Zero
     * gives "0", 0.05 gives "0.05" and 0.42 gives "0.4". String.format uses the default locale, so
     * the decimal separator can be a comma.
     */
    public static String formatFloat(float f) {
        if (f < 0) {
            return "--";
        }
        if (f >= 1) {
            return String.valueOf((int) f);
        }
        if (f == 0) {
            return "0";
        }
        if (f < 0.1) {
            return String.format("%.2f", f);
        }
        return String.format("%.1f", f);
    }

    public static Snackbar makeSnackbarFromResource(View view, int resourceId, int duration) {
        return makeSnackbar(view, view.getResources().getText(resourceId), duration);
    }

    /**
     * Any char above 127 fails; an empty string has nothing to reject and returns true.
     */
    public static boolean isAscii(String v) {
        final int len = v.length();
        for (int index = 0; index < len; index++) {
            char ch = v.charAt(index);
            if (ch > 127) {
                return false;
            }

        }
        return true;
    }

    public static boolean isVersionString(String v) {
        char ch = v.charAt(0);
        if (!Character.isDigit(ch)) return false;
        final int l = v.length();
        int i = 0;
        final char p[] = v.toCharArray();
        int dots = 0;
        while (i < l && Character.isDigit(p[i])) {
            // True only when the last char is a digit and exactly three dots were stepped over on
            // the way there.
            if (i + 1 == l && dots == 3) return true;
            // On a dot the index moves past it here and again below, landing on the next group's
            // first char. If that char is not a digit, the loop ends with false.
            if (i + 1 < l && p[i + 1] == '.') {
                dots++;
                i++;
            }
            i++;
        }
        return false;
    }

    /**
     * A larger importance value means a less important process, so anything ranked below visible
     * counts as background. Before API 26 this always returns false.
     */
    public static boolean isBackgroundProcess(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            return getProcessImportance(context) > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        }
        return false;
    }

    /**
     * MATCH_DEFAULT_ONLY limits matches to activities declaring CATEGORY_DEFAULT, the ones an
     * implicit startActivity could launch.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities != null && activities.size() > 0;
    }

    /**
     * n counts matches from 1, so indexOfNth("a/b/c", '/', 2) returns 3. With n of 0 or less the
     * counter never lands on 0, and the result is -1.
     */
    public static int indexOfNth(String value, char ch, int n) {
        final int len = value.length();
        int idx;
        int i = 0;
        while (i < len) {
            idx = i;
            if (value.charAt(idx) == ch) {
                n--;
                if (n == 0) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * On the DocumentResolver path the callback is invoked here only when an
     * AndroidRuntimeException is caught. On the other path it always receives null after the
     * synchronous removeAllCookie, whether or not that call failed.
     */
    public static void clearCookies(ValueCallback<Boolean> callback) {
        if (SdkVersions.isRuntimeOverrideOff()) {
            try {
                DocumentResolver.removeAllCookies(callback);
            } catch (AndroidRuntimeException ex) {
                if (callback != null) {
                    callback.onReceiveValue(null);
                }
            }
        } else {
            try {
                CookieManager.getInstance().removeAllCookie();
            } catch (AndroidRuntimeException ex) {
                //ignore
            }
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    /**
     * Always posts to the main looper, even from the main thread, so the runnable runs later from
     * the queue and never inline.
     */
    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Shrinks the longer side to maxSize and keeps the aspect ratio: 4000x3000 with maxSize 512
     * gives scale 0.128 and 512x384. Bitmaps already within the limit are returned as the same
     * instance.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // calculate scaling values for width and height
        //get the scale for the largest size
        final int sizes = Math.max(width, height);
        float scale = 1;

        if (sizes > maxSize) {
            scale = (float) maxSize / sizes;
            //resize the bitmap
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.round(width * scale),
                    Math.round(height * scale), true);
        }
        return bitmap;
    }

    /**
     * DONT_KILL_APP keeps the process alive while the component state changes. Exceptions are
     * swallowed, so the caller cannot tell whether the change happened.
     */
    public static void setComponentEnabled(Context context, Class<?> componentClass, boolean enabled) {
        try {
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, componentClass),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Returns silently once the manager has saved its state, since committing a transaction after
     * that point throws. The old fragment under the same tag is removed in the same transaction
     * that dialog.show commits.
     */
    public static void showFragmentDialog(FragmentManager fm, DialogFragment dialog, String tag, boolean remove) {
        if (fm.isStateSaved()) {
            return;
        }
        final FragmentTransaction transaction = fm.beginTransaction();
        if (remove) {
            final Fragment emailDialog = fm.findFragmentByTag(tag);
            if (emailDialog != null) {
                transaction.remove(emailDialog);
            }
        }
        dialog.show(transaction, tag);
    }

    /**
     * A background process must use startForegroundService, and the started service then has to
     * call startForeground promptly. Otherwise startService is tried, and a failure is reported
     * with the current importance before it is rethrown to the caller.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        if (isBackgroundProcess(context)) {
            ContextCompat.startForegroundService(context, intent);
        } else {
            try {
                context.startService(intent);
            } catch (RuntimeException ex) {
                final ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.begin();
                reportBuilder.setName("START SERVICE ERROR");
                reportBuilder.setThrowable(ex);
                reportBuilder.setData("importance:" + getProcessImportance(context));
                reportBuilder.send();
                throw ex;
            }
        }
    }

    /**
     * Lengths 2, 3 and 1 give offsets 0, 2 and 5 in a 6-byte result. A null array throws when its
     * length is read.
     */
    public static byte[] concatThreeArrays(byte[] A, byte[] B, byte[] C) {
        byte[] result = new byte[A.length + B.length + C.length];
        System.arraycopy(A, 0, result, 0, A.length);
        System.arraycopy(B, 0, result, A.length, B.length);
        System.arraycopy(C, 0, result, A.length + B.length, C.length);
        return result;
    }

    /**
     * The cast truncates: 10dp at density 2.625 gives 26.25, then 26px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Also truncates: 100px at density 2.625 gives 38.09, then 38dp.
     */
    public static int pxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * extract file content using MediaMetadataRetriever and scale it
     */
    public static Bitmap getMediaThumbnail(Context context, String path,
                                           FileDescriptor fileDescriptor,
                                           Uri uri, int size) {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap thumb = null;
        try {
            // Source priority is the path first, then the uri, then the file descriptor; exactly
            // one source is used.
            if (path != null) {
                File file = new File(path);
                // File.length() is also 0 for a file that is missing or unreadable here. Such
                // paths are opened through a FileSession item URI, with a fallback to the raw path
                // when the session throws FileException.
                if (file.length() == 0) {
                    FileSession session = null;
                    session = FileSessionFactory.forFile(file);
                    try {
                        mediaMetadataRetriever.setDataSource(context, FileIntents.getItemUri(session.getItem(path)));
                    } catch (FileException ex) {
                        mediaMetadataRetriever.setDataSource(path);
                    }
                } else {
                    mediaMetadataRetriever.setDataSource(path);
                }
            } else if (uri != null) {
                // Passes the uri as a string with an empty header map, using the overload that
                // accepts network and content locations.
                mediaMetadataRetriever.setDataSource(uri.toString(), new HashMap<String, String>());
            } else {
                mediaMetadataRetriever.setDataSource(fileDescriptor);
            }

            // Embedded artwork, such as album art, is preferred over a decoded video frame.
            final byte[] artwork = mediaMetadataRetriever.getEmbeddedPicture();
            if (artwork != null) {
                try {
                    final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                    // The first decode only fills outWidth and outHeight, which the sample size is
                    // computed from, so the full image is never allocated at its original size.
                    bitmapFactoryOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(artwork, 0, artwork.length, bitmapFactoryOptions);
                    bitmapFactoryOptions.inJustDecodeBounds = false;
                    bitmapFactoryOptions.inSampleSize = SampleSizeCalculator.calculateInSampleSize(bitmapFactoryOptions.outWidth, bitmapFactoryOptions.outHeight);
                    // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving the
                    // thumbnail's memory.
                    bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    thumb = BitmapFactory.decodeByteArray(artwork, 0, artwork.length, bitmapFactoryOptions);
                } catch (OutOfMemoryError exception) {
                    final ReportBuilder reportBuilder = Reporter.create();
                    reportBuilder.begin();
                    reportBuilder.setName("Embedded thumbnail oom");
                    reportBuilder.send();
                } catch (Exception e) {
                    //ignore
                }
            }
            if (thumb == null) {
                try {
                    // A negative time lets the retriever pick any frame it considers
                    // representative.
                    thumb = mediaMetadataRetriever.getFrameAtTime(-1);
                } catch (RuntimeException ex) {
                    //give up
                }
            }
        } catch (IllegalArgumentException ex) {
            //give up
        } catch (RuntimeException ex) {
            //give up
        } finally {
            // release runs on every path, including failures, and its own exceptions are ignored
            // so they cannot replace the result.
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException | IOException ex) {
                //give up
            }
        }
        if (thumb == null) {
            return null;
        }
        // Scaling happens after release, so the retriever is freed even if scaling throws.
        return scaleBitmap(thumb, size);
    }

    /**
     * Only tries a representative frame; embedded artwork is not consulted, unlike
     * getMediaThumbnail.
     */
    public static Bitmap getThumbnailFromDataSource(MediaDataSource mediaDataSource, int size) {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap thumb = null;
        try {
            mediaMetadataRetriever.setDataSource(mediaDataSource);
            thumb = mediaMetadataRetriever.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            //give up
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException | IOException ex) {
                //give up
            }
        }
        if (thumb == null) {
            return null;
        }
        return scaleBitmap(thumb, size);
    }

    /**
     * Nulls sort first: (null, "a") gives -1, ("a", null) gives 1 and (null, null) gives 0. Two
     * non-nulls use o1.compareTo(o2).
     */
    public static <T extends Comparable> int compareNullable(T o1, T o2) {
        if (o1 != null) {
            return o2 != null ? o1.compareTo(o2) : 1;
        }
        return o2 != null ? -1 : 0;
    }

    /**
     * The identity check covers two nulls, and a null o1 with a non-null o2 gives false.
     */
    public static boolean equalsNullable(Object o1, Object o2) {
        return o1 == o2
                || (o1 != null && o1.equals(o2));
    }

    /**
     * Chooses its source like getMediaThumbnail but without a uri option, and returns the raw
     * embedded picture bytes. It returns null when there is none or reading fails, and the path is
     * logged on failure.
     */
    public static byte[] extractAlbumArt(Context context, String path, FileDescriptor fileDescriptor) {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        byte[] artwork = null;
        try {
            if (path != null) {
                File file = new File(path);
                if (file.length() == 0) {
                    FileSession session = null;
                    session = FileSessionFactory.forFile(file);
                    try {
                        mediaMetadataRetriever.setDataSource(context, FileIntents.getItemUri(session.getItem(path)));
                    } catch (FileException ex) {
                        mediaMetadataRetriever.setDataSource(path);
                    }
                } else {
                    mediaMetadataRetriever.setDataSource(path);
                }
            } else {
                mediaMetadataRetriever.setDataSource(fileDescriptor);
            }
            artwork = mediaMetadataRetriever.getEmbeddedPicture();
        } catch (IllegalArgumentException ex) {
            FileESFileApp.logError("Can't retrieve metadata from audio file : " + path);
        } catch (RuntimeException ex) {
            FileESFileApp.logError("Can't retrieve metadata from audio file : " + path);
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (RuntimeException | IOException ex) {
                //give up
            }
        }
        return artwork;
    }

    public static String formatDateTimeShort(Context context, long millis) {
        // Numeric date with year and no time; the field order follows the context's locale.
        final int flags = DateUtils.FORMAT_NUMERIC_DATE |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    public static String formatDateTimeLong(Context context, long millis) {
        // Abbreviated month and weekday names with the year, and no time.
        final int flags = DateUtils.FORMAT_ABBREV_ALL |
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    public static String formatTime(Context context, long millis) {
        // Time of day only, in the 12- or 24-hour style that DateUtils picks for the context.
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatDateTimeWithYear(Context context, long millis) {
        // Date, year and time together in one locale-formatted string.
        final int flags =
                DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_SHOW_YEAR |
                        DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    /**
     * Always shows hours, unpadded: 3725 gives "1:02:05" and 59 gives "0:00:59". Locale.US keeps
     * the digits ASCII.
     */
    public static String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Millis are truncated to whole seconds. Hours appear only when the time is strictly above
     * 3600 seconds, so exactly one hour prints "60:00". 185000 ms gives "03:05" and 3725000 ms
     * gives "1:02:05".
     */
    public static String formatTrackTime(long millis) {
        long totalSeconds = millis / 1000;
        if (totalSeconds > 3600) {
            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long seconds = totalSeconds % 60;
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        } else {
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }
    }


    /**
     * The 64-byte SHA-512 digest is Base64-encoded with URL-safe characters, no line breaks and
     * padding kept, which gives 88 characters. A missing algorithm becomes an unchecked
     * IllegalStateException.
     */
    public static String signatureHash(Signature sig) {
        String signature;
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.update(sig.toByteArray());
            final byte[] hashText = digest.digest();
            signature = Base64.encodeToString(hashText, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Platform does not support" + "SHA-512 hashing");
        }
        return signature;
    }

    /**
     * Collects the hashes in a set, so identical certificates collapse into one entry.
     */
    public static Set<String> getSignatureHashes(Signature[] sigs) {
        final Set<String> hashes = new HashSet<>();
        for (Signature sig : sigs) {
            hashes.add(signatureHash(sig));
        }
        return hashes;
    }

    /**
     * Returns true if one of the app's signing certificate hashes starts with the expected prefix.
     */
    public static boolean hasMatchingSignature(Context context) {
        // Returns false for a null context, for an unknown package name and when no hash starts
        // with the fixed prefix.
        if (context == null) {
            return false;
        }
        try {
            final Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for (String hash : getSignatureHashes(signatures)) {
                if (hash != null && hash.startsWith("UhbMtiAEx")) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        return false;
    }

    public static Uri buildMarketUri(String pkgName) {
        return Uri.parse("market://details?id=" + pkgName);
    }

    /**
     * Returns the importance of the process in the way <code>ActivityManager.getRunningAppProcesses</code>
     * would. (foreground, visible, ..)
     */
    private static int getProcessImportance(Context context) {
        // From API 16, getMyMemoryState fills the info for the calling process directly. Older
        // versions scan the running processes for the current pid, and -1 means it was not found.
        if (Build.VERSION.SDK_INT >= 16) {
            final ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(processInfo);
            return processInfo.importance;
        }
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> appProcessInfo = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : appProcessInfo) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.importance;
            }
        }
        //unknown app process
        return -1;
    }

    /**
     * Flags 0 only checks that the package is known; a NameNotFoundException is the only path to
     * false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean found = true;
        try {
            packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Makes up to 1000 random tries in 1025–8998, then up to 1000 in 10000–29999. If both fail it
     * reports and returns 33333 without checking that port. The report always shows port=0.
     */
    public static int findFreePort() {
        final int portMin = 1025;
        final int portMax = 8999;
        int port = randomFreePort(portMin, portMax);
        if (port != 0) {
            return port;
        }
        port = randomFreePort(10000, 30000);
        if (port != 0) {
            return port;
        }
        final ReportBuilder reportBuilder = Reporter.create();
        reportBuilder.begin();
        reportBuilder.setName("NO AVAILABLE PORT");
        reportBuilder.setData("port=" + port);
        reportBuilder.send();
        //give up
        return 33333;
    }

    /**
     * Like findFreePort but skips the low range, falling back to an unchecked 44444 after the
     * report.
     */
    public static int findFreeHighPort() {
        int port = randomFreePort(10000, 30000);
        if (port != 0) {
            return port;
        }
        final ReportBuilder reportBuilder = Reporter.create();
        reportBuilder.begin();
        reportBuilder.setName("NO AVAILABLE PORT 2");
        reportBuilder.setData("port=" + port);
        reportBuilder.send();
        //give up
        return 44444;
    }


    /**
     * writeValue also writes a type tag and the class name, so the size includes that overhead
     * besides the object's own fields. The bytes are taken before recycle returns the parcel to
     * the pool.
     */
    public static int getParcelSize(Parcelable parcelable) {
        final Parcel parcel = Parcel.obtain();
        parcel.writeValue(parcelable);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes.length;
    }

    /**
     * Accepts only 1026–65535, so a random draw of exactly 1025 is rejected. The port counts as
     * free if a ServerSocket can bind to it, and that socket is closed again before returning.
     */
    public static boolean isPortAvailable(int port) {
        if (port >= 65536 || port <= 1025) {
            return false;
        }
        ServerSocket serverSocket = null;
        try {
            serverSocket = new ServerSocket(port);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false; // the port is taken
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Uses the fade animation inside the SdkVersions JellyBean–KitKat range and slide everywhere
     * else.
     */
    public static Snackbar makeSnackbar(View view, CharSequence charSequence, int duration) {
        final Snackbar snackbar = Snackbar.make(view, charSequence, duration);
        if (SdkVersions.isSdkJellyBeanThroughKitKat()) {
            snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        } else {
            snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
        }
        return snackbar;
    }

    public static Snackbar makeActionSnackbar(View view, CharSequence charSequence, int duration,
                                              int actionTextId, View.OnClickListener listener) {
        final Snackbar snackbar = Snackbar.make(view, charSequence, duration);
        // A fixed, fully opaque ARGB color for the action text.
        snackbar.setActionTextColor(0xffffff00);
        snackbar.setAction(actionTextId, listener);
        // A tap anywhere on the snackbar body runs the same listener as the action button and then
        // dismisses the snackbar.
        snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                snackbar.dismiss();
            }
        });
        snackbar.getView().setFocusable(false);
        snackbar.getView().setBackgroundResource(R.drawable.jr);
        if (SdkVersions.isSdkJellyBeanThroughKitKat()) {
            snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        } else {
            snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
        }

        // Allows up to 4 lines of message text, so longer messages wrap instead of being cut at
        // the default limit.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(4);
        return snackbar;
    }

    /**
     * nextInt makes min inclusive and max exclusive, and it throws unless max is above min.
     * Returning 0 marks failure, which no real result can equal because isPortAvailable rejects 0.
     */
    private static int randomFreePort(int min, int max) {
        final Random random = new Random();
        final int n = 1000;
        for (int i = 0; i < n; i++) {
            int port = random.nextInt(max - min) + min;
            if (isPortAvailable(port)) {
                return port;
            }
        }
        return 0;
    }


    /**
     * Ignores the context argument.
     */
    public static String getEmptyText(Context context) {
        return "";
    }

    /**
     * Default-display pixels divided by density, truncated: 2400px at 2.625 gives 914dp.
     */
    public static int getScreenHeightDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return (int) (displayMetrics.heightPixels / displayMetrics.density);
    }

    /**
     * Same calculation as getScreenHeightDp, applied to the width.
     */
    public static int getScreenWidthDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return (int) (displayMetrics.widthPixels / displayMetrics.density);
    }

    private static Thread findThreadByName(String threadName) {
        try {
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            ThreadGroup parent = null;
            // Climbs to the root group so that recursive enumeration covers every thread in the
            // process, not only the caller's group.
            while ((parent = group.getParent()) != null) {
                group = parent;
            }
            int size = group.activeCount();

            // activeCount is only an estimate, so the buffer starts at twice that size to leave
            // room for new threads.
            int bufferSize = size * 2;
            while (true) {
                Thread[] threads = new Thread[bufferSize];
                int res = group.enumerate(threads, true);
                // A completely filled buffer may have cut the list short, so the size doubles and
                // enumeration repeats. A count of 20 starts at 40, and a result of 40 retries with
                // 80.
                if (res == bufferSize) {
                    bufferSize *= 2;
                    continue;
                }
                size = res;
                // Trims the unused null slots so the loop below sees only enumerated threads.
                Thread[] copyTo = Arrays.copyOf(threads, size);
                for (Thread thread : copyTo) {
                    // Returns the first thread whose name matches exactly; any exception during
                    // the search ends in null.
                    if (thread.getName().equals(threadName)) {
                        return thread;
                    }
                }
                return null;
            }
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

}
