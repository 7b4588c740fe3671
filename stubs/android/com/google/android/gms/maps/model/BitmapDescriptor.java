// Stand-in for the Google Maps SDK, drawn by Google Play services (absent here): map state, no drawing.
package com.google.android.gms.maps.model;

/** A marker's image, which only drawing would use. */
public class BitmapDescriptor {
}
