// Stand-in for the Google Maps SDK, drawn by Google Play services (absent here): map state, no drawing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/** A fragment with a blank view, that hands its map over once the main thread is free, as the SDK's do. */
abstract class BlankFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    static void post(Runnable ready) {
        new Handler(Looper.getMainLooper()).post(ready);
    }
}
