// Stand-in for the AdMob SDK (com.google.android.gms.ads, 19.x API): not served by any registry.
// An ad request; this stand-in carries nothing, since no ad server is contacted.
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code reported when the request ran but no ad was available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
