/*
 * Callbacks for banner ad events; each passes a placement key and an ad type string.
 */
package com.es.explorer.itf;

public interface iBanner {
     void onAdBannerClicked(String adPref, String typeAds);

    void onAdBannerOpened(String adPref, String typeAds);

    void onAdBannerLoaded(String adPref, String typeAds);

    void onAdBannerFailed(String adPref, String typeAds);
}
