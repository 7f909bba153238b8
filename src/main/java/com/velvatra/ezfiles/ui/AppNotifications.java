/*
 * Builds the app's notifications and posts or cancels them through one shared instance that holds
 * the application context. The first getInstance call creates the instance, which registers the
 * notification channels through NotificationChannels.setupChannels when the SDK gate passes. Each
 * build method names one of those channel ids by string, so an id used here must also be in the
 * registered array. Progress and operation notifications use "operation", service and result
 * notifications use "service", and volume alerts use "alarm". Callers build a Notification, hand
 * it to showNotification with an id, and later remove it by passing the same id to cancel2.
 */
package com.velvatra.ezfiles.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.activity.FileProgressESFileActivity;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class AppNotifications {

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static AppNotifications instance;

    private Context context;

    private AppNotifications(Context context) {
        // Only the application context is kept, so the long-lived instance never holds a caller's
        // Activity.
        this.context = context.getApplicationContext();

        createChannels();
    }

    /**
     * The context is only read on the first call. Later calls return the existing instance
     * whatever context they pass.
     */
    public static AppNotifications getInstance(Context context) {
        if (instance == null) {
            instance = new AppNotifications(context);
        }
        return instance;
    }

    /**
     * Posting again with an id that is already showing replaces that notification instead of
     * adding a second one.
     */
    public void showNotification(int id, Notification noti) {
        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, noti);
    }

    /**
     * Apps targeting API 31+ must say whether a PendingIntent is mutable; none of these is filled
     * in by its receiver, so they are immutable where the flag exists (API 23+).
     */
    private static int immutable(int flags) {
        // For example, immutable(FLAG_UPDATE_CURRENT) gives FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
        // on API 23 and up, and plain FLAG_UPDATE_CURRENT below that.
        return Build.VERSION.SDK_INT >= 23 ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    private void createChannels() {
        // When the gate fails, no channels are created. The builders still pass channel ids, which
        // NotificationCompat ignores on platforms without channels.
        if (!SdkVersions.isSdkAtLeast26Gate4())
            return;
        
        try {
        	// Used for ongoing file-operation progress, so it is low importance, silent, without
        	// lights or vibration, and shows no launcher badge.
        	NotificationChannels.ChannelSpec ch_operation = new NotificationChannels.ChannelSpec();
        	ch_operation.id = "operation";
        	ch_operation.name = context.getString(R.string.jd);
        	ch_operation.importance = NotificationManager.IMPORTANCE_LOW;
        	ch_operation.lightsEnabled = false;
        	ch_operation.vibrationEnabled = false;
        	ch_operation.muted = true;
        	ch_operation.showBadge = false;

        	NotificationChannels.ChannelSpec ch_service = new NotificationChannels.ChannelSpec();
        	ch_service.id = "service";
        	ch_service.name = context.getString(R.string.je);
        	ch_service.importance = NotificationManager.IMPORTANCE_LOW;
        	ch_service.lightsEnabled = false;
        	ch_service.vibrationEnabled = false;
        	ch_service.muted = true;
        	ch_service.showBadge = false;

        	// The only channel here that keeps its sound and shows a badge, at default importance.
        	NotificationChannels.ChannelSpec ch_alarm = new NotificationChannels.ChannelSpec();
        	ch_alarm.id = "alarm";
    		ch_alarm.name = context.getString(R.string.qm);
        	ch_alarm.importance = NotificationManager.IMPORTANCE_DEFAULT;
        	ch_alarm.lightsEnabled = false;
        	ch_alarm.vibrationEnabled = false;
        	ch_alarm.muted = false;
        	ch_alarm.showBadge = true;

            NotificationChannels.ChannelSpec ch_music_player = new NotificationChannels.ChannelSpec();
        	ch_music_player.id = "music_player";
        	ch_music_player.name = context.getString(R.string.q7);
        	ch_music_player.importance = NotificationManager.IMPORTANCE_DEFAULT;
        	ch_music_player.lightsEnabled = false;
        	ch_music_player.vibrationEnabled = false;
        	ch_music_player.muted = true;
        	ch_music_player.showBadge = false;

        	// setupChannels deletes existing channels whose ids are not in this array. A builder
        	// that names a channel missing from this array would therefore post to a channel that
        	// does not exist.
        	NotificationChannels.setupChannels(context, new NotificationChannels.ChannelSpec[] {
        			ch_operation,
        			ch_service,
        			ch_alarm,
        			ch_music_player,
        	});
        } catch (Resources.NotFoundException e) {
        	// A missing string resource aborts the whole setup, so no channel from this array is
        	// registered. The error is sent as a report instead of being thrown.
        	ReportBuilder lReportBuilder = Reporter.create();
        	lReportBuilder.begin();
        	lReportBuilder.setName("Notification Init Error");
        	lReportBuilder.setThrowable(e);
        	lReportBuilder.send();
        }
    }

    /**
     * progress is measured against a maximum of 100. For example, 45 draws the bar 45% full, and
     * the bar is never indeterminate.
     */
    public Notification buildProgressNotification(final CharSequence message, int progress) {
        Intent intent = new Intent();
        intent.setClass(context, FileProgressESFileActivity.class);
        // NEW_TASK is needed because the activity is started from outside any existing task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// Request code 100 with FLAG_UPDATE_CURRENT makes repeated progress updates reuse one
    	// PendingIntent instead of creating new ones.
    	PendingIntent contentIntent = PendingIntent.getActivity(context, 100,
                intent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));

        final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, "operation");

        final int ICON_RES_ID = R.drawable.jt;

        mNotificationBuilder.setContentTitle(context.getString(R.string.am));
        // Ongoing, so the user cannot swipe it away while the operation runs.
        mNotificationBuilder.setOngoing(true);
        mNotificationBuilder.setContentText(message);
        mNotificationBuilder.setSmallIcon(ICON_RES_ID);
        mNotificationBuilder.setContentIntent(contentIntent);
        mNotificationBuilder.setProgress(100, progress, false);
        mNotificationBuilder.setTicker("");

        return mNotificationBuilder.build();
    }

    public Notification buildServiceNotification(final String message) {
        Intent intent = FileIntents.createLauncherIntent(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, immutable(0));

        // Uses the low-importance, silent "service" channel.
        final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, "service");

        final int ICON_RES_ID = R.drawable.pk;

        mNotificationBuilder.setSmallIcon(ICON_RES_ID);
        mNotificationBuilder.setTicker(context.getString(R.string.qk));
        mNotificationBuilder.setContentTitle(context.getString(R.string.qk));
        mNotificationBuilder.setContentText(message);
        mNotificationBuilder.setContentIntent(contentIntent);
        // The timestamp shown is the moment this notification was built.
        mNotificationBuilder.setWhen(System.currentTimeMillis());
        mNotificationBuilder.setOngoing(true);

        return mNotificationBuilder.build();
    }

    /**
     * status picks the message: true shows the rh string and false shows the ky string. Tapping
     * opens the launcher intent.
     */
    public Notification buildResultNotification(final Intent resultIntent, boolean status) {
        Intent launchIntent = FileIntents.createLauncherIntent(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, immutable(PendingIntent.FLAG_UPDATE_CURRENT));

        // Posted to "service", not to "operation" where the progress notification lives.
        final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, "service");

        final int ICON_RES_ID = R.drawable.pn;

        mNotificationBuilder.setContentTitle(context.getString(R.string.am));
        if(status)
            mNotificationBuilder.setContentText(context.getString(R.string.rh));
        else
            mNotificationBuilder.setContentText(context.getString(R.string.ky));

        mNotificationBuilder.setSmallIcon(ICON_RES_ID);
        mNotificationBuilder.setContentIntent(contentIntent);
        mNotificationBuilder.setTicker("");

        return mNotificationBuilder.build();        
    }

    /**
     * It has no content intent and is not ongoing, so tapping does nothing and the user can
     * dismiss it.
     */
    public Notification buildOperationNotification() {
        final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, "operation");

        final int ICON_RES_ID = R.drawable.po;

        mNotificationBuilder.setSmallIcon(ICON_RES_ID);
        mNotificationBuilder.setContentTitle(context.getString(R.string.sj));
        mNotificationBuilder.setOngoing(false);

        return mNotificationBuilder.build();
    }
    
    /**
     * type is the id that was passed to showNotification. A NullPointerException here is sent as a
     * report instead of propagating to the caller.
     */
    public void cancel2(int type)
    {
        try {
            NotificationManager lNm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            lNm.cancel(type);
        } catch (NullPointerException ne) {
            ReportBuilder reportBuilder = Reporter.create();
            reportBuilder.begin();
            reportBuilder.setName("Noti cancel");
            reportBuilder.setThrowable(ne);
            reportBuilder.send();
        }
    }

    /**
     * Tapping opens the analysis screen for vol. Auto-cancel removes the notification once it is
     * tapped.
     */
    public Notification buildAlarmNotification(StorageVolume2 vol, final CharSequence message) {
        Intent intent = FileIntents.createAnalysisIntent(context, vol);
        
        // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent before making this one.
        // An older alert's tap target therefore stops working, and the new one carries the current
        // volume.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, immutable(PendingIntent.FLAG_CANCEL_CURRENT));

        final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(context, "alarm");

        final int ICON_RES_ID = R.drawable.pt;

        mNotificationBuilder.setContentTitle(context.getString(R.string.ql));
        mNotificationBuilder.setOngoing(false);
        mNotificationBuilder.setAutoCancel(true);
        mNotificationBuilder.setContentText(message);
        mNotificationBuilder.setSmallIcon(ICON_RES_ID);
        mNotificationBuilder.setContentIntent(contentIntent);
        mNotificationBuilder.setTicker(message);
        // 2 is NotificationCompat.PRIORITY_MAX. Priority only applies below API 26; on newer
        // platforms the "alarm" channel's importance governs.
        mNotificationBuilder.setPriority(2);

        return mNotificationBuilder.build();
    }
}
