// Stand-in for the Facebook Audience Network SDK (com.facebook.ads, 6.x API): not served by any registry.
// An ad unit of the network.
package com.facebook.ads;

public interface Ad {
    String getPlacementId();

    void destroy();
}
