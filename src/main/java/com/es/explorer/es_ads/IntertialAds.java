/*
 * Loads interstitial ads from AdMob, the Facebook ads library and IronSource, and reports each
 * outcome to the iIntertial listener given at construction. Every callback carries the caller's
 * param string and a network tag: "admob", "fb" or "iron". The loadFull methods only load and log
 * most events to Tracking.logEventAds; an AdMob or Facebook load failure can chain into
 * loadFullIron through the shared EsLoad.intertialAds instance when PreferUtils.isOpenAds allows
 * it. The LAS methods load and show in one step and send nothing to Tracking. Every method catches
 * its own exceptions, so a failure while setting up a request prints a stack trace and produces no
 * listener callback.
 */
package com.es.explorer.es_ads;

import android.app.Activity;
import android.util.Log;

import com.es.explorer.itf.iIntertial;
import com.es.explorer.setup.EsLoad;
import com.es.explorer.tracking.Tracking;
import com.es.explorer.utils.PreferUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IntertialAds {
    /**
     * Set once in the constructor and shared by the callbacks of every method. Each callback hands
     * back the param its load was started with, so the caller can tell concurrent requests apart.
     */
    private iIntertial iListener;

    public IntertialAds(iIntertial iListener) {
        this.iListener = iListener;
    }


    /**
     * Cached AdMob interstitial. It is public and this class never resets it, so a caller must set
     * it back to null before loadFullAdmob will build a new one.
     */
    public InterstitialAd objectLoadAdmob;
    public void loadFullAdmob(Activity activity, String param, String idAds) {
        try {
            Log.d(EsLoad.MY_TAG, "LoadFullAdmob: " + param);

            // Only a call made while the field is null creates and loads an ad. Any other call
            // just logs, and no listener callback follows.
            if (objectLoadAdmob == null) {
                objectLoadAdmob = new InterstitialAd(activity);
                objectLoadAdmob.setAdUnitId(idAds);
                AdRequest adRequest = new AdRequest.Builder().build();
                objectLoadAdmob.loadAd(adRequest);
                objectLoadAdmob.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        Tracking.logEventAds(activity, "intertial_ads", "onAdOpened", "admob", "intertial_ads");
                    }

                    @Override
                    public void onAdClosed() {
                        iListener.onAdDismiss(param, "admob");
                        Tracking.logEventAds(activity, "intertial_ads", "onAdClosed", "admob", "intertial_ads");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(EsLoad.MY_TAG, "onAdFailedToLoad: Admob " + loadAdError.getMessage());
                        Tracking.logEventAds(activity, "intertial_ads", "onAdFailedToLoad", "admob", "intertial_ads");
                        // Fall back to IronSource when enabled
                        if (PreferUtils.isOpenAds(activity)) {
                            // When this fallback is taken, onAdFailed is not sent for "admob". The
                            // caller next hears from the IronSource callbacks, tagged "iron", with
                            // the same param.
                            EsLoad.intertialAds.loadFullIron(activity, param, PreferUtils.getIdIron(activity));
                        } else {
                            // Without the fallback, the failure ends here and the caller is told
                            // exactly once.
                            iListener.onAdFailed(param, "admob");
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {

                    }

                    @Override
                    public void onAdClicked() {
                        Tracking.logEventAds(activity, "intertial_ads", "onAdClicked", "admob", "intertial_ads");

                    }

                    @Override
                    public void onAdLoaded() {
                        Log.d(EsLoad.MY_TAG, "onAdLoaded: " + param);
                        Tracking.logEventAds(activity, "intertial_ads", "onAdLoaded", "admob", "intertial_ads");
                        // The ad is only reported ready and is not shown here. Showing it is left
                        // to whoever holds objectLoadAdmob.
                        iListener.onAdLoaded(param, "admob");

                    }

                    @Override
                    public void onAdImpression() {
                        Tracking.logEventAds(activity, "intertial_ads", "onAdImpression", "admob", "intertial_ads");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Cached Facebook interstitial under the same create-once rule as objectLoadAdmob: loadFullFan
     * does nothing while this is non-null.
     */
    public com.facebook.ads.InterstitialAd objectLoadFb;

    public void loadFullFan(Activity activity, String param, String idAds) {
        try {
            Log.d(EsLoad.MY_TAG, "loadFullFAN: " + param);
            if (objectLoadFb == null) {
                // The listener is attached through a load config built from this same instance, so
                // its events belong to this ad.
                objectLoadFb = new com.facebook.ads.InterstitialAd(activity, idAds);
                objectLoadFb.loadAd(
                        objectLoadFb.buildLoadAdConfig()
                                .withAdListener(new InterstitialAdListener() {
                                    @Override
                                    public void onInterstitialDisplayed(Ad ad) {
                                        Tracking.logEventAds(activity, "intertial_ads", "onAdOpened", "fb", "intertial_ads");
                                    }

                                    @Override
                                    public void onInterstitialDismissed(Ad ad) {
                                        iListener.onAdDismiss(param, "fb");
                                        Tracking.logEventAds(activity, "intertial_ads", "onAdClosed", "fb", "intertial_ads");
                                    }

                                    @Override
                                    public void onError(Ad ad, AdError adError) {
                                        Log.d(EsLoad.MY_TAG, "onError FAN: " + adError.getErrorMessage());
                                        Tracking.logEventAds(activity, "intertial_ads", "onAdFailedToLoad", "fb", "intertial_ads");
                                        // Unlike the AdMob path, onAdFailed for "fb" is sent even
                                        // when the IronSource fallback starts. For one param, the
                                        // listener can therefore get a "fb" failure and later an
                                        // onAdLoaded or onAdFailed tagged "iron".
                                        if (PreferUtils.isOpenAds(activity)) {
                                            EsLoad.intertialAds.loadFullIron(activity, param, PreferUtils.getIdIron(activity));
                                        }
                                        iListener.onAdFailed(param, "fb");
                                    }

                                    @Override
                                    public void onAdLoaded(Ad ad) {
                                        iListener.onAdLoaded(param, "fb");
                                        Tracking.logEventAds(activity, "intertial_ads", "onAdLoaded", "fb", "intertial_ads");
                                        Log.d(EsLoad.MY_TAG, "onAdLoaded FAN");
                                    }

                                    @Override
                                    public void onAdClicked(Ad ad) {
                                        Tracking.logEventAds(activity, "intertial_ads", "onAdClicked", "fb", "intertial_ads");
                                    }

                                    @Override
                                    public void onLoggingImpression(Ad ad) {
                                        Tracking.logEventAds(activity, "intertial_ads", "onAdImpression", "fb", "intertial_ads");

                                    }
                                })
                                .build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls IronSource.init and requests an interstitial on every call, keeping no instance of its
     * own, so repeated calls each start a new load. It is also the fallback target of
     * loadFullAdmob and loadFullFan, reached through EsLoad.intertialAds.
     */
    public void loadFullIron(Activity activity, String param, String idIronAd) {
        try {
            Log.d(EsLoad.MY_TAG, "LoadFullIron: " + param);
            IronSource.init(activity, idIronAd, IronSource.AD_UNIT.INTERSTITIAL);
            IronSource.loadInterstitial();

            // setInterstitialListener installs this listener in place of any set by an earlier
            // loadFullIron or LASFullIron call. From then on, IronSource events are reported with
            // this call's param.
            IronSource.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                    Log.d(EsLoad.MY_TAG, "onInterstitialAdReady iron");
                    Tracking.logEventAds(activity, "intertial_ads", "onAdLoaded", "iron", "intertial_ads");
                    iListener.onAdLoaded(param, "iron");
                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                    iListener.onAdFailed(param, "iron");
                    Tracking.logEventAds(activity, "intertial_ads", "onAdFailedToLoad", "iron", "intertial_ads");
                    Log.d(EsLoad.MY_TAG, "onInterstitialAdLoadFailed iron: " + ironSourceError.getErrorMessage());
                }

                @Override
                public void onInterstitialAdOpened() {
                    Tracking.logEventAds(activity, "intertial_ads", "onAdOpened", "iron", "intertial_ads");

                }

                @Override
                public void onInterstitialAdClosed() {
                    Tracking.logEventAds(activity, "intertial_ads", "onAdClosed", "iron", "intertial_ads");
                    iListener.onAdDismiss(param, "iron");
                }

                @Override
                public void onInterstitialAdShowSucceeded() {
                    Tracking.logEventAds(activity, "intertial_ads", "onAdOpened", "iron", "intertial_ads");
                    Log.d(EsLoad.MY_TAG, "onInterstitialAdShowSucceeded");
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                    Tracking.logEventAds(activity, "intertial_ads", "onAdShowFailed", "iron", "intertial_ads");
                    // A show failure is reported as a dismissal, so the caller carries on as if
                    // the ad had been closed.
                    iListener.onAdDismiss(param, "iron");
                }

                @Override
                public void onInterstitialAdClicked() {
                    Tracking.logEventAds(activity, "intertial_ads", "onAdImpression", "iron", "intertial_ads");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The LAS methods load an interstitial and show it as soon as it is ready.

    public void LASFullIron(Activity activity, String param, String idIronAd) {
        try {
            Log.d(EsLoad.MY_TAG, "LASFullIron: " + idIronAd);
            // Uses the same init-and-load sequence as loadFullIron, but its listener shows the ad
            // when ready and sends nothing to Tracking. Because it also calls
            // setInterstitialListener, it displaces any listener loadFullIron installed.
            IronSource.init(activity, idIronAd, IronSource.AD_UNIT.INTERSTITIAL);
            IronSource.loadInterstitial();

            IronSource.setInterstitialListener(new InterstitialListener() {
                @Override
                public void onInterstitialAdReady() {
                    Log.d(EsLoad.MY_TAG, "onInterstitialAdReady iron");

                    // onAdLoaded is sent before showInterstitial, so the caller learns of
                    // readiness just before the ad takes the screen.
                    iListener.onAdLoaded(param, "iron");
                    IronSource.showInterstitial();

                }

                @Override
                public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                    iListener.onAdFailed(param, "iron");
                    Log.d(EsLoad.MY_TAG, "onInterstitialAdLoadFailed iron: " + ironSourceError.getErrorMessage());
                }

                @Override
                public void onInterstitialAdOpened() {
                }

                @Override
                public void onInterstitialAdClosed() {
                    iListener.onAdDismiss(param, "iron");
                }

                @Override
                public void onInterstitialAdShowSucceeded() {

                    Log.d(EsLoad.MY_TAG, "onInterstitialAdShowSucceeded");
                }

                @Override
                public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                    // As in loadFullIron, a show failure is turned into a dismissal so the
                    // caller's flow continues.
                    iListener.onAdDismiss(param, "iron");
                }

                @Override
                public void onInterstitialAdClicked() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new local Facebook interstitial on every call, independent of objectLoadFb, so
     * repeated calls each load and show their own ad. The anonymous listener captures
     * interstitialAdFB so it can call show once loading completes.
     */
    public void LASFullFAN(Activity activity, String param, String idAds) {
        try {
            Log.d(EsLoad.MY_TAG, "LASFullFAN: " + param);
            com.facebook.ads.InterstitialAd interstitialAdFB = new com.facebook.ads.InterstitialAd(activity, idAds);
            interstitialAdFB.loadAd(
                    interstitialAdFB
                            .buildLoadAdConfig()
                            .withAdListener(new InterstitialAdListener() {
                                @Override
                                public void onInterstitialDisplayed(Ad ad) {
                                    // The dialog held by EsLoad is closed only once the ad is
                                    // actually displayed; the error path here does not call
                                    // dismissDialog.
                                    EsLoad.dismissDialog();
                                }

                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    iListener.onAdDismiss(param, "fb");
                                }

                                @Override
                                public void onError(Ad ad, AdError adError) {
                                    Log.d(EsLoad.MY_TAG, "onError FAN: " + adError.getErrorMessage());
                                    iListener.onAdFailed(param, "fb");
                                }

                                @Override
                                public void onAdLoaded(Ad ad) {

                                    // onAdLoaded goes out before show, in the same order as
                                    // LASFullIron.
                                    iListener.onAdLoaded(param, "fb");
                                    interstitialAdFB.show();
                                    Log.d(EsLoad.MY_TAG, "onAdLoaded FAN");
                                }

                                @Override
                                public void onAdClicked(Ad ad) {

                                }

                                @Override
                                public void onLoggingImpression(Ad ad) {

                                }
                            })
                            .build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses a fresh local AdMob interstitial, separate from objectLoadAdmob, and shows it from its
     * own onAdLoaded callback.
     */
    public void LASFullAdMob(Activity activity, String param, String idAds) {
        try {
            Log.d(EsLoad.MY_TAG, "LASFullAdMob: " + param);
            InterstitialAd fullAds = new InterstitialAd(activity);
            fullAds.setAdUnitId(idAds);
            AdRequest adRequest = new AdRequest.Builder().build();
            fullAds.loadAd(adRequest);
            fullAds.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    // Here onAdLoaded is sent when the ad opens rather than when it loads, after
                    // the EsLoad dialog is closed. An ad that loads but never opens therefore
                    // yields no onAdLoaded.
                    EsLoad.dismissDialog();
                    iListener.onAdLoaded(param, "admob");
                }

                @Override
                public void onAdClosed() {
                    iListener.onAdDismiss(param, "admob");

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d(EsLoad.MY_TAG, "onAdFailedToLoad: Admob " + loadAdError.getMessage());
                    // No fallback on this path: a load failure goes straight to the listener.
                    iListener.onAdFailed(param, "admob");
                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdLoaded() {
                    // Showing from the load callback is what triggers onAdOpened above, where the
                    // listener is finally told.
                    fullAds.show();
                    Log.d(EsLoad.MY_TAG, "onAdLoaded: Admob ");
                }

                @Override
                public void onAdImpression() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
