/*
 * Loads and shows one AdMob app-open ad at a time, caching it in appOpenAd until it is dismissed
 * or fails to show. loadOpenAds requests a portrait ad with the app-wide context. If that request
 * fails, it passes the same param to one of the interstitial loaders on EsLoad.intertialAds,
 * picked by PreferUtils. showOpenAds displays the cached ad and clears it afterwards. Loads, shows
 * and dismissals are logged through Tracking, and loads and dismissals reach the iIntertial
 * listener tagged "openads".
 */
package com.es.explorer.es_ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.es.explorer.itf.iIntertial;
import com.es.explorer.setup.EsLoad;
import com.es.explorer.tracking.Tracking;
import com.es.explorer.utils.PreferUtils;
import com.velvatra.ezfiles.FileESFileApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class OpenAds {

    private Context mContext;

    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    /**
     * Static, so the flag is shared by every OpenAds instance: while any instance's ad is on
     * screen, none of them will show another.
     */
    private static boolean isShowingAd = false;
    private iIntertial iListener;

    public OpenAds(iIntertial iListener) {
        this.iListener = iListener;
    }

    public void loadOpenAds(Activity activity, String param){
        // A cached, unshown ad makes this call a no-op, and the listener gets no callback for it.
        if (isAdAvailable()) {
            Log.d(EsLoad.MY_TAG, "isAdAvailable");
            return;
        }
        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        Log.d(EsLoad.MY_TAG, "onAppOpenAdLoaded");
                        Tracking.logEventAds(activity,"open_ads","onAppOpenAdLoaded","openads","open_ads");
                        appOpenAd = ad;
                        iListener.onAdLoaded(param,"openads");
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(EsLoad.MY_TAG, "onAppOpenAdFailedToLoad");
                        Tracking.logEventAds(activity,"open_ads","onAppOpenAdFailedToLoad","openads","open_ads");
                        // Fall back to an interstitial from the configured network
                        if (PreferUtils.isOpenIron(activity)) {
                            // The listener gets no "openads" failure here; it next hears from the
                            // chosen interstitial loader under that network's tag, with the same
                            // param. The IronSource switch takes priority over the ad type, and
                            // any type other than "admob" falls through to the Facebook loader.
                            EsLoad.intertialAds.loadFullIron(activity, param, PreferUtils.getIdIron(activity));
                        } else if (PreferUtils.getTypeAds(activity).equals("admob")) {
                            EsLoad.intertialAds.loadFullAdmob(activity, param, PreferUtils.getIdFullAdmob(activity));
                        } else {
                            EsLoad.intertialAds.loadFullFan(activity, param, PreferUtils.getIdFullFAN(activity));
                        }
                    }
                };
        AdRequest request = getAdRequest();
        // The request uses the application context from FileESFileApp rather than the activity
        // passed in.
        AppOpenAd.load(
                FileESFileApp.getAppContext(), PreferUtils.getIdOpenAppAdmob(activity), request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    public void showOpenAds(Activity activity, String param){
        // When no ad is cached or one is already showing, the call only logs and the listener gets
        // no callback, so a caller waiting on onAdDismiss hears nothing.
        if (!isShowingAd && isAdAvailable()) {
            Log.d(EsLoad.MY_TAG, "Will show ad.");
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            Tracking.logEventAds(activity,"open_ads","onAdDismissedFullScreenContent","openads", "open_ads");
                            // Clearing the cache on dismissal is what lets the next loadOpenAds
                            // request a new ad instead of returning early.
                            appOpenAd = null;
                            isShowingAd = false;
                            iListener.onAdDismiss(param,"openads");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // On a show failure, the unusable ad is cleared so a fresh one can be
                            // loaded, and the listener is told the ad is done.
                            Tracking.logEventAds(activity,"open_ads","onAdFailedToShowFullScreenContent","openads", "open_ads");
                            appOpenAd = null;
                            iListener.onAdDismiss(param,"openads");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            Tracking.logEventAds(activity,"open_ads","onAdShowedFullScreenContent","openads",  "open_ads");
                            // The flag is raised only once the ad is on screen and is lowered in
                            // onAdDismissedFullScreenContent.
                            isShowingAd = true;
                        }
                    };

            appOpenAd.show(activity, fullScreenContentCallback);

        } else {
            Log.d(EsLoad.MY_TAG, "Can not show ad.");
        }
    }
}
