/*
 * Two AdMob native-ad paths share one id lookup and one view builder. initAdMob places each
 * arriving ad straight into a given container, while initAdMobExitApp only builds and stores the
 * view for later use. Each path keeps its own static ad field and destroys its previous ad when a
 * new one arrives, so the two never free each other's ads. buildAdView is also used by
 * ESNBannerAM.
 */
package com.es.explorer.es_ads.es_natives;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.PreferUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Loads AdMob native ads. initAdMob fills the container the caller passes in once the ad loads;
 * initAdMobExitApp keeps the built view in adViewExitApp, which the exit dialog (BackDialog) moves
 * into its own container. The ad id comes from preferences; an empty id skips the request.
 */
public class ESNativeAM {
    /**
     * Built on load but not attached anywhere here; whoever shows it must add it to a parent.
     */
    public static UnifiedNativeAdView adViewExitApp;
    /**
     * Latest ad shown by initAdMob; it is replaced and destroyed on the next successful load.
     */
    public static UnifiedNativeAd nativeAd;
    public static UnifiedNativeAd nativeAdExitApp;

    public static void initAdMob(final Activity activity, final RelativeLayout parentNativeView) {
        String idNative = getIdNative(activity);
        if (idNative.equals("")) {
            Log.e(EsLoad.MY_TAG, "id admob native null");
            return;
        }
        AdLoader adLoader = new AdLoader.Builder(activity, idNative)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // An ad that arrives after the activity is gone is dropped.
                        if (activity.isFinishing() || parentNativeView == null) {
                            ad.destroy();
                            return;
                        }
                        // Destroying the old ad before overwriting the field releases it, since
                        // nothing else here keeps a reference to it.
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                        nativeAd = ad;
                        UnifiedNativeAdView adView = buildAdView(activity, ad, true);
                        // Old views are removed so repeated loads do not stack ads in the
                        // container.
                        parentNativeView.removeAllViews();
                        parentNativeView.addView(adView);
                        parentNativeView.setVisibility(View.VISIBLE);
                        Log.d(EsLoad.MY_TAG, "Native_AM_onAdLoaded");
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e(EsLoad.MY_TAG, "Native_AM_onAdFailedToLoad " + loadAdError.getMessage());
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public static void initAdMobExitApp(final Activity activity) {
        String idNative = getIdNative(activity);
        if (idNative.equals("")) {
            Log.e(EsLoad.MY_TAG, "id admob native null");
            return;
        }
        AdLoader adLoader = new AdLoader.Builder(activity, idNative)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // Each new exit ad replaces the previous one, which is destroyed first,
                        // and the stored view then points at the newest ad.
                        if (nativeAdExitApp != null) {
                            nativeAdExitApp.destroy();
                        }
                        nativeAdExitApp = ad;
                        adViewExitApp = buildAdView(activity, ad, true);
                        Log.d(EsLoad.MY_TAG, "Native_AM_ExitApp_onAdLoaded");
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.e(EsLoad.MY_TAG, "Native_AM_ExitApp_onAdFailedToLoad " + loadAdError.getMessage());
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Builds the ad's view in code: headline, optionally the body, and the call-to-action button,
     * each registered with the UnifiedNativeAdView.
     */
    static UnifiedNativeAdView buildAdView(Context context, UnifiedNativeAd ad, boolean withBody) {
        // Every view is a plain widget created in code, so no layout resource is needed.
        UnifiedNativeAdView adView = new UnifiedNativeAdView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        TextView headline = new TextView(context);
        headline.setText(ad.getHeadline());
        content.addView(headline);
        adView.setHeadlineView(headline);

        // withBody is true for both load paths here and false for the banner, which shows only
        // headline and button.
        if (withBody) {
            TextView body = new TextView(context);
            body.setText(ad.getBody());
            content.addView(body);
            adView.setBodyView(body);
        }

        Button callToAction = new Button(context);
        callToAction.setText(ad.getCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout keeps its height when
        // an ad has no call to action.
        callToAction.setVisibility(ad.getCallToAction() == null ? View.INVISIBLE : View.VISIBLE);
        content.addView(callToAction);
        adView.setCallToActionView(callToAction);

        adView.addView(content);
        // setNativeAd comes after the asset views are registered and the content is added, so the
        // SDK can bind clicks and impressions to those views.
        adView.setNativeAd(ad);
        return adView;
    }

    /**
     * Both load paths get their ad unit id through this one lookup.
     */
    private static String getIdNative(Activity activity) {
        return PreferUtils.getIdNativeAdmob(activity);
    }
}
