// Stand-in for the Facebook Audience Network SDK (not served): no ad server, every ad is no fill.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /** With no fill there is nothing to show: the banner stays blank. */
    public void loadAd() {
    }
}
