// Stand-in for the Google Maps SDK, drawn by Google Play services (absent here): map state, no drawing.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
