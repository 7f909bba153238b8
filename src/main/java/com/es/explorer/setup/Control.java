/*
 * Sets up the ad loader and reacts to its interstitial events. start passes EsLoad an app key, an
 * interstitial listener and a banner listener whose methods are all empty. It then registers this
 * object for the application's activity lifecycle events. The started-activity callback records
 * the current activity, which the interstitial listener uses to request the next ad. The
 * created-activity callback shows a full-screen ad when an activity named View2 appears.
 */
package com.es.explorer.setup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.es.explorer.itf.iBanner;
import com.es.explorer.itf.iIntertial;
import com.velvatra.ezfiles.FileESFileApp;

public class Control implements Application.ActivityLifecycleCallbacks {
    /**
     * Set only by onActivityStarted, so it stays null until an activity starts after registration.
     */
    private Activity mActivity;
    public Control(){

    }

    public void start(final Activity activity){
            EsLoad.init(activity,"YOUR_APP_KEY", new iIntertial() {
                @Override
                public void onAdDismiss(String adPref, String typeAds) {
                    EsLoad.loadAds(mActivity);
                    Log.d(EsLoad.MY_TAG,"onAdDismiss:"+adPref+" "+typeAds);
                }

                @Override
                public void onAdLoaded(String adPref, String typeAds) {
                    // Set by a successful load for any placement, not just start_app.
                    EsLoad.isLoadedStartApp = true;
                    Log.d(EsLoad.MY_TAG,"onAdLoaded:"+adPref+" "+typeAds);
                    // For the start_app placement, both a load and a failure go to the main screen
                    // and close the launching activity, so a failed ad does not stop the app from
                    // going on.
                    if(adPref.equals("start_app")){
                        EsLoad.intentToMain();
                        activity.finish();
                    }
                }

                @Override
                public void onAdFailed(String adPref, String typeAds) {
                    EsLoad.isLoadedStartApp = false;
                    // A failure clears the flag and at once asks for another ad, using the
                    // activity last seen starting.
                    EsLoad.loadAds(mActivity);
                    Log.d(EsLoad.MY_TAG,"onAdFailed:"+adPref+" "+typeAds);
                    if(adPref.equals("start_app")){
                        EsLoad.intentToMain();
                        activity.finish();
                    }
                }
            }, new iBanner() {
                @Override
                public void onAdBannerClicked(String adPref, String typeAds) {

                }

                @Override
                public void onAdBannerOpened(String adPref, String typeAds) {

                }

                @Override
                public void onAdBannerLoaded(String adPref, String typeAds) {

                }

                @Override
                public void onAdBannerFailed(String adPref, String typeAds) {

                }
            });
            // Lifecycle tracking happens only when the application context exists. Activities
            // started before this line are not recorded.
            if(FileESFileApp.getAppContext() !=null){
                FileESFileApp.getAppContext().registerActivityLifecycleCallbacks(this);
            }
        }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // activity created
        if(activity.getLocalClassName().equals("View2")){
            EsLoad.showFullAds(activity, "complete_activity");
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // activity started
        mActivity=activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
