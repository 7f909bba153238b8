package com.es.explorer.es_ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.es.explorer.itf.iBanner;
import com.es.explorer.setup.EsLoad;
import com.es.explorer.tracking.Tracking;
import com.es.explorer.utils.PreferUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Adds a banner for the network named by PreferUtils.getTypeAds. Only "admob" and "fb" are
 * handled; any other value adds nothing.
 */
public class BannerAds {

    private iBanner iBanner;


    public BannerAds(iBanner iBanner) {
        this.iBanner = iBanner;
    }

    public BannerAds() {
    }

    /**
     * Every call creates a new banner view and appends it to viewContain, so calling twice with
     * the same container shows two banners.
     */
    public static void showBanner(final Activity activity, final LinearLayout viewContain) {
        // The ad type is read from preferences again for the "fb" test if it is not "admob".
        if (PreferUtils.getTypeAds(activity).equals("admob")) {
            AdView mAdView = new AdView(activity);
            // AdSize.BANNER is the standard 320x50 dp AdMob banner.
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(PreferUtils.getIdBannerAdmob(activity));
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            viewContain.addView(mAdView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Tracking.logEventAds(activity,  "ads_banner", "onAdClosed", "admob", "ads_banner");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    Log.e(EsLoad.MY_TAG, "Banner: onAdFailedToLoad");
                    Tracking.logEventAds(activity, "ads_banner",  "onAdFailedToLoad", "admob", "ads_banner");
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Tracking.logEventAds(activity, "ads_banner",  "onAdOpened", "admob", "ads_banner");
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.e(EsLoad.MY_TAG, "Banner: onAdLoaded");
                    Tracking.logEventAds(activity, "ads_banner",  "onAdLoaded", "admob", "ads_banner");
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    Tracking.logEventAds(activity, "ads_banner",   "onAdClicked", "admob", "ads_banner");
                }

                @Override
                public void onAdImpression() {
                    // Code to be executed when an impression is recorded
                    // for an ad.
                    Tracking.logEventAds(activity,"ads_banner",   "onAdImpression", "admob", "ads_banner");
                }
            });
        } else if (PreferUtils.getTypeAds(activity).equals("fb")) {
            // The FAN banner is 50 dp high, matching the height of the AdMob BANNER size above.
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(activity, PreferUtils.getIdBannerFAN(activity), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            viewContain.addView(adView);


            // FAN errors are tracked as "onAdFailedToLoad" and loads as "onAdOpened", so both
            // networks share AdMob's event names.
            NativeAdListener adListener = new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e(EsLoad.MY_TAG, "Banner: onError " + adError.getErrorMessage());
                    Tracking.logEventAds(activity, "ads_banner", "onAdFailedToLoad", "fb", "ads_banner");
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ad loaded callback
                    Tracking.logEventAds(activity, "ads_banner", "onAdOpened", "fb", "ads_banner");
                    Log.e(EsLoad.MY_TAG, "Banner: onAdLoaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Tracking.logEventAds(activity,"ads_banner",  "onAdClicked", "fb", "ads_banner");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Tracking.logEventAds(activity,"ads_banner",   "onAdImpression", "fb", "ads_banner");
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Ad media downloaded callback
                    Tracking.logEventAds(activity, "ads_banner", "onMediaDownloaded", "fb", "ads_banner");
                }
            };
            // Request an ad
            adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
        }
    }

    /**
     * This mirrors the Activity overload, with every context taken from view.getContext(). Keep
     * event names and sizes in step between the two.
     */
    public static void showBanner(final View view, final LinearLayout viewContain) {
        if (PreferUtils.getTypeAds(view.getContext()).equals("admob")) {
            AdView mAdView = new AdView(view.getContext());
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(PreferUtils.getIdBannerAdmob(view.getContext()));
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            viewContain.addView(mAdView);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Tracking.logEventAds(view.getContext(),"ads_banner", "onAdClosed", "admob", "ads_banner");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    Tracking.logEventAds(view.getContext(), "ads_banner",  "onAdFailedToLoad", "admob", "ads_banner");
                    // Unlike the Activity overload, the AdMob failure message is included in this
                    // log line.
                    Log.e(EsLoad.MY_TAG, "Banner: onAdFailedToLoad " + adError.getMessage());
                }

                @Override
                public void onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Tracking.logEventAds(view.getContext(), "ads_banner",  "onAdOpened", "admob", "ads_banner");

                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Tracking.logEventAds(view.getContext(), "ads_banner",  "onAdLoaded", "admob", "ads_banner");
                    Log.e(EsLoad.MY_TAG, "Banner: onAdLoaded");
                }

                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    Tracking.logEventAds(view.getContext(), "ads_banner",  "onAdClicked", "admob", "ads_banner");
                }

                @Override
                public void onAdImpression() {
                    // Code to be executed when an impression is recorded
                    // for an ad.
                    Tracking.logEventAds(view.getContext(), "ads_banner", "onAdImpression", "admob", "ads_banner");
                }
            });
        } else if (PreferUtils.getTypeAds(view.getContext()).equals("fb")) {
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(view.getContext(), PreferUtils.getIdBannerFAN(view.getContext()), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            viewContain.addView(adView);
            NativeAdListener adListener = new NativeAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Tracking.logEventAds(view.getContext(), "ads_banner", "onAdFailedToLoad", "fb", "ads_banner");
                    Log.e(EsLoad.MY_TAG, "Banner: onError " + adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Ad loaded callback
                    Tracking.logEventAds(view.getContext(), "ads_banner",  "onAdOpened", "fb", "ads_banner");
                    Log.e(EsLoad.MY_TAG, "Banner: onAdLoaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                    Tracking.logEventAds(view.getContext(), "ads_banner",  "onAdClicked", "fb", "ads_banner");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Tracking.logEventAds(view.getContext(), "ads_banner",  "onAdImpression", "fb", "ads_banner");
                }

                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Ad media downloaded callback
                    Tracking.logEventAds(view.getContext(), "ads_banner", "onMediaDownloaded", "fb", "ads_banner");
                }
            };

// Request an ad
            adView.loadAd(adView.buildLoadAdConfig().withAdListener(adListener).build());
        }
    }


}
