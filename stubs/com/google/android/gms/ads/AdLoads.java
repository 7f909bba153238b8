// Stand-in for the AdMob SDK (com.google.android.gms.ads, 19.x API): not served by any registry.
// Shared by the stand-in ad classes: delivers a load's outcome on the main thread after the call
// returns, as the real SDK does (callers may set their listener right after loadAd).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoads {
    private AdLoads() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
