// Part of a small working replacement for android-maps-utils' KML support: a KML GroundOverlay's
// image address and LatLonBox (kept, not drawn).
package com.google.maps.android.kml;

import com.google.android.gms.maps.model.LatLngBounds;

public class KmlGroundOverlay {
    private final String imageUrl;
    private final LatLngBounds latLngBox;

    public KmlGroundOverlay(String imageUrl, LatLngBounds latLngBox) {
        this.imageUrl = imageUrl;
        this.latLngBox = latLngBox;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public LatLngBounds getLatLngBox() {
        return latLngBox;
    }
}
