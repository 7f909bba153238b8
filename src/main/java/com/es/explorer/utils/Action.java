/*
 * Shows ads in the current screen only when neither purchase flag stored by PreferUtils is set. A
 * container is looked up by its resource name through EsFind and handed either to the shared
 * EsLoad.bannerAds instance or to the native loaders for the stored ad type, "admob" or "fb". The
 * DL variants and loadNativeBackApp run the same steps 5000 ms later on a Handler, so flags and ad
 * type are read when the Runnable runs, not at call time. Every method is static and the class
 * keeps no state of its own.
 */
package com.es.explorer.utils;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.es.explorer.es_ads.BannerAds;
import com.es.explorer.es_ads.es_natives.ESNBannerAM;
import com.es.explorer.es_ads.es_natives.ESNBannerFan;
import com.es.explorer.es_ads.es_natives.ESNativeAM;
import com.es.explorer.es_ads.es_natives.ESNativeFan;
import com.es.explorer.setup.EsLoad;

public class Action {

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
     * thread that has one, such as the main thread. The Runnable holds the Activity for the whole
     * 5000 ms delay.
     */
    public static void showBannerDL(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flags are checked inside run, so a purchase recorded during the delay still
                // suppresses the banner.
                if (!PreferUtils.isPurchaseRemoveAds(activity) && !PreferUtils.isPurchaseApp(activity)) {
                    // If the current layout has no view named ads_banner, findViewById yields null
                    // and that null is passed to showBanner.
                    LinearLayout ads_banner = (LinearLayout) activity.findViewById(EsFind.findViewId(activity, "ads_banner"));
                    EsLoad.bannerAds.showBanner(activity, ads_banner);
                }
            }
        }, 5000);
    }

    /**
     * Same delayed flow as the Activity overload, but the lookup and both flag checks go through
     * this View and its Context.
     */
    public static void showBannerDL(View view) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!PreferUtils.isPurchaseRemoveAds(view.getContext()) && !PreferUtils.isPurchaseApp(view.getContext())) {
                    LinearLayout ads_banner = (LinearLayout) view.findViewById(EsFind.findViewId(view.getContext(), "ads_banner"));
                    EsLoad.bannerAds.showBanner(view, ads_banner);
                }
            }
        }, 5000);
    }

    /**
     * Runs the same flag check and lookup as showBannerDL at once, with no delay.
     */
    public static void showBanner(Activity activity) {
        if (!PreferUtils.isPurchaseRemoveAds(activity) && !PreferUtils.isPurchaseApp(activity)) {
            LinearLayout ads_banner = (LinearLayout) activity.findViewById(EsFind.findViewId(activity, "ads_banner"));
            EsLoad.bannerAds.showBanner(activity, ads_banner);
        }
    }

    public static void showBanner(View view) {
        if (!PreferUtils.isPurchaseRemoveAds(view.getContext()) && !PreferUtils.isPurchaseApp(view.getContext())) {
            LinearLayout ads_banner = (LinearLayout) view.findViewById(EsFind.findViewId(view.getContext(), "ads_banner"));
            EsLoad.bannerAds.showBanner(view, ads_banner);
        }
    }

    /**
     * The stored ad type is compared ignoring case, so "AdMob" and "admob" both match. With the
     * default empty type neither branch runs and nothing is shown. Any exception, including a
     * failed cast of the found view to RelativeLayout, is printed and swallowed.
     */
    public static void showNativeBanner(Activity activity) {
        try {
            if (!PreferUtils.isPurchaseRemoveAds(activity) && !PreferUtils.isPurchaseApp(activity)) {
                RelativeLayout lrt_native_banner_ads = (RelativeLayout) activity.findViewById(EsFind.findViewId(activity, "rlt_native_banner_ads"));
                if (PreferUtils.getTypeAds(activity).equalsIgnoreCase("admob")) {
                    ESNBannerAM.loadNativeAdmob(activity, lrt_native_banner_ads);
                } else if (PreferUtils.getTypeAds(activity).equalsIgnoreCase("fb")) {
                    ESNBannerFan.loadNativeFB2(activity, lrt_native_banner_ads);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the remove-ads flag gates this overload; the full-purchase flag is not read here,
     * unlike in the Activity version.
     */
    public static void showNativeBanner(View view) {
        try {
            if (!PreferUtils.isPurchaseRemoveAds(view.getContext())) {
                RelativeLayout lrt_native_banner_ads = (RelativeLayout) view.findViewById(EsFind.findViewId(view.getContext(), "rlt_native_banner_ads"));
                // The view's Context is cast to Activity for each call. If it is not an Activity,
                // the ClassCastException lands in the catch below and no ad loads.
                if (PreferUtils.getTypeAds((Activity) view.getContext()).equalsIgnoreCase("admob")) {
                    ESNBannerAM.loadNativeAdmob((Activity) view.getContext(), lrt_native_banner_ads);
                } else if (PreferUtils.getTypeAds((Activity) view.getContext()).equalsIgnoreCase("fb")) {
                    ESNBannerFan.loadNativeFB2((Activity) view.getContext(), lrt_native_banner_ads);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the admob branch receives the native_ads container; the fb branch is given null
     * instead.
     */
    public static void showNativeAds(Activity activity) {
        if (!PreferUtils.isPurchaseRemoveAds(activity) && !PreferUtils.isPurchaseApp(activity)) {
            RelativeLayout parentNativeView = (RelativeLayout) activity.findViewById(EsFind.findViewId(activity, "native_ads"));
            if (PreferUtils.getTypeAds(activity).equalsIgnoreCase("admob")) {
                ESNativeAM.initAdMob(activity, parentNativeView);
            } else if (PreferUtils.getTypeAds(activity).equalsIgnoreCase("fb")) {
                ESNativeFan.loadNativeFan(activity, null);
            }
        }
    }

    /**
     * Delayed copy of showNativeAds: after 5000 ms it re-reads the flags and ad type and then
     * loads the native ad the same way.
     */
    public static void showNativeDL(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!PreferUtils.isPurchaseRemoveAds(activity) && !PreferUtils.isPurchaseApp(activity)) {
                    RelativeLayout parentNativeView = (RelativeLayout) activity.findViewById(EsFind.findViewId(activity, "native_ads"));
                    if (PreferUtils.getTypeAds(activity).equalsIgnoreCase("admob")) {
                        ESNativeAM.initAdMob(activity, parentNativeView);
                    } else if (PreferUtils.getTypeAds(activity).equalsIgnoreCase("fb")) {
                        ESNativeFan.loadNativeFan(activity, null);
                    }
                }
            }
        }, 5000);
    }

    /**
     * Preloads the exit native ad five seconds later. Unlike the other methods, any ad type other
     * than admob, including the empty default, falls through to the ESNativeFan exit loader.
     */
    public static void loadNativeBackApp(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!PreferUtils.isPurchaseRemoveAds(activity) && !PreferUtils.isPurchaseApp(activity)) {
                    if (PreferUtils.getTypeAds(activity).equalsIgnoreCase("admob")) {
                        ESNativeAM.initAdMobExitApp(activity);
                    } else {
                        ESNativeFan.loadNativeFanForExit(activity);
                    }
                }
            }
        }, 5000);
    }
}
