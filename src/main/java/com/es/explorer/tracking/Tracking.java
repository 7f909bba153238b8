/*
 * Sends one Firebase Analytics event with a single string parameter of the form unitId@format. Any
 * exception is printed and swallowed, so a tracking failure never reaches the caller.
 */
package com.es.explorer.tracking;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Tracking {

    public static void logEventAds(Context context, String event, String paramName, String format, String unitId) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(paramName, unitId + "@" + format);
            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
