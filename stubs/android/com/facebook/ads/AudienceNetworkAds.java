// Stand-in for the Facebook Audience Network SDK (the version with buildLoadAdConfig is not served): no ad server, every request answers no fill.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
