package com.velvatra.ezfiles.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.ui.AppNotifications;
import com.velvatra.ezfiles.user.AppPrefs;
import com.velvatra.ezfiles.util.AndroidUtils;

/**
 * The storage alert: when a local volume's used share reaches the "storage_full_threshold"
 * preference, a notification in the "alarm" channel leads to its storage analysis; once it is
 * below again the notification goes. Runs at boot (BootReceiver), twice a day from the alarm
 * register() sets, and when the analysis screen resumes.
 */
public class StorageCheckReceiver extends BroadcastReceiver {
    public static final String ACTION_CHECK = "com.velvatra.ezfiles.action.CHECK_STORAGE";
    private static final int NOTIFICATION_ID_BASE = 3000;

    @Override
    public void onReceive(Context context, Intent intent) {
        check(context);
    }

    /** Schedules the twice-daily check; the first one runs an hour from now. */
    public static void register(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, StorageCheckReceiver.class);
        intent.setAction(ACTION_CHECK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, flags);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HALF_DAY, operation);
    }

    /** Checks the main storage and the SD card. */
    public static void check(Context context) {
        checkStorage(context, StorageVolume2.mainStorage);
        checkStorage(context, StorageVolume2.sdCard);
    }

    /** Posts or clears the alert of one volume. */
    public static void checkStorage(Context context, StorageVolume2 volume) {
        if (context == null || volume == null) {
            return;
        }
        AppNotifications notifications = AppNotifications.getInstance(context);
        int id = NOTIFICATION_ID_BASE + volume.getType().ordinal() * 16 + volume.getIndex();
        float used = getUsedPercent(volume);
        int threshold = AppPrefs.getStorageFullThreshold(context);
        if (used >= 0 && threshold < 100 && used >= threshold) {
            String message = context.getString(R.string.u2, volume.getDisplayName(context),
                    AndroidUtils.formatPercent(used));
            Notification notification = notifications.buildAlarmNotification(volume, message);
            notifications.showNotification(id, notification);
        } else {
            notifications.cancel2(id);
        }
    }

    /** 0-100, or -1 when the volume has no readable local path. */
    private static float getUsedPercent(StorageVolume2 volume) {
        if (!StorageLocation.isLocalStorage(volume.getType())) {
            return -1;
        }
        String path;
        try {
            path = volume.getPath();
        } catch (RuntimeException e) {
            return -1;
        }
        if (path == null) {
            return -1;
        }
        try {
            StatFs stat = new StatFs(path);
            long total = stat.getBlockCountLong() * stat.getBlockSizeLong();
            long free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            if (total <= 0) {
                return -1;
            }
            return (float) ((total - free) * 100.0 / total);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
