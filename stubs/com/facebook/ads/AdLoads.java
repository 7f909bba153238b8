// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, 6.x API): not served by any registry.
// Shared by the stand-in ad classes: every load ends, on the main thread after the call returns,
// with AdError.NO_FILL, since no ad server is contacted.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

final class AdLoads {
    private AdLoads() {
    }

    static void failLater(final Ad ad, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(ad, AdError.NO_FILL);
                }
            }
        });
    }
}
