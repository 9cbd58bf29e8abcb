// Stand-in for the Google Maps SDK class CameraUpdate: a function from the map (its camera and
// view size) to the new CameraPosition; the real one is an opaque Play services object.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

public final class CameraUpdate {
    private final Function<GoogleMap, CameraPosition> update;

    CameraUpdate(Function<GoogleMap, CameraPosition> update) {
        this.update = update;
    }

    CameraPosition apply(GoogleMap map) {
        return update.apply(map);
    }
}
