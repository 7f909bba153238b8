/*
 * Decides how to start a service from the process's current importance, and reads a media
 * description with a fallback when reading fails. startServiceCompat uses getProcessImportance;
 * getDescriptionSafely stands alone and reports whatever it had to recover from.
 */
package com.zendanex.flaform.mp3player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.util.List;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public class PlaybackUtils {
	/**
	 * From API 16 this reads the process's own memory state; before that it scans the running
	 * processes for its own pid and returns -1 when none matches.
	 */
	private static int getProcessImportance(Context context) {
		if (Build.VERSION.SDK_INT >= 16) {
			ActivityManager.RunningAppProcessInfo activityManager = new ActivityManager.RunningAppProcessInfo();
			ActivityManager.getMyMemoryState(activityManager);
			return activityManager.importance;
		}
		else {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo appProcess : processes) {
				if (appProcess.pid == Process.myPid()) {
					return appProcess.importance;
				}
			}
			return -1;
		}
	}

	public static void startServiceCompat(Context context, Intent serviceIntent) {
		if (Build.VERSION.SDK_INT >= 26) {
			int importance = getProcessImportance(context);
			// Lower importance values mean more important, so a visible or foreground process
			// starts the service directly; otherwise the intent gets START_FOREGROUND and is
			// started as a foreground service.
			if (importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				context.startService(serviceIntent);
			} else {
				serviceIntent.putExtra("START_FOREGROUND", true);
				androidx.core.content.ContextCompat.startForegroundService(context, serviceIntent);
			}
		} else {
			context.startService(serviceIntent);
		}
	}

	/**
	 * On a RuntimeException this builds a description holding only a title, taken from the display
	 * title or, when that is empty, the plain title, and reports the exception.
	 */
	public static MediaDescriptionCompat getDescriptionSafely(MediaMetadataCompat metadata) {
		try {
			return metadata.getDescription();
		} catch (RuntimeException runExp) {
			MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();

			try {
				CharSequence title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
				if (TextUtils.isEmpty(title)) {
					title = metadata.getText(MediaMetadataCompat.METADATA_KEY_TITLE);
				}

				builder.setTitle(title);

				ReportBuilder report = Reporter.create();
				report.begin();
				report.setName("METADATA COULD NOT READ BITMAP 1");
				report.setThrowable(runExp);
				report.send();
			} catch (RuntimeException exp) {
				// If reading the title also throws, a placeholder title is used and the second
				// exception is reported instead.
				builder.setTitle("----");

				ReportBuilder report = Reporter.create();
				report.begin();
				report.setName("METADATA COULD NOT READ BITMAP 2");
				report.setThrowable(exp);
				report.send();
			}
			return builder.build();
		}
	}
}
