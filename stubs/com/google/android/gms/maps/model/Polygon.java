// Stand-in for the Google Maps SDK class Polygon: keeps the polygon's points, holes and colours in
// memory until remove(); the real one is drawn by a renderer backed by Google Play services.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private GoogleMap map;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes = new ArrayList<>();
    private int fillColor;
    /**
     * Stroke colour and width have no setters here, unlike the SDK.
     */
    private final int strokeColor;
    private final float strokeWidth;

    /** Made by GoogleMap.addPolygon. */
    public Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.getPoints());
        for (List<LatLng> hole : options.getHoles()) {
            holes.add(new ArrayList<>(hole));
        }
        this.fillColor = options.getFillColor();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
    }

    /** A copy of the outline. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    /** A copy of the holes; the list itself is an ArrayList. */
    public List<List<LatLng>> getHoles() {
        ArrayList<List<LatLng>> copy = new ArrayList<>();
        for (List<LatLng> hole : holes) {
            copy.add(new ArrayList<>(hole));
        }
        return copy;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void remove() {
        if (map != null) {
            map.removeObject(this);
            map = null;
        }
    }
}
