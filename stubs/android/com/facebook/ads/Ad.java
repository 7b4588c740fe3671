// Stand-in for the Facebook Audience Network SDK (the version with buildLoadAdConfig is not served): no ad server, every request answers no fill.
package com.facebook.ads;

public interface Ad {
}
