/*
 * Fakes the main storage's block counts with ShadowStatFs and runs the storage check three ways:
 * BootReceiver on a boot intent, StorageCheckReceiver.checkStorage called directly, and register.
 * A nearly full volume posts one notification on the "alarm" channel with a content intent. A
 * half-free volume removes it. Calling register leaves an alarm scheduled where there was none
 * before.
 */
package com.velvatra.ezfiles.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.velvatra.ezfiles.filesystem.StorageVolume2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;


/** At boot, a nearly full main storage posts the storage alert; freed space clears it. */
@RunWith(RobolectricTestRunner.class)
public class StorageCheckReceiverTest {

    @Test
    public void fullStoragePostsTheAlertAndFreeSpaceClearsIt() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String root = StorageVolume2.mainStorage.getPath();

        // 99 of 100 blocks used; the default threshold is 97 %.
        ShadowStatFs.registerStats(root, 100, 1, 1);
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(nm).size());
        Notification alert = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("alarm", alert.getChannelId());
        assertNotNull(alert.contentIntent);

        // Half free: the alert goes away.
        ShadowStatFs.registerStats(root, 100, 50, 50);
        // A direct check on the same volume reads the new stats; 50 of 100 used is below 97 %, so
        // the alert is cancelled.
        StorageCheckReceiver.checkStorage(context, StorageVolume2.mainStorage);
        assertEquals(0, shadowOf(nm).size());

        // The periodic check is scheduled with the alarm manager.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Nothing is scheduled yet, so the alarm found next can only be the one register adds.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        StorageCheckReceiver.register(context);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
