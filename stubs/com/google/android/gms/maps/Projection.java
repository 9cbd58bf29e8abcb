// Stand-in for the Google Maps SDK class Projection: a snapshot of the visible region computed
// from the camera (target, zoom, bearing; tilt ignored) and the view size in Web Mercator, where
// the whole world is 256 * 2^zoom pixels wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Only getVisibleRegion is offered, while the SDK's Projection also converts single points between
 * the screen and LatLng.
 */
public final class Projection {
    static final double TILE_SIZE = 256;

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera, int width, int height) {
        double scale = TILE_SIZE * Math.pow(2, camera.zoom);
        double centreX = worldX(camera.target.longitude);
        double centreY = worldY(camera.target.latitude);
        double bearing = Math.toRadians(camera.bearing);
        double halfWidth = width / 2.0;
        double halfHeight = height / 2.0;
        LatLng nearLeft = corner(centreX, centreY, -halfWidth, halfHeight, bearing, scale);
        LatLng nearRight = corner(centreX, centreY, halfWidth, halfHeight, bearing, scale);
        LatLng farLeft = corner(centreX, centreY, -halfWidth, -halfHeight, bearing, scale);
        LatLng farRight = corner(centreX, centreY, halfWidth, -halfHeight, bearing, scale);
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    /** Screen offset (pixels, y down) from the centre, turned by the bearing, back to a LatLng. */
    private static LatLng corner(double centreX, double centreY, double dx, double dy,
            double bearing, double scale) {
        double x = dx * Math.cos(bearing) - dy * Math.sin(bearing);
        double y = dx * Math.sin(bearing) + dy * Math.cos(bearing);
        return fromWorld(centreX + x / scale, centreY + y / scale);
    }

    /** Longitude to world x in [0, 1], west to east. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to world y in [0, 1], north to south. */
    static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360.0 - 180.0);
    }
}
