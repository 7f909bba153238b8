// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, 6.x API): not served by any registry.
// Callbacks common to every ad format.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
