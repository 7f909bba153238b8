/*
 * Loads a Facebook Audience Network native banner ad into a caller-supplied RelativeLayout.
 * loadNativeFB2 reads the placement ID from preferences, discards any earlier ad held in the
 * shared static nativeBannerAd, and requests a new ad. When the load callback fires for the ad
 * that is still current, inflateAd builds the banner view, fills its text, adds the AdChoices icon
 * and registers click targets. The static fields carry the last ad and view between calls so each
 * load can replace what the previous one left behind.
 */
package com.es.explorer.es_ads.es_natives;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.EsFind;
import com.es.explorer.utils.PreferUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;

import java.util.ArrayList;
import java.util.List;

public class ESNBannerFan {
    /**
     * The banner view most recently added to a container, kept so the next inflateAd call can
     * remove it before adding a new one.
     */
    public static LinearLayout adView;
    /**
     * The ad currently being loaded or shown; onAdLoaded compares against it to ignore callbacks
     * from ads replaced by a later load.
     */
    public static NativeBannerAd nativeBannerAd;
    private static NativeAdLayout nativeAdLayout;
    public static void loadNativeFB2(final Activity activity, final RelativeLayout relativeLayout){
        // An empty placement ID skips the request entirely and only logs.
        if(!getIDNative(activity).equals("")) {
            // The previous ad is unregistered and destroyed before the reference is replaced, so
            // its later callbacks fail the identity check in onAdLoaded.
            if (nativeBannerAd != null) {
                nativeBannerAd.unregisterView();
                nativeBannerAd.destroy();
            }
            nativeBannerAd = new NativeBannerAd(activity, getIDNative(activity));

            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    Log.e(EsLoad.MY_TAG,"Native_FB_onMediaDownloaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Log.e(EsLoad.MY_TAG,"Native_FB_onAdClicked");
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Only inflate if this is still the current ad
                    if (nativeBannerAd != null && nativeBannerAd == ad) {
                        // Inflate Native Banner Ad into Container
                        inflateAd(nativeBannerAd, activity,relativeLayout);
                    }
                    Log.e(EsLoad.MY_TAG,"Native_FB_onAdLoaded");

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Failures are only logged; the container keeps whatever banner it already
                    // showed.
                    Log.e(EsLoad.MY_TAG,"Native_FB_onError" + adError.getErrorMessage()+" "+ad.getPlacementId());
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Log.e(EsLoad.MY_TAG,"onLoggingImpression");
                }
            };

            // Request an ad
            nativeBannerAd.loadAd(
                    nativeBannerAd.buildLoadAdConfig()
                            .withAdListener(nativeAdListener)
                            .build());
        }else{
            Log.e(EsLoad.MY_TAG,"id fan native banner null");
        }
    }

    /**
     * Looks up an "id" resource by name in the context's own package; getIdentifier returns 0 when
     * no such name exists.
     */
    public static int findViewId(Context activity, String nameId){
        return activity.getResources().getIdentifier(nameId,"id", activity.getPackageName());
    }

    public static String getIDNative(Activity activity) {
        return PreferUtils.getIdNativeBannerFAN(activity);
    }



    private static void inflateAd(NativeBannerAd nativeBannerAd, Activity activity, RelativeLayout relativeLayout) {

        // Unregister last ad
        ESNBannerFan.nativeBannerAd.unregisterView();

        // A new NativeAdLayout is made per call and serves as the inflate parent and the
        // AdOptionsView's layout; it is not itself added to relativeLayout.
        nativeAdLayout = new NativeAdLayout(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflate the Ad view and add it into the container.
        if (adView != null) {
            relativeLayout.removeView(adView);
        }
        adView = (LinearLayout) inflater.inflate(EsFind.getIdLayout(activity,"native_banner_fb"), nativeAdLayout, false);
        // The inflate uses nativeAdLayout only for layout params (attach is false). Each call
        // replaces the previous adView in relativeLayout.
        relativeLayout.addView(adView);

        // Add the AdChoices icon
        RelativeLayout adChoicesContainer = relativeLayout.findViewById(EsFind.findViewId(activity,"ad_choices_container"));
        AdOptionsView adOptionsView = new AdOptionsView(activity, nativeBannerAd, nativeAdLayout);
        // Clearing first leaves a single AdChoices icon when the container is reused across loads.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        TextView nativeAdTitle = relativeLayout.findViewById(EsFind.findViewId(activity,"native_ad_title"));
        // These lookups run after adView is added, so they search relativeLayout and find the
        // views of the newly inflated banner.
        TextView nativeAdSocialContext = relativeLayout.findViewById(EsFind.findViewId(activity,"native_ad_social_context"));
        TextView sponsoredLabel = relativeLayout.findViewById(EsFind.findViewId(activity,"native_ad_sponsored_label"));
        MediaView nativeAdIconView = relativeLayout.findViewById(EsFind.findViewId(activity,"native_icon_view"));
        Button nativeAdCallToAction = relativeLayout.findViewById(EsFind.findViewId(activity,"native_ad_call_to_action"));

        // Set the Text.
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // there is no call to action.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());


        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // relativeLayout is registered as the whole ad view and nativeAdIconView as the icon,
        // while only the title and button take clicks.
        nativeBannerAd.registerViewForInteraction(
                relativeLayout, nativeAdIconView, clickableViews);
    }

}
