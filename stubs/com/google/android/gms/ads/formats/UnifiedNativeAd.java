// Stand-in for the AdMob SDK (com.google.android.gms.ads.formats, 19.x API): not served by any registry.
// A loaded native ad's assets. The stand-in AdLoader never loads one.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();
}
