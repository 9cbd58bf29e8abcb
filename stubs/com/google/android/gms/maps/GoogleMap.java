// Stand-in for the Google Maps SDK class GoogleMap: keeps markers, polygons, polylines, map type,
// camera and listeners in memory, and offers the user's gestures (long press, marker click, marker
// drag, info-window click) as methods; the real one is a renderer backed by Google Play services
// that can't run under Robolectric.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** View size used while the fragment's view has no size yet. */
    private static final int FALLBACK_WIDTH = 1080;
    private static final int FALLBACK_HEIGHT = 1920;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    /** Called by Marker, Polygon and Polyline remove(): takes the object off this map. */
    public void removeObject(Object object) {
        markers.remove(object);
        polygons.remove(object);
        polylines.remove(object);
    }

    /** Markers on the map, oldest first (a copy). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(this);
    }

    /** No animation: the camera jumps to its end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight());
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    // The user's side of the map.

    /** The user long-presses the map at point. */
    public void longPress(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * The user taps a marker on this map: the click listener runs, and if there is none or it
     * returns false the marker's info window opens.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
            // Unlike the SDK, a click that the listener doesn't consume does not centre the camera
            // on the marker, and the window opens even when the marker has no title.
            marker.showInfoWindow();
        }
    }

    /**
     * The user drags a draggable marker on this map to position: drag start, the move, drag, drag
     * end. Returns false, doing nothing, when the marker is not on the map or not draggable.
     */
    public boolean dragMarker(Marker marker, LatLng position) {
        if (!markers.contains(marker) || !marker.isDraggable()) {
            return false;
        }
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDragStart(marker);
        }
        marker.setPosition(position);
        if (onMarkerDragListener != null) {
            onMarkerDragListener.onMarkerDrag(marker);
            onMarkerDragListener.onMarkerDragEnd(marker);
        }
        return true;
    }

    /**
     * The user taps the marker's info window: the info-window click listener runs. Returns false,
     * doing nothing, when that window is not shown.
     */
    public boolean clickInfoWindow(Marker marker) {
        if (!marker.isInfoWindowShown()) {
            return false;
        }
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
        return true;
    }

    int viewWidth() {
        View view = fragment == null ? null : fragment.getView();
        return view != null && view.getWidth() > 0 && view.getHeight() > 0
                ? view.getWidth() : FALLBACK_WIDTH;
    }

    int viewHeight() {
        View view = fragment == null ? null : fragment.getView();
        return view != null && view.getWidth() > 0 && view.getHeight() > 0
                ? view.getHeight() : FALLBACK_HEIGHT;
    }
}
