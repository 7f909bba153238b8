// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, 6.x API): not served by any registry.
// Banner view that stays empty: loadAd ends with AdError.NO_FILL.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * Unlike the SDK, which requests a banner from the ad network, this stub contacts nothing.
     */
    public void loadAd(AdViewLoadConfig config) {
        AdLoads.failLater(this, config.listener);
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    /**
     * Only removes child views here.
     */
    @Override
    public void destroy() {
        removeAllViews();
    }

    public static class AdViewLoadConfig {
        final AdListener listener;

        AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public static class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }
}
