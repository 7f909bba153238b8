package com.es.explorer.es_ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.es.explorer.SplashActivity;
import com.es.explorer.itf.iIntertial;
import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.PreferUtils;

/**
 * Shows the app-open ad when the app comes back to the foreground. FileESFileApp creates it before
 * its own context is set, so nothing loads here until an activity starts, and nothing loads before
 * the splash screen has set up the ad objects (EsLoad.isLoadedData). The splash screen itself is
 * skipped: it shows its own start_app ad. A loaded ad is kept for the next return to the
 * foreground; after it is dismissed the next one is fetched.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private static final String PARAM = "open_app";

    private final Application application;
    private final OpenAds openAds;
    private Activity currentActivity;
    private int startedActivities;

    public AppOpenManager(Application application) {
        this.application = application;
        this.openAds = new OpenAds(new iIntertial() {
            @Override
            public void onAdLoaded(String adPref, String typeAds) {
                Log.d(EsLoad.MY_TAG, "AppOpenManager onAdLoaded: " + typeAds);
            }

            @Override
            public void onAdDismiss(String adPref, String typeAds) {
                fetchAd();
            }

            @Override
            public void onAdFailed(String adPref, String typeAds) {
                Log.d(EsLoad.MY_TAG, "AppOpenManager onAdFailed: " + typeAds);
            }
        });
        application.registerActivityLifecycleCallbacks(this);
    }

    private boolean isAdsAllowed(Activity activity) {
        return EsLoad.isLoadedData
                && !PreferUtils.isPurchaseRemoveAds(activity)
                && !PreferUtils.isPurchaseApp(activity);
    }

    private void fetchAd() {
        Activity activity = currentActivity;
        if (activity == null || !isAdsAllowed(activity) || openAds.isAdAvailable()) {
            return;
        }
        openAds.loadOpenAds(activity, PARAM);
    }

    private void showAdIfAvailable(Activity activity) {
        if (!isAdsAllowed(activity)) {
            return;
        }
        if (openAds.isAdAvailable()) {
            openAds.showOpenAds(activity, PARAM);
        } else {
            fetchAd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        startedActivities++;
        // Only the move from background to foreground counts, not a switch between activities.
        if (startedActivities == 1 && !(activity instanceof SplashActivity)) {
            showAdIfAvailable(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
