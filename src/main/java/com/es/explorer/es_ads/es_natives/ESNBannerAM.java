/*
 * Requests a native ad with the AdMob id stored in preferences and, once it arrives, swaps it into
 * the caller's container. The static fields hold the latest ad and its view, and each load
 * destroys the ad it replaces. The view comes from ESNativeAM.buildAdView without a body line.
 */
package com.es.explorer.es_ads.es_natives;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.PreferUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * AdMob counterpart of ESNBannerFan: loads one small native ad (headline and call to action) and
 * shows it inside the RelativeLayout the caller passes in. Each new load replaces the previous ad.
 */
public class ESNBannerAM {
    public static UnifiedNativeAd nativeAd;
    public static UnifiedNativeAdView adView;

    public static void loadNativeAdmob(final Activity activity, final RelativeLayout relativeLayout) {
        String idNative = PreferUtils.getIdNativeAdmob(activity);
        // No id configured means no request at all, so the container is left as it was.
        if (idNative.equals("")) {
            Log.e(EsLoad.MY_TAG, "id admob native banner null");
            return;
        }
        AdLoader adLoader = new AdLoader.Builder(activity, idNative)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // A result arriving after the activity started finishing, or with no
                        // container, is destroyed at once and never stored.
                        if (activity.isFinishing() || relativeLayout == null) {
                            ad.destroy();
                            return;
                        }
                        // The earlier ad is destroyed before the static field is overwritten, so
                        // only the newest ad stays held here.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = ad;
                        adView = ESNativeAM.buildAdView(activity, ad, false);
                        // Clearing first keeps the container to a single ad view when loads
                        // repeat.
                        relativeLayout.removeAllViews();
                        relativeLayout.addView(adView);
                        relativeLayout.setVisibility(View.VISIBLE);
                        Log.d(EsLoad.MY_TAG, "NativeBanner_AM_onAdLoaded");
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e(EsLoad.MY_TAG, "NativeBanner_AM_onAdFailedToLoad " + loadAdError.getMessage());
                    }
                })
                .build();
        // The request runs asynchronously, so this method returns before either listener fires.
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
