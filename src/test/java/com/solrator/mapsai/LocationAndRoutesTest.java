/*
 * Covers the live location marker and speed readout, and routes drawn by long presses while the
 * route switch is on, then saved and opened again. A route file holds the length text on its first
 * line and all points as one semicolon-separated lat;lng list on the second, as ABC shows. On
 * newer Android saving and opening go through document intents whose Uri is backed by an in-memory
 * stream from document(); on Android 10 routes go to a folder on external storage and are picked
 * in RoutesActivity. The static helpers and points are shared with KmlTest.
 */
package com.solrator.mapsai;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Switch;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrator.mapsai.ui.routes.RoutesActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** Live location and routes; tracks are in TracksTest, KML in KmlTest. */
public class LocationAndRoutesTest extends AppTest {
    /**
     * Three points about 111 m apart in latitude, C also shifted east; ABC lists them in file
     * order.
     */
    static final LatLng A = new LatLng(54.0, 25.0), B = new LatLng(54.001, 25.0), C = new LatLng(54.002, 25.001);
    static final String ABC = "54.0;25.0;54.001;25.0;54.002;25.001";

    @Test
    public void gpsFixesMoveTheLocationMarkerAndShowTheSpeed() throws Exception {
        MainActivity activity = startMain();
        locate(54.0, 25.0);
        Marker me = activity.myLocationMarker;
        assertEquals(A, me.getPosition());
        // The first fix has nothing to compare with, so the speed reads 0.
        assertEquals("0 km/h", activity.textViewSpeed.getText().toString());
        locate(C.latitude, C.longitude);
        assertEquals(C.latitude, activity.currentLat, 0);
        assertEquals(C.longitude, activity.currentLng, 0);
        assertSame(me, activity.myLocationMarker);
        assertEquals(C, me.getPosition());
        assertEquals(C, activity.mMap.getCameraPosition().target);
        assertEquals("? m", me.getSnippet()); // no bathymetry drawn: no depth
        assertEquals("7 km/h", activity.textViewSpeed.getText().toString()); // (int) (2 m/s * 3.6)
        // a less accurate fix that moves less than its accuracy only reports the speed
        locate(54.0021, 25.001, 50, 5);
        assertEquals(C, me.getPosition());
        assertEquals(C.latitude, activity.currentLat, 0);
        assertEquals("18 km/h", activity.textViewSpeed.getText().toString());
    }

    @Test
    public void routeIsDrawnSavedAsDocumentAndOpenedAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startMain();
        drawRoute(activity, A, B, C);
        assertNull(shadowOf(activity).getNextStartedActivityForResult()); // no context menu while routing
        assertEquals(asList(A, B, C), activity.route_line.getPoints());
        assertEquals(3, activity.route_points_list.size());
        assertTrue(activity.mMap.getMarkers().containsAll(activity.route_points_list));
        // meters() sums Location.distanceBetween over the legs and truncates, the same text the
        // app shows.
        String length = meters(A, B, C);
        assertEquals(length, activity.route_length_str);
        saveRoute(activity);
        IntentForResult create = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(31, create.requestCode);
        // The suggested file name ends with the length in brackets and the .rt extension.
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith("(" + length + ").rt"));
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        Uri uri = document(app, "route.rt", document);
        reply(activity, create, uri);
        waitFor(() -> snackbars(activity).contains("Route saved"));
        // Saved content: the length line, a newline, then the points.
        assertEquals(length + "\n" + ABC, document.toString());

        // a second route replaces the first and measures from its own start
        List<Marker> firstLabels = new ArrayList<>(activity.route_points_list);
        drawRoute(activity, C, B);
        // Drawing a new route takes the first route's label markers off the map.
        assertFalse(activity.mMap.getMarkers().contains(firstLabels.get(0)));
        assertEquals(2, activity.route_points_list.size());
        assertEquals(meters(C, B), activity.route_length_str);

        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_route));
        IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(32, open.requestCode);
        // Opening the saved Uri adds it as a separate added line, apart from the route being
        // drawn.
        reply(activity, open, uri);
        assertEquals(1, activity.added_route_lines.size());
        assertEquals(asList(A, B, C), activity.added_route_lines.get(0).getPoints());
        assertTrue(activity.mMap.getPolylines().contains(activity.added_route_lines.get(0)));
        assertEquals(3, activity.added_route_points_list.size());
        // a file that is no route adds nothing
        reply(activity, open, Uri.fromFile(write(new File(app.getCacheDir(), "bad.rt"), "x\nnot;a;route")));
        assertEquals(1, activity.added_route_lines.size());
    }

    @Test
    public void olderAndroidSavesRoutesToStorageAndPicksThemInRoutesScreen() throws Exception {
        asAndroid10();
        MainActivity activity = startMain();
        drawRoute(activity, A, C);
        // With storage not mounted the save is refused with error 016 and no routes_dir is stored.
        saveRoute(activity); // storage not mounted: refused
        assertTrue(snackbars(activity).stream().anyMatch(s -> s.startsWith("Error code 016")));
        assertEquals("", config().readConfigValue("routes_dir"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        drawRoute(activity, A, B, C);
        saveRoute(activity);
        File dir = new File(Environment.getExternalStorageDirectory(), "zvejys_routes");
        // A mounted save creates the folder and remembers it in config under routes_dir.
        assertEquals(dir.toString(), config().readConfigValue("routes_dir"));
        waitFor(() -> snackbars(activity).contains("Route saved"));
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // Route followed by 14 digits; the exact stamp is not asserted.
        assertTrue(saved[0].getName().matches("Route\\d{14}\\.rt"));
        assertEquals(meters(A, B, C) + "\n" + ABC, read(saved[0]));
        // A second .rt file and a .txt in the same folder: only the two .rt files may be listed,
        // and a length line of 0 is accepted.
        File other = write(new File(dir, "Route_b.rt"), "0\n55.0;26.0;55.001;26.0");
        write(new File(dir, "notes.txt"), "0\n56.0;27.0;56.001;27.0");

        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_route));
        RoutesActivity screen = open(activity, RoutesActivity.class);
        assertEquals(12, requestCode());
        ListView list = screen.findViewById(R.id.routes_list);
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount()); // the .rt files only
        // Rows are ticked by their checkbox; the result joins the ticked absolute paths with ';'
        // in list order.
        list.getChildAt(0).findViewById(R.id.track_check_box).performClick();
        list.getChildAt(1).findViewById(R.id.track_check_box).performClick();
        screen.findViewById(R.id.routes_ok).performClick();
        assertEquals(saved[0].getAbsolutePath() + ";" + other.getAbsolutePath(),
                shadowOf(screen).getResultIntent().getStringExtra("selected_routes"));
        handBack(activity, screen);
        assertEquals(2, activity.added_route_lines.size());
        assertEquals(asList(A, B, C), activity.added_route_lines.get(0).getPoints());
        assertEquals(asList(new LatLng(55.0, 26.0), new LatLng(55.001, 26.0)),
                activity.added_route_lines.get(1).getPoints());
        // Five labels: three for the first added route and two for the second.
        assertEquals(5, activity.added_route_points_list.size());
    }

    private void drawRoute(MainActivity activity, LatLng... points) {
        // The route toggle lives in the drawer item's action view; clicking it flips the switch.
        Switch route = drawerItem(activity, R.id.menu_route).getActionView().findViewById(R.id.switchRoute);
        route.performClick();
        assertTrue(route.isChecked());
        for (LatLng p : points) {
            // While routing, each long press appends one point.
            activity.mMap.longPress(p);
        }
    }

    /** Switches the route off and says yes to saving it. */
    private void saveRoute(MainActivity activity) {
        ((Switch) drawerItem(activity, R.id.menu_route).getActionView().findViewById(R.id.switchRoute)).performClick();
        MyDialogActivity dialog = open(activity, MyDialogActivity.class);
        assertEquals(15, requestCode());
        dialog.findViewById(R.id.dialog_yes).performClick();
        handBack(activity, dialog);
    }

    static void reply(Activity activity, IntentForResult request, Uri uri) {
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // idle runs the posted work so the result's effects are visible when reply returns.
        idle();
    }

    /**
     * A document Uri as a documents provider hands it out; what the app writes to it is kept in
     * content and read back from there. (A file Uri can't be written here: closing its
     * ParcelFileDescriptor needs --add-opens java.base/java.io on JDK 17.)
     */
    static Uri document(Context app, String name, ByteArrayOutputStream content) {
        // The external storage provider's authority, with the name after primary and the
        // URL-encoded colon.
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + name);
        shadowOf(app.getContentResolver()).registerOutputStream(uri, content);
        // Each open reads a snapshot of what has been written so far, so a later open sees the
        // saved route.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content.toByteArray()));
        return uri;
    }

    /** The route label / track length text for the path: (int) metres + " m". */
    static String meters(LatLng... path) {
        // Legs add up as floats and the total is cast once; e.g. legs of 111.2 and 123.4 m give
        // 234.6 and "234 m".
        float total = 0;
        float[] d = new float[1];
        for (int i = 1; i < path.length; i++) {
            Location.distanceBetween(path[i - 1].latitude, path[i - 1].longitude, path[i].latitude, path[i].longitude, d);
            total += d[0];
        }
        return (int) total + " m";
    }

    static File write(File file, String text) throws Exception {
        // Creates missing parent folders, as for folder/lake.kml.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    static String read(File file) throws Exception {
        // Decoded with the platform charset, the same one write() encodes with.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
