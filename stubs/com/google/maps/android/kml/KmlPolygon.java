// Part of a small working replacement for android-maps-utils' KML support: a KML Polygon with its
// outer boundary and inner boundaries (holes).
package com.google.maps.android.kml;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class KmlPolygon implements KmlGeometry {
    private final List<LatLng> outerBoundary;
    private final List<List<LatLng>> innerBoundaries;

    /**
     * No null check on the outer boundary; the library throws IllegalArgumentException.
     */
    public KmlPolygon(List<LatLng> outerBoundary, List<List<LatLng>> innerBoundaries) {
        this.outerBoundary = outerBoundary;
        this.innerBoundaries = innerBoundaries;
    }

    @Override
    public String getGeometryType() {
        return "Polygon";
    }

    public List<LatLng> getOuterBoundaryCoordinates() {
        return outerBoundary;
    }

    public List<List<LatLng>> getInnerBoundaryCoordinates() {
        return innerBoundaries;
    }
}
