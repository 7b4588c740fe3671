// Stand-in for the Google Maps SDK (its map is drawn by Google Play services, absent here): keeps the map state, draws nothing.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
