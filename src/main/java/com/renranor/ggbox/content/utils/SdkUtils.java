/*
 * Static helpers: stream copying with an optional SHA-1 digest, recursive deletion, string joining
 * and blank checks, asset text reading, a connectivity check that branches on SDK level, TextView
 * badge and initials styling, and toast throttling. copy and copyWithSha1 share copyAndDigest, and
 * the badge and avatar methods all end in applyBackground. Throttling state lives in toastTimes,
 * whose puts happen only on the main thread.
 */
package com.renranor.ggbox.content.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.explorer.filemanager.file.explorer.ex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SdkUtils {
	/**
	 * Public and mutable; it is both the per-message throttle window and the age beyond which
	 * toastTimes entries are evicted.
	 */
	public static long toastIntervalMillis = 3000L;
	/**
	 * Maps a toast message resource id to the time it was last shown. Eviction runs only on a put
	 * that leaves more than nine entries and removes only entries older than the interval, so the
	 * map can still grow while every entry is recent.
	 */
	private static HashMap<Integer, Long> toastTimes = new HashMap<Integer, Long>(10) {
		private void evictExpired() {
			long evictDuration = toastIntervalMillis;
			long oldestTimeToKeep = System.currentTimeMillis() - evictDuration;
			Iterator<Map.Entry<Integer, Long>> it = entrySet().iterator();
			while (it.hasNext())
				if (it.next().getValue() < oldestTimeToKeep) it.remove();
		}
		
		@Override
		public Long put(Integer key, Long value) {
			Long preValue = super.put(key, value);
			if (size() > 9) evictExpired();
			return preValue;
		}
		
	};
    
    /**
     * An empty array gives ""; the last element gets no trailing separator, so {"a","b","c"} with
     * "," gives "a,b,c".
     */
    public static String join(String[] strings, String sperator) {
        if (strings.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        int max = strings.length - 1;
        for (int i = 0; i < max; i++) {
            builder.append(strings[i]).append(sperator);
        }
        builder.append(strings[max]);
        return builder.toString();
    }

    public static void copy(InputStream in, OutputStream out)
            throws IOException, InterruptedException {
        copyAndDigest(in, out, null);
    }

    /**
     * Copies in 8 KiB chunks until read returns 0 or -1, feeding the digest, when there is one,
     * exactly the bytes written so the hash matches the output. Neither stream is closed here; the
     * caller owns both.
     */
    private static void copyAndDigest(InputStream in, OutputStream out, MessageDigest messageDigest)
            throws IOException, InterruptedException {
        boolean rethrown = false;
        try {
            byte[] buffer = new byte[8 * 1024];
            int c;
            while ((c = in.read(buffer)) > 0) {
                // Checked after each read and before the write, so the chunk just read is
                // discarded; isInterrupted leaves the flag set for the caller.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                out.write(buffer, 0, c);
                if (messageDigest != null) messageDigest.update(buffer, 0, c);
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                rethrown = true;
                throw (IOException) e;
            }
            if (e instanceof InterruptedException) {
                rethrown = true;
                throw (InterruptedException) e;
            }
            if (e instanceof RuntimeException) {
                rethrown = true;
                throw (RuntimeException) e;
            }
        } finally {
            // I/O, interrupt and runtime errors are passed on without flushing.
            if (!rethrown) out.flush();
        }
    }

    public static String copyWithSha1(InputStream in, OutputStream out)
            throws NoSuchAlgorithmException, IOException, InterruptedException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        copyAndDigest(in, out, messageDigest);
        // toHex gives two lowercase chars per byte, so SHA-1's 20 bytes become a 40-char string.
        return new String(toHex(messageDigest.digest()));
    }

    public static ThreadPoolExecutor newThreadPool(int corePoolSize, int maxPoolSize,
            long keepAliveSeconds, TimeUnit unit) {
        // ThreadPoolExecutor adds threads past the core size only when the queue refuses a task,
        // and this LinkedBlockingQueue has no bound, so further tasks wait in the queue instead of
        // growing the pool toward maxPoolSize.
        return new TrackingThreadPool(corePoolSize, maxPoolSize,
                keepAliveSeconds, unit,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable);
                    }
                });
    }

    public static boolean deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            // A null listing returns false with nothing deleted.
            if (files == null)
                return false;
            // Children go first because File.delete fails on a non-empty directory; their results
            // are ignored, so a child that remains makes the final delete return false.
            for (File ff : files)
                deleteRecursively(ff);
        }
        return f.delete();
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();
    private static char[] toHex(byte[] data) {
        int length = data.length;
        char[] hex = new char[length << 1];
        for (int i = 0, j = 0; i < length; i++) {
            // Masking with 0xF0 before the unsigned shift drops the sign extension of negative
            // bytes: byte -1 (0xFF) becomes "ff" and 0x0A becomes "0a".
            hex[j++] = hexDigits[(0xF0 & data[i]) >>> 4];
            hex[j++] = hexDigits[0x0F & data[i]];
        }
        return hex;
    }

    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Returns the asset's lines joined with '\n' and no trailing newline, so "\r\n" endings come
     * back as "\n" and an empty file gives "". Bytes are decoded with the platform default
     * charset. Any IOException is logged and yields null, while a failure on close is only logged
     * and leaves the result unchanged.
     */
    public static String readAssetText(Context context, String filename) {
        BufferedReader reader = null;
        try {
            AssetManager am = context.getAssets();
            StringBuilder sb = new StringBuilder();
            InputStream is = am.open(filename);
            reader = new BufferedReader(new InputStreamReader(is));
            boolean firstLine = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (firstLine) firstLine = false;
                else sb.append('\n');
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            AppLog.logErrorWithThrowable("getAssetFile", filename, e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    AppLog.logErrorWithThrowable("getAssetFile", filename, e);
                }
            }
        }
    }

    /**
     * Whitespace-only strings count as blank here but not for isEmpty: " " is blank yet not empty.
     */
    public static boolean isBlank(final String testString) {
        return testString == null || testString.trim().length() == 0;
    }

    public static boolean isEmpty(final String testString) {
        return testString == null || testString.length() == 0;
    }

    /**
     * Checks whether a Wi-Fi or cellular network is connected.
     */
    @SuppressLint("Deprecation")
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 21 every network is scanned; earlier versions query the Wi-Fi and mobile types
        // directly. Both paths count only those two types, so a device connected solely by another
        // transport reports false.
        if (Build.VERSION.SDK_INT >= 21) {
            return hasConnectedNetworkModern(cm);
        } else {
            return hasConnectedNetworkLegacy(cm);
        }
    }

    @TargetApi(21)
    private static boolean hasConnectedNetworkModern(ConnectivityManager cm) {
        boolean isWifiOrCellularConnected = false;
        Network[] networks = cm.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                NetworkInfo info = cm.getNetworkInfo(network);
                if(info != null && info.isConnected()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        isWifiOrCellularConnected = true;
                        break;
                    }
                }
            }
        }
        return isWifiOrCellularConnected;
    }

    @SuppressWarnings("deprecation")
    private static boolean hasConnectedNetworkLegacy(ConnectivityManager cm) {
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    public static void setBadgeCount(Context context, TextView icon, int count) {
        String countStr = "+";
        // Counts of 100 or more are capped: 5 shows "+5" and 250 shows "+99".
        if (count < 100) {
            countStr = countStr + Integer.toString(count);
        } else {
            countStr = countStr + "99";
        }
        setDefaultBackground(icon);
        icon.setTextColor(0xFF1992DE);
        icon.setText(countStr);
    }

    public static void setDefaultBackground(TextView view) {
        applyBackground(view, 0xFFffffff, 0xFF1992DE);
    }

    public static void setPaletteBackground(TextView view, int index) {
        // index % 15 picks the color; index must be non-negative, since Java's % keeps the sign of
        // the dividend.
        applyBackground(view, colors[index % colors.length], 0xFFffffff);
    }

    @SuppressWarnings("deprecation") // getDrawable() and setBackgroundDrawable() are deprecated; setBackground() needs SDK 16
    public static void applyBackground(TextView view, int fillColor, int strokeColor) {
        // mutate gives this view its own drawable state, so the tint and stroke do not leak to
        // other users of the same resource; the cast requires badge_background to be a
        // GradientDrawable.
        GradientDrawable background = (GradientDrawable) view.getResources().getDrawable(R.drawable.badge_background).mutate();
        background.setColorFilter(fillColor, PorterDuff.Mode.MULTIPLY);
        if (Build.VERSION.SDK_INT > 15)
        {
            background.setStroke(3, strokeColor);
            view.setBackground(background);
        } else {
            background.setStroke(3, strokeColor);
            view.setBackgroundDrawable(background);
        }
    }

    public static void setInitialsAvatar(Context context, TextView icon, String name) {
        char first = 0;
        char last = 0;

        if (name != null) {
            String[] nameArr = name.split(" ");
            if (nameArr.length > 0 && nameArr[0].length() > 0) {
                first = nameArr[0].charAt(0);
            }
            if (nameArr.length > 1) {
                // split drops trailing empty strings, so with two or more parts the last one is
                // non-empty and charAt(0) cannot fail.
                last = nameArr[nameArr.length - 1].charAt(0);
            }
        }

        // Char codes are summed as ints: "Ann Lee" gives 65 + 76 = 141, and 141 % 15 = 6 selects
        // colors[6]. A missing initial stays char 0 and is still concatenated into the text below.
        setPaletteBackground(icon, first+last);

        icon.setText(first + "" +last);
        icon.setTextColor(0xFFffffff);

    }

    protected static final int[] colors = {
            0xFFC2185B,
            0xFFED3757,
            0xFFFE6B9C,
            0xFFF59E94,
            0xFFF79600,
            0xFFF5B31B,
            0xFFB7C61F,
            0xFF26C281,
            0xFF15A2AB,
            0xFF54C4EF,
            0xFF11A4FF,
            0xFF6F87FF,
            0xFF3F51D3,
            0xFF673AB7,
            0xFFAB47BC
    };


    public static void showThrottledToast(final Context context, final int messageId, final int duration) {
    	// This first check runs on the calling thread and records nothing; a time is stored only
    	// when a toast is actually shown.
    	final Long startTime = toastTimes.get(messageId);
		// Throttle toast showings so multiple calls in rapid succession won't create a backlog of toasts.
		if (startTime != null && startTime+toastIntervalMillis > System.currentTimeMillis()) return;
		
		final Looper mainLooper = Looper.getMainLooper();
		if (Thread.currentThread().equals(mainLooper.getThread())) {
			toastTimes.put(messageId, System.currentTimeMillis());
		    Toast.makeText(context, messageId, duration).show();
		} else {
			// Off the main thread the show is posted to the main looper and the check is repeated
			// there, since several posts can queue before the first one records its time. With a
			// 3000 ms interval, a toast shown at t=1000 blocks calls until t=4000, and a call at
			// t=4100 shows it again.
			new Handler(mainLooper).post(new Runnable() {
				@Override public void run() {
					final Long shownTime = toastTimes.get(messageId);
					if (shownTime != null && shownTime+toastIntervalMillis > System.currentTimeMillis()) return;
					toastTimes.put(messageId, System.currentTimeMillis());
					Toast.makeText(context, messageId, duration).show();
				}
			});
		}
    }
}
