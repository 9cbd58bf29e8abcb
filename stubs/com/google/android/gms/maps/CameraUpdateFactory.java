// Stand-in for the Google Maps SDK class CameraUpdateFactory: builds CameraUpdates that compute
// the new camera in Web Mercator from the map's view size, with no animation.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(map -> cameraPosition);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition old = map.getCameraPosition();
            return new CameraPosition(old.target, zoom, old.tilt, old.bearing);
        });
    }

    /**
     * Centres the bounds and picks the largest zoom (at most 21) at which they fit inside the view
     * less padding pixels on every side; bearing and tilt become 0.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0; // bounds cross the antimeridian
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            // A view smaller than the padding still gives a width of 1 here, where the SDK throws
            // if the map has no size yet.
            double width = Math.max(1, map.viewWidth() - 2 * padding);
            double height = Math.max(1, map.viewHeight() - 2 * padding);
            double zoom = MAX_ZOOM;
            if (east > west) {
                zoom = Math.min(zoom, log2(width / (Projection.TILE_SIZE * (east - west))));
            }
            if (south > north) {
                zoom = Math.min(zoom, log2(height / (Projection.TILE_SIZE * (south - north))));
            }
            LatLng centre = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            return new CameraPosition(centre, (float) Math.max(0, zoom), 0, 0);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
