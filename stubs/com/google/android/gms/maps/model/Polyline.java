// Stand-in for the Google Maps SDK class Polyline: keeps the line's points, width and colour in
// memory until remove(); the real one is drawn by a renderer backed by Google Play services.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private GoogleMap map;
    private List<LatLng> points;
    /**
     * Width and colour have no setters here, unlike the SDK.
     */
    private final float width;
    private final int color;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
    }

    /** A new, modifiable copy of the points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /** Keeps a copy of points. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        if (map != null) {
            map.removeObject(this);
            map = null;
        }
    }
}
