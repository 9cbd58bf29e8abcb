/*
 * Checks that a KML file chosen from the drawer is parsed into map shapes with the camera moved
 * into their extent, first through the document picker and then, on Android 10, through
 * FileChooser. KML holds one point, one line and one closed polygon, and assertKmlShown expects
 * one new marker, one polyline, one polygon and a camera target inside KML_BOUNDS. reply and write
 * come from LocationAndRoutesTest through a static import.
 */
package com.solrator.mapsai;

import static com.solrator.mapsai.LocationAndRoutesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** A KML file laid on the map, the camera framing it. */
public class KmlTest extends AppTest {
    private static final String KML = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder>"
            + "<Placemark><Point><coordinates>21.1,55.9</coordinates></Point></Placemark>"
            + "<Placemark><LineString><coordinates>21.0,55.8 21.2,55.85</coordinates></LineString></Placemark>"
            + "<Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>21.05,55.82 21.15,55.82 21.1,56.0 21.05,55.82"
            + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark></Folder></Document></kml>";
    /**
     * Spans every coordinate in KML: latitudes 55.8 to 56.0 and longitudes 21.0 to 21.2. KML lists
     * longitude first, so 21.1,55.9 is the point at (55.9, 21.1).
     */
    private static final LatLngBounds KML_BOUNDS = new LatLngBounds(new LatLng(55.8, 21.0), new LatLng(56.0, 21.2));


    @Test
    public void kmlOpenedAsDocumentIsLaidOnTheMapAndFramed() throws Exception {
        MainActivity activity = startMain();
        GoogleMap map = activity.mMap;
        // Markers already on the map are counted so later checks work on the difference.
        int markers = map.getMarkers().size();
        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_kmz));
        IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(30, open.requestCode);
        // An empty file fails with error code 027 in a snackbar and adds nothing to the map.
        reply(activity, open, Uri.fromFile(write(new File(app.getCacheDir(), "empty.kml"), "")));
        assertTrue(snackbars(activity).stream().anyMatch(s -> s.startsWith("Error code:027")));
        assertEquals(markers, map.getMarkers().size());
        assertTrue(map.getPolylines().isEmpty() && map.getPolygons().isEmpty());

        // a document of the phone's external storage provider is read where it lies
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = "com.android.externalstorage.documents";
        // Answering the documents provider interface with this authority makes it resolve as an
        // installed documents provider.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        write(new File(Environment.getExternalStorageDirectory(), "folder/lake.kml"), KML);
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Afolder%2Flake.kml");
        // The supplier gives a fresh stream on each open, so the document can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(document, () -> new ByteArrayInputStream(KML.getBytes()));
        // The same request is answered again, now with the document Uri; each result is handled on
        // its own.
        reply(activity, open, document);
        assertFalse(new File(app.getCacheDir(), "lake.kml").exists()); // no copy made
        assertKmlShown(map, markers);
    }

    @Test
    public void olderAndroidPicksKmlInFileChooser() throws Exception {
        asAndroid10();
        MainActivity activity = startMain();
        int markers = activity.mMap.getMarkers().size();
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "lake.kml"), KML);
        // The same content under .txt checks that the chooser filters by extension, not by
        // content.
        write(new File(root, "lake.txt"), KML);
        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_kmz));
        FileChooser chooser = open(activity, FileChooser.class);
        assertEquals(8, requestCode());
        ListView list = chooser.findViewById(R.id.file_chooser_list);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i));
        }
        assertFalse(names.contains("lake.txt"));
        int row = names.indexOf("lake.kml");
        assertTrue(row >= 0);
        // No row view is passed; the position alone selects the file.
        list.performItemClick(null, row, row);
        handBack(activity, chooser);
        assertTrue(snackbars(activity).contains("KML layer added"));
        assertKmlShown(activity.mMap, markers);
    }

    private static void assertKmlShown(GoogleMap map, int markersBefore) {
        assertEquals(markersBefore + 1, map.getMarkers().size());
        assertEquals(new LatLng(55.9, 21.1), map.getMarkers().get(markersBefore).getPosition());
        assertEquals(1, map.getPolylines().size());
        assertEquals(1, map.getPolygons().size());
        // The framing only has to land inside the bounds, not on an exact centre.
        assertTrue(KML_BOUNDS.contains(map.getCameraPosition().target));
    }
}
