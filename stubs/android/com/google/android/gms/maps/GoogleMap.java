// Stand-in for the Google Maps SDK, drawn by Google Play services (absent here): map state, no drawing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps camera, markers and settings as fields and draws nothing; unlike the real Google Maps SDK,
 * taps come only from clickMarker and clickMap.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final UiSettings uiSettings = new UiSettings();

    private final List<Marker> markers = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    private float maxZoom = 21;

    private int mapType = MAP_TYPE_NORMAL;

    private boolean trafficEnabled;

    private OnMarkerClickListener markerClickListener;

    private OnMapClickListener mapClickListener;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void moveCamera(CameraUpdate update) {
        LatLngBounds bounds = update.bounds;
        if (bounds == null) {
            camera = update.position;
        } else {
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            // Unlike the real SDK, which fits the view's pixels and padding, zoom is
            // log2(360/span): a 0.5-degree span gives about 9.5.
            float zoom = (float) (Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
            camera = new CameraPosition(bounds.getCenter(), Math.min(zoom, maxZoom));
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMaxZoomPreference(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public int getMapType() {
        return mapType;
    }

    public void setTrafficEnabled(boolean trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    /** There is no device location to show. */
    public void setMyLocationEnabled(boolean myLocationEnabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** There is nothing to render: the map counts as loaded as soon as the main thread is free. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        BlankFragment.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    /** A tap on a marker, as a finger would give it. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null) {
            // The return value is ignored, whereas the real SDK, on false, centers the marker and
            // opens its info window.
            markerClickListener.onMarkerClick(marker);
        }
    }

    /** A tap on the map outside any marker. */
    public void clickMap(LatLng latLng) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(latLng);
        }
    }
}
