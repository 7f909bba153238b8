package com.es.explorer.es_ads.es_natives;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.explorer.setup.EsLoad;
import com.es.explorer.utils.EsFind;
import com.es.explorer.utils.PreferUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads native ads and fills native_ad_layout into a native_ad_container. The container is looked
 * up in a Dialog, an Activity or a fragment's View. The ad, container and inflated view are static
 * and shared by all three load methods. Only the most recent request is kept, and earlier ones are
 * dropped.
 */
public class ESNativeFan  {
    public static LinearLayout adView;
    public static NativeAd nativeAd;
    public static NativeAdLayout nativeAdLayout;

    /* Load native */
    public static void loadNativeFanForExit(final Activity activity){
        nativeAd = new NativeAd(activity, getIdNativeFan(activity));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(EsLoad.MY_TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(EsLoad.MY_TAG, "Native ad clicked!");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d(EsLoad.MY_TAG, "Native ad is loaded and ready to be displayed!");
                // Ignore callbacks for an ad that is no longer the current one
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(EsLoad.MY_TAG, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(EsLoad.MY_TAG, "Native ad impression logged!");
            }
        };

        // Request an ad
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());

    }

    /**
     * The dialog may be null. inflateAd then searches the activity for the containers instead.
     */
    public static void loadNativeFan(final Activity activity, final Dialog dialog){
        nativeAd = new NativeAd(activity, getIdNativeFan(activity));
            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Native ad finished downloading all assets
                    Log.e(EsLoad.MY_TAG, "Native ad finished downloading all assets.");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Native ad clicked
                    Log.d(EsLoad.MY_TAG, "Native ad clicked!");
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Native ad is loaded and ready to be displayed
                    Log.d(EsLoad.MY_TAG, "Native ad is loaded and ready to be displayed!");
                    // Ignore callbacks for an ad that is no longer the current one
                    if (nativeAd == null || nativeAd != ad) {
                        return;
                    }
                    // Inflate NativeAd into container
                    inflateAd(nativeAd, activity,dialog);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Native ad failed to load
                    Log.e(EsLoad.MY_TAG, "Native ad failed to load: " + adError.getErrorMessage());
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Native ad impression
                    Log.d(EsLoad.MY_TAG, "Native ad impression logged!");
                }
            };

            // Request an ad
            nativeAd.loadAd(
                    nativeAd.buildLoadAdConfig()
                            .withAdListener(nativeAdListener)
                            .build());

    }

    /**
     * The view must contain native_ad_container and ad_choices_container. Both are looked up in it
     * once the ad loads.
     */
    public static void loadNativeFanFragment(final View view, final Activity activity){
        nativeAd = new NativeAd(activity, getIdNativeFan(activity));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e(EsLoad.MY_TAG, "Native ad finished downloading all assets.");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d(EsLoad.MY_TAG, "Native ad clicked!");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d(EsLoad.MY_TAG, "Native ad is loaded and ready to be displayed!");
                // Ignore callbacks for an ad that is no longer the current one
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Inflate NativeAd into container
                inflateAdFragment(nativeAd, activity, view);

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e(EsLoad.MY_TAG, "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d(EsLoad.MY_TAG, "Native ad impression logged!");
            }
        };

        // Request an ad
        nativeAd.loadAd(
                nativeAd.buildLoadAdConfig()
                        .withAdListener(nativeAdListener)
                        .build());

    }

    /*Inflate Native */
    public static void inflateAdFragment(NativeAd nativeAd, Activity activity, View view) {
        // Unregister last ad
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        nativeAdLayout = view.findViewById(EsFind.findViewId(activity,"native_ad_container"));
        // The container comes from view. If the id is missing, findViewById returns null and
        // addView below throws.
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(EsFind.getIdLayout(activity,"native_ad_layout"), nativeAdLayout, false);
        // Earlier ad views are removed before the new adView is added to the container.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = view.findViewById(EsFind.findViewId(activity,"ad_choices_container"));
        // AdOptionsView is bound to the same NativeAdLayout that holds adView.
        AdOptionsView adOptionsView = new AdOptionsView(activity, nativeAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        MediaView nativeAdIcon = adView.findViewById(EsFind.findViewId(activity,"native_ad_icon"));
        // Ad fields are looked up inside adView, so native_ad_layout must define all of these ids.
        // The AdChoices container is looked up in the outer view instead.
        TextView nativeAdTitle = adView.findViewById(EsFind.findViewId(activity,"native_ad_title"));
        MediaView nativeAdMedia = adView.findViewById(EsFind.findViewId(activity,"native_ad_media"));
        TextView nativeAdSocialContext = adView.findViewById(EsFind.findViewId(activity,"native_ad_social_context"));
        TextView nativeAdBody = adView.findViewById(EsFind.findViewId(activity,"native_ad_body"));
        TextView sponsoredLabel = adView.findViewById(EsFind.findViewId(activity,"native_ad_sponsored_label"));
        Button nativeAdCallToAction = adView.findViewById(EsFind.findViewId(activity,"native_ad_call_to_action"));

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space when there is no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and button react to clicks. The media and icon views are passed
        // separately to registerViewForInteraction.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                adView, nativeAdMedia, nativeAdIcon,clickableViews);
    }


    /**
     * With a dialog, both containers are searched in the dialog. With null, they are searched in
     * the activity's content. Apart from that lookup, the two branches run the same steps in the
     * same order.
     */
    public static void inflateAd(NativeAd nativeAd, Activity activity, Dialog dialog) {
        // A null dialog is expected for the activity case, not an error.
        if(dialog!= null ) {
            // Unregister last ad
            nativeAd.unregisterView();

            // Add the Ad view into the ad container.
            nativeAdLayout = dialog.findViewById(EsFind.findViewId(activity,"native_ad_container"));
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflate the Ad view.
            adView = (LinearLayout) inflater.inflate(EsFind.getIdLayout(activity,"native_ad_layout"), nativeAdLayout, false);
            // If the dialog's layout lacks native_ad_container, findViewById returns null and this
            // throws.
            nativeAdLayout.removeAllViews();
            nativeAdLayout.addView(adView);

            // Add the AdOptionsView
            LinearLayout adChoicesContainer = dialog.findViewById(EsFind.findViewId(activity,"ad_choices_container"));
            AdOptionsView adOptionsView = new AdOptionsView(activity, nativeAd, nativeAdLayout);
            // Clearing first leaves exactly one AdChoices icon after repeated inflates.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            // Create native UI using the ad metadata.
            MediaView nativeAdIcon = adView.findViewById(EsFind.findViewId(activity,"native_ad_icon"));
            TextView nativeAdTitle = adView.findViewById(EsFind.findViewId(activity,"native_ad_title"));
            MediaView nativeAdMedia = adView.findViewById(EsFind.findViewId(activity,"native_ad_media"));
            TextView nativeAdSocialContext = adView.findViewById(EsFind.findViewId(activity,"native_ad_social_context"));
            TextView nativeAdBody = adView.findViewById(EsFind.findViewId(activity,"native_ad_body"));
            TextView sponsoredLabel = adView.findViewById(EsFind.findViewId(activity,"native_ad_sponsored_label"));
            Button nativeAdCallToAction = adView.findViewById(EsFind.findViewId(activity,"native_ad_call_to_action"));

            // Set the Text.
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdBody.setText(nativeAd.getAdBodyText());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            // Create a list of clickable views
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);

            // Register the Title and CTA button to listen for clicks.
            nativeAd.registerViewForInteraction(
                    adView, nativeAdMedia, nativeAdIcon,clickableViews);
        }
        else {
            // Unregister last ad
            nativeAd.unregisterView();

            // Add the Ad view into the ad container.
            nativeAdLayout = activity.findViewById(EsFind.findViewId(activity,"native_ad_container"));
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflate the Ad view.
            adView = (LinearLayout) inflater.inflate(EsFind.getIdLayout(activity,"native_ad_layout"), nativeAdLayout, false);
            // As with the dialog branch, earlier ad views are removed before adView is added.
            nativeAdLayout.removeAllViews();
            nativeAdLayout.addView(adView);

            // Add the AdOptionsView
            LinearLayout adChoicesContainer = activity.findViewById(EsFind.findViewId(activity,"ad_choices_container"));
            AdOptionsView adOptionsView = new AdOptionsView(activity, nativeAd, nativeAdLayout);
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(adOptionsView, 0);

            // Create native UI using the ad metadata.
            MediaView nativeAdIcon = adView.findViewById(EsFind.findViewId(activity,"native_ad_icon"));
            TextView nativeAdTitle = adView.findViewById(EsFind.findViewId(activity,"native_ad_title"));
            MediaView nativeAdMedia = adView.findViewById(EsFind.findViewId(activity,"native_ad_media"));
            TextView nativeAdSocialContext = adView.findViewById(EsFind.findViewId(activity,"native_ad_social_context"));
            TextView nativeAdBody = adView.findViewById(EsFind.findViewId(activity,"native_ad_body"));
            TextView sponsoredLabel = adView.findViewById(EsFind.findViewId(activity,"native_ad_sponsored_label"));
            Button nativeAdCallToAction = adView.findViewById(EsFind.findViewId(activity,"native_ad_call_to_action"));

            // Set the Text.
            nativeAdTitle.setText(nativeAd.getAdvertiserName());
            nativeAdBody.setText(nativeAd.getAdBodyText());
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

            // Create a list of clickable views
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(nativeAdTitle);
            clickableViews.add(nativeAdCallToAction);

            // Register the Title and CTA button to listen for clicks.
            nativeAd.registerViewForInteraction(
                    adView, nativeAdMedia, nativeAdIcon,clickableViews);
        }
    }

    /**
     * The id is read from preferences on every load. An empty value goes to NativeAd unchanged,
     * because no empty check is made here.
     */
    private static String getIdNativeFan (Activity activity){
        return PreferUtils.getIdNativeFAN(activity);
    }

}
