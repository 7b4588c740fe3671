/*
 * Hosts MapFragment as the whole content, adding it only on first creation, since after a
 * recreation the fragment manager restores it and a second add would stack another copy.
 */
package com.privalio.gpstracking;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.Fragment.MapFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commit();
        }
    }
}
