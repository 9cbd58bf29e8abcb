// Part of a small working replacement for android-maps-utils' KML support: a KML Document or
// Folder with its placemarks and nested containers.
package com.google.maps.android.kml;

import java.util.ArrayList;
import java.util.List;

public class KmlContainer {
    final List<KmlPlacemark> placemarks = new ArrayList<>();
    final List<KmlContainer> containers = new ArrayList<>();

    public boolean hasPlacemarks() {
        return !placemarks.isEmpty();
    }

    public Iterable<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }

    public Iterable<KmlContainer> getContainers() {
        return containers;
    }
}
