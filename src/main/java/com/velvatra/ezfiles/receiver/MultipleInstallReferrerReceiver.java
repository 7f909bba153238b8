/*
 * Forwards every received broadcast, with its context and intent, to the AnalyticsTracker
 * singleton's onInstallReferrer and does nothing else.
 */
package com.velvatra.ezfiles.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvatra.ezfiles.AnalyticsTracker;

public class MultipleInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AnalyticsTracker.getInstance().onInstallReferrer(context, intent);
    }
}
