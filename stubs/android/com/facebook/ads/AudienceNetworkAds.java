// Stand-in for the Facebook Audience Network SDK (not served): no ad server, every ad is no fill.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
