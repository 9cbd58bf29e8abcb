// Part of a small working replacement for android-maps-utils' KML support: the geometry of a
// placemark, named by its KML element ("Point", "LineString" or "Polygon").
package com.google.maps.android.kml;

/**
 * This gives only the type and no geometry object, unlike android-maps-utils.
 */
public interface KmlGeometry {
    String getGeometryType();
}
