/*
 * On each broadcast it receives, this calls StorageCheckReceiver.check with the context and
 * ignores the intent.
 */
package com.velvatra.ezfiles.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        StorageCheckReceiver.check(context);
    }
}
