// Stand-in for the Google Maps SDK class Marker: keeps the marker's state in memory; its info
// window is rendered through the map's InfoWindowAdapter and the rendered View is kept; the real
// one is drawn by a renderer backed by Google Play services that can't run under Robolectric.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private GoogleMap map;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean draggable;
    private float rotation;
    private Object tag;
    private boolean infoWindowShown;
    private View infoWindowView;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        // The anchor in the options is not kept.
        this.draggable = options.isDraggable();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Renders the window through the map's adapter (getInfoWindow, else getInfoContents) and
     * closes any other marker's window; nothing happens once the marker is removed.
     */
    public void showInfoWindow() {
        if (map == null) {
            return;
        }
        for (Marker other : map.getMarkers()) {
            if (other != this) {
                other.hideInfoWindow();
            }
        }
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        // With no adapter view, the window counts as shown with a null view, where the SDK draws
        // its default title-and-snippet window.
        View view = null;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        infoWindowView = view;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindowView = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The View the adapter rendered for the shown info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    public void remove() {
        hideInfoWindow();
        if (map != null) {
            map.removeObject(this);
            map = null;
        }
    }
}
