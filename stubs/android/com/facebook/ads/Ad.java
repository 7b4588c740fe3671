// Stand-in for the Facebook Audience Network SDK (not served): no ad server, every ad is no fill.
package com.facebook.ads;

public interface Ad {
}
