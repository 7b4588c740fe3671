/*
 * Shows a full-screen Street View panorama placed at the latitude and longitude passed as string
 * extras of the starting intent. onCreate adds a panorama fragment straight into the window's
 * content area, with no layout of its own, and asks for its panorama. The callback runs once the
 * panorama is ready, reads the two extras and moves the view there.
 */
package com.privalio.gpstracking;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewActivity extends AppCompatActivity implements OnStreetViewPanoramaReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SupportStreetViewPanoramaFragment panoramaFragment = new SupportStreetViewPanoramaFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, panoramaFragment).commit();
        panoramaFragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // Both extras must be numeric strings, because Double.parseDouble throws on a missing or
        // malformed one.
        panorama.setPosition(new LatLng(Double.parseDouble(getIntent().getStringExtra("latitude")),
                Double.parseDouble(getIntent().getStringExtra("longitude"))));
    }
}
