// Part of a small working replacement for android-maps-utils' KML support: a KML Placemark and
// its (first) geometry.
package com.google.maps.android.kml;

public class KmlPlacemark {
    private final KmlGeometry geometry;

    /**
     * Keeps only the geometry; the library's placemark also carries properties and styles.
     */
    public KmlPlacemark(KmlGeometry geometry) {
        this.geometry = geometry;
    }

    public KmlGeometry getGeometry() {
        return geometry;
    }
}
