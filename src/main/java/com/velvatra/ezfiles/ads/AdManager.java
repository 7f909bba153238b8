/*
 * Offers static entry points for creating ad views and for showing, hiding, pausing, resuming,
 * refreshing, attaching, detaching, preloading and releasing ads. As written, the three view
 * factories return null and every other method returns without doing anything, so callers must
 * handle a null view. AdLoadState lists the states an ad slot may be reported in, and AdHost and
 * AdListener2 declare no methods.
 */
package com.velvatra.ezfiles.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velvatra.ezfiles.FileManagerLog;

public class AdManager {
    static {
        FileManagerLog.getLogger(AdManager.class);
    }

    public enum AdLoadState {
        NOT_LOADED,
        LOADED,
        REQUESTED,
        DISABLED,
        SWIPED,
        REMOVED,
        SKIPPED,
        FAILED,
        AD_ERROR,
        AD_ERROR_NO_FILL
    }

    public interface AdHost {
    }

    public interface AdListener2 {
    }

    /**
     * Returns null for any activity and host; createBannerView and createInterstitialView below do
     * the same.
     */
    public static View createNativeView(Activity activity, AdHost adHost) {
        return null;
    }

    public static View createBannerView(Activity activity, AdHost adHost) {
        return null;
    }

    public static View createInterstitialView(Activity activity, AdHost adHost) {
        return null;
    }

    public static void showAd(Activity activity, AdListener2 adListener2) {

    }

    public static void hideAd(Activity activity, AdListener2 adListener2) {

    }

    public static void pauseAd(Activity activity, AdListener2 adListener2) {

    }

    public static void resumeAd(Activity activity, AdListener2 adListener2) {

    }

    public static void refreshAd(Activity activity, AdListener2 adListener2) {

    }

    public static void destroyAd(Object ad, Context context) {

    }

    public static void attachAd(Object ad, Context context) {
    }

    public static void detachAd(Object ad, Context context) {
    }

    public static void preloadAds(Context context) {

    }

    public static void releaseAd(Object ad) {
    }

}
