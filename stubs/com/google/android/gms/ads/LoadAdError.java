// Stand-in for the AdMob SDK (com.google.android.gms.ads, 19.x API): not served by any registry.
// Error of a failed ad load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** The answer of this stand-in to every load: no ad server is reachable, so there is no fill. */
    static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: ad stand-in, no ad server", "com.google.android.gms.ads");
    }
}
