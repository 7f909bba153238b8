// Stand-in for the app-measurement install referrer receiver (com.google.android.gms.measurement):
// not served by any registry. Takes the Play Store's INSTALL_REFERRER broadcast and hands the
// referrer to the (stand-in) Firebase Analytics, which drops it while collection is disabled.
package com.google.android.gms.measurement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AppMeasurementInstallReferrerReceiver extends BroadcastReceiver {
    static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("referrer", referrer);
        FirebaseAnalytics.getInstance(context).logEvent("install_referrer", params);
    }
}
