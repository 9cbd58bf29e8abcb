// Stand-in for the Google Maps SDK interface OnMapReadyCallback: SupportMapFragment.getMapAsync
// calls it with the in-memory GoogleMap stand-in.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
