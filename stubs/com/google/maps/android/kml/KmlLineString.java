// Part of a small working replacement for android-maps-utils' KML support: a KML LineString.
package com.google.maps.android.kml;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class KmlLineString implements KmlGeometry {
    private final List<LatLng> coordinates;

    /**
     * No null check here; the library throws IllegalArgumentException.
     */
    public KmlLineString(List<LatLng> coordinates) {
        this.coordinates = coordinates;
    }

    @Override
    public String getGeometryType() {
        return "LineString";
    }

    public List<LatLng> getGeometryObject() {
        return coordinates;
    }
}
