// Stand-in for the Google Maps SDK class SupportMapFragment: an androidx Fragment whose view is a
// plain water-coloured FrameLayout, handing one in-memory GoogleMap to getMapAsync callbacks; the
// real one hosts a renderer backed by Google Play services that can't run under Robolectric.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private static final int WATER_COLOR = 0xFFAAD3DF;

    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(WATER_COLOR);
        return view;
    }

    /** Posts the callback to the main thread; every call gets the same map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(readyMap));
    }
}
