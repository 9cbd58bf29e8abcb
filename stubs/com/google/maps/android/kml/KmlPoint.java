// Part of a small working replacement for android-maps-utils' KML support: a KML Point.
package com.google.maps.android.kml;

import com.google.android.gms.maps.model.LatLng;

public class KmlPoint implements KmlGeometry {
    private final LatLng coordinates;

    /**
     * No null check here; the library throws IllegalArgumentException.
     */
    public KmlPoint(LatLng coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "Point";
    }

    public LatLng getGeometryObject() {
        return coordinates;
    }
}
