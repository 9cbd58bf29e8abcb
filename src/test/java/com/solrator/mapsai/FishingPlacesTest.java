/*
 * Drives MainActivity through Robolectric to check fishing places end to end: adding them from the
 * drawer or a long-press menu, searching all or filtered, deleting through a marker's info window,
 * and exporting and importing them, both as documents and through FileChooser on Android 10. Tests
 * seed the database directly through DBAdapter and read results back with rows(), which flattens
 * every stored fish row into one sorted string so assertions do not depend on cursor order. Seeded
 * dates and expected seconds both come from FORMAT and NOW, so they agree to the minute. The last
 * test covers equipment markers placed, dragged and removed from the same map.
 */
package com.solrator.mapsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrator.mapsai.ui.fishingPlace.FishyPlaceActivity;
import com.solrator.mapsai.ui.fishingPlace.FishyPlaceSearchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Fishing places (add, search, delete, export, import) and equipment markers. */
public class FishingPlacesTest extends AppTest {
    /**
     * Fish ids handed to seed(); the expected rows and snippets rely on each id resolving to the
     * name in the trailing comment.
     */
    private static final int PERCH = 15, ROACH = 31, PIKE = 33; // Ešerys, Kuoja, Lydeka
    /**
     * Minute precision: the add screen's date text has no seconds, so expected times only match
     * stored ones when both pass through this pattern.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Read once, so every date(n) and time(n) in a run shares one base instant and seeded rows
     * match the expected strings even if a minute passes between them.
     */
    private static final long NOW = System.currentTimeMillis();

    @Test
    public void addFromDrawerAndContextMenu() throws Exception {
        MainActivity a = startMain();
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_add_fish)); // no location yet: the info dialog
        // Without a fix the drawer item starts a plain activity rather than one for result, so the
        // next started intent holds the message extra.
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(MyDialogActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(a.getString(R.string.message_no_coordinates_to_add_fishing_place), info.getStringExtra("text"));

        // Once a fix exists, the same drawer item opens FishyPlaceActivity for result with request
        // code 6.
        locate(54.9, 23.9);
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_add_fish));
        FishyPlaceActivity add = open(a, FishyPlaceActivity.class);
        assertEquals(6, requestCode());
        // Saving with no fish ticked shows a toast, keeps the screen open and writes nothing, as
        // the next three asserts check.
        add.findViewById(R.id.floatingButtonAddFishyPlace).performClick(); // no fish ticked
        assertEquals(a.getString(R.string.activity_fishing_place_info2), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(rows().isEmpty());
        tick(add.findViewById(R.id.listView_fishes), "Ešerys", "Lydeka");
        ((RatingBar) add.findViewById(R.id.ratingBar1)).setRating(4);
        ((EditText) add.findViewById(R.id.editTextComments)).setText("by the reeds");
        // The screen prefills the date; it is read back so the expected row is built from the same
        // minute-precision text.
        String date = ((TextView) add.findViewById(R.id.dateFishig_date)).getText().toString();
        add.findViewById(R.id.floatingButtonAddFishyPlace).performClick();
        handBack(a, add);
        // FORMAT turns the form's text into milliseconds and /1000 gives the seconds the database
        // keeps; the trailing space separates the fish name, and each ticked fish gets its own
        // row.
        String place = "54.9,23.9 " + FORMAT.parse(date).getTime() / 1000 + " 4 by the reeds ";
        assertEquals(Arrays.asList(place + "Ešerys", place + "Lydeka"), rows());
        Marker fish = a.listOfFishingPlaceMarkers.get(0);
        assertTrue(a.mMap.getMarkers().contains(fish) && fish.getPosition().equals(new LatLng(54.9, 23.9)));
        // The add path joins fish names with ", ", while search results in searchAllAndFiltered
        // join them with "," only.
        assertEquals("Date: " + date + "\nFish: Ešerys, Lydeka\nVote: 4\nComment: by the reeds\n", fish.getSnippet());

        // A second place at the long-pressed point rather than at the fix; its single fish adds
        // one row, giving three in all.
        contextMenu(a, new LatLng(54.5, 24.1), 0); // "1000": a place at the pressed point
        add = open(a, FishyPlaceActivity.class);
        assertEquals(6, requestCode());
        tick(add.findViewById(R.id.listView_fishes), "Kuoja");
        add.findViewById(R.id.floatingButtonAddFishyPlace).performClick();
        handBack(a, add);
        assertEquals(3, rows().size());
        Marker second = a.listOfFishingPlaceMarkers.get(1);
        assertEquals(new LatLng(54.5, 24.1), second.getPosition());
        assertTrue(second.getSnippet().contains("Fish: Kuoja\n"));
    }

    @Test
    public void searchAllAndFiltered() throws Exception {
        // Four places aged 0, 10, 800 and 0 days; the filtered search below must drop the 800-day
        // one by time and the roach one by fish, keeping two.
        seed(54.1, 23.1, 0, 5, "both", PERCH, PIKE);
        seed(54.2, 23.2, 10, 3, "recent pike", PIKE);
        seed(54.3, 23.3, 800, 2, "old pike", PIKE);
        seed(54.4, 23.4, 0, 1, "roach", ROACH);
        // android.text.format.Time reads Robolectric's clock (near 1970 at start); the dates use the wall clock
        assertTrue(SystemClock.setCurrentTimeMillis(System.currentTimeMillis()));
        MainActivity a = startMain();
        List<Marker> places = a.listOfFishingPlaceMarkers;
        // The unfiltered search draws one marker per place, not per fish row, hence 4 for 5 rows.
        search(a, false, 0, null);
        assertEquals(4, places.size());
        assertTrue(places.get(0).getSnippet().contains("Fish: Ešerys,Lydeka\nVote: 5\n"));

        search(a, true, 2, "Lydeka"); // pike in the last month
        // Only markers carrying a tag are counted, so untagged markers on the map do not affect
        // the count.
        assertEquals(2, a.mMap.getMarkers().stream().filter(m -> m.getTag() != null).count());
        // A place with several fish still matches a single-fish filter and its snippet lists all
        // of them.
        assertEquals("Date: " + date(0) + "\nFish: Ešerys,Lydeka\nVote: 5\nComment: both\n",
                places.get(0).getSnippet());
        assertTrue(places.get(1).getSnippet().endsWith("Fish: Lydeka\nVote: 3\nComment: recent pike\n"));
    }

    @Test
    public void deleteThroughInfoWindow() throws Exception {
        seed(54.1, 23.1, 0, 5, "keep", PERCH);
        // The dropped place has two fish, so deleting it must remove both of its rows.
        seed(54.2, 23.2, 0, 3, "drop", PIKE, ROACH);
        MainActivity a = startMain();
        search(a, false, 0, null);
        Marker drop = a.listOfFishingPlaceMarkers.get(1);
        assertTrue(drop.getSnippet().contains("drop"));
        // The first round answers no and must change nothing; the second answers yes. Each round
        // reopens the info window and expects request code 18.
        for (int button : new int[]{R.id.dialog_no, R.id.dialog_yes}) {
            a.mMap.clickMarker(drop);
            assertTrue(a.mMap.clickInfoWindow(drop));
            confirm(a, 18, button);
        }
        // After yes the marker leaves the map and the list, and of the three rows only the kept
        // place's one remains.
        assertFalse(a.mMap.getMarkers().contains(drop));
        assertEquals(1, a.listOfFishingPlaceMarkers.size());
        assertEquals(Collections.singletonList("54.1,23.1 " + time(0) + " 5 keep Ešerys"), rows());
    }

    @Test
    public void exportAndImportThroughDocuments() throws Exception {
        // The rows as stored before export, kept to compare with what the import restores.
        List<String> before = seedTwo();
        MainActivity a = startMain();
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_export));
        IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals(35, create.requestCode);
        File out = new File(app.getCacheDir(), "export.txt");
        // the provider's stream: a file Uri's descriptor would need java.io opened to Robolectric
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.fromFile(out), new FileOutputStream(out));
        // Handing back the chosen Uri starts the export; waitFor polls until the snackbar reports
        // the count.
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        waitFor(() -> snackbars(a).contains("Exported places: 2"));
        String text = Files.readString(out.toPath());
        // One place per line: lat;lng;seconds;comma-joined fish;vote;comment, with no newline
        // after the last line; the second place's empty comment leaves a trailing ';'.
        assertEquals("54.1;23.1;" + time(0) + ";Ešerys,Lydeka;5;both\n54.2;23.2;" + time(3) + ";Kuoja;2;", text);

        emptyDatabase();
        File in = new File(app.getCacheDir(), "import.txt");
        // an unknown fish name is skipped, and the lines after it are still read
        Files.writeString(in.toPath(), "54.4;23.4;" + time(0) + ";Karpis,Undinė;4\n" + text + "\n54.3;23.3;" + time(0) + ";Lydeka\n");
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_import));
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(36, open.requestCode);
        shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(in)));
        // The first line yields one row for its known fish; its missing comment leaves the double
        // space before the name.
        before.add("54.4,23.4 " + time(0) + " 4  Karpis");
        assertEquals(before, rows()); // the 4-field line is skipped
    }

    @Test
    public void exportAndImportThroughFileChooserOnAndroid10() throws Exception {
        // On Android 10 export and import go through FileChooser, so request codes 10 and 11
        // replace 35 and 36.
        asAndroid10();
        List<String> before = seedTwo();
        File folder = new File(Environment.getExternalStorageDirectory(), "fishing");
        // The folder must exist for the chooser to list it; mkdirs returning true also shows it
        // was not already there.
        assertTrue(folder.mkdirs());
        MainActivity a = startMain();
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_export));
        FileChooser chooser = open(a, FileChooser.class);
        assertEquals(10, requestCode());
        // Entering the folder and confirming exports into it under a generated name.
        click(chooser, "fishing/");
        chooser.findViewById(R.id.file_chooser_confirm).performClick();
        handBack(a, chooser);
        waitFor(() -> snackbars(a).contains("Exported places: 2"));
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // Fish_ followed by 12 digits; the exact stamp is not asserted.
        assertTrue(files[0].getName().matches("Fish_\\d{12}\\.txt"));

        emptyDatabase();
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_import));
        chooser = open(a, FileChooser.class);
        assertEquals(11, requestCode());
        click(chooser, "fishing/");
        // In import mode clicking the file picks it and hands back without a confirm button.
        click(chooser, files[0].getName());
        handBack(a, chooser);
        // The round trip restores exactly the seeded rows.
        assertEquals(before, rows());
    }

    @Test
    public void withNoFishInTheDatabaseItsMessageRowCanBeTicked() {
        // Opening and closing DBAdapter first creates the database and its tables, so the raw
        // delete below finds the Fishes table.
        new DBAdapter(app).open().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DBAdapter.DATABASE_NAME).getPath(), null, 0);
        db.execSQL("delete from Fishes");
        db.close();
        MainActivity a = startMain();
        String message = a.getString(R.string.activity_fishing_place_info3);
        // With no fish the list's only row is the message; ticking it still lets the search run,
        // and it finds no places.
        search(a, true, 0, message);
        assertTrue(a.listOfFishingPlaceMarkers.isEmpty());

        locate(54.9, 23.9);
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_add_fish));
        FishyPlaceActivity add = open(a, FishyPlaceActivity.class);
        tick(add.findViewById(R.id.listView_fishes), message);
        add.findViewById(R.id.floatingButtonAddFishyPlace).performClick();
        // With only the message row ticked, saving finishes the screen instead of showing the
        // nothing-ticked toast.
        assertTrue(add.isFinishing());
    }

    @Test
    public void equipmentMarkers() {
        MainActivity a = startMain();
        locate(54.9, 23.9);
        // With a fix, the add-equipment item drops a marker at the location; context menu item 1
        // then adds a second one at the pressed point.
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_add_equipment));
        contextMenu(a, new LatLng(54.8, 23.8), 1); // "0100"
        assertEquals(2, a.listOfMarkers.size());
        Marker atLocation = a.listOfMarkers.get(0), atPoint = a.listOfMarkers.get(1);
        assertEquals(new LatLng(54.9, 23.9), atLocation.getPosition());
        assertEquals(new LatLng(54.8, 23.8), atPoint.getPosition());
        assertTrue(atLocation.isDraggable() && a.mMap.getMarkers().containsAll(a.listOfMarkers));

        // Item 3 reports the depth at the point; with no bathymetry loaded the toast shows an
        // unknown depth.
        contextMenu(a, new LatLng(54.7, 23.7), 3); // "0001", no bathymetry
        assertEquals("? m", ShadowToast.getTextOfLatestToast());

        // Clicking a dragged equipment marker asks with request 9; the dialog's intent carries the
        // dragged latitude, so the drag was seen, and yes removes that marker alone.
        assertTrue(a.mMap.dragMarker(atPoint, new LatLng(54.85, 23.85)));
        a.mMap.clickMarker(atPoint);
        assertEquals(54.85, confirm(a, 9, R.id.dialog_yes).getDoubleExtra("marker_latitude", 0), 1e-9);
        assertEquals(Collections.singletonList(atLocation), a.listOfMarkers);
        assertFalse(a.mMap.getMarkers().contains(atPoint));

        a.onNavigationItemSelected(drawerItem(a, R.id.menu_add_equipment));
        contextMenu(a, new LatLng(54.7, 23.7), 2); // "0010": confirm, then all go
        confirm(a, 51, R.id.dialog_yes);
        assertTrue(a.listOfMarkers.isEmpty());
        // Only the location marker is left on the map.
        assertEquals(Collections.singletonList(a.myLocationMarker), a.mMap.getMarkers());
    }

    /** The yes/no dialog (style 2): press the button, hand back. */
    private Intent confirm(MainActivity a, int request, int button) {
        MyDialogActivity dialog = open(a, MyDialogActivity.class);
        assertEquals(request, requestCode());
        assertEquals(2, dialog.getIntent().getIntExtra("styleCode", 0));
        dialog.findViewById(button).performClick();
        handBack(a, dialog);
        // The dialog's own intent is returned so callers can read extras such as the marker
        // position.
        return dialog.getIntent();
    }

    /**
     * With filter false the default search-all choice is kept; with filter true timeRange is a
     * spinner index and fish is the text of one list row. Request code 7.
     */
    private void search(MainActivity a, boolean filter, int timeRange, String fish) {
        a.onNavigationItemSelected(drawerItem(a, R.id.menu_find_fish));
        FishyPlaceSearchActivity s = open(a, FishyPlaceSearchActivity.class);
        assertEquals(7, requestCode());
        if (filter) {
            s.findViewById(R.id.radioButtonFilter).performClick();
            ((Spinner) s.findViewById(R.id.spinner_Time)).setSelection(timeRange, false);
            tick(s.findViewById(R.id.listView_fishes), fish);
        }
        s.findViewById(R.id.floatingButtonFindFishyPlace).performClick();
        handBack(a, s);
    }

    private static void tick(ListView list, String... fish) {
        // populateItems lays out the rows so they can be found by text; clicking a row's checkbox,
        // not the row itself, is what ticks a fish.
        shadowOf(list).populateItems();
        for (String name : fish) {
            shadowOf(list).findItemContainingText(name).findViewById(R.id.track_check_box).performClick();
        }
    }

    /**
     * Rows are matched by visible text, so folder names keep their trailing slash, as in
     * "fishing/".
     */
    private static void click(FileChooser chooser, String name) {
        ListView list = chooser.findViewById(R.id.file_chooser_list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(name));
    }

    /** The screen's date days back, and the seconds the database keeps. */
    private static String date(int daysBack) {
        // Example: daysBack 800 gives 800 * 86400000 = 69120000000 ms, past the int range, which
        // the long literal keeps from overflowing.
        return FORMAT.format(new Date(NOW - daysBack * 86400000L));
    }

    private static long time(int daysBack) throws ParseException {
        // Parsing the formatted text drops the seconds, so this equals what the app stores for the
        // same date text.
        return FORMAT.parse(date(daysBack)).getTime() / 1000;
    }

    /**
     * Opens and closes its own DBAdapter on each call, so places can be seeded before any activity
     * starts.
     */
    private void seed(double lat, double lng, int daysBack, int vote, String comment, int... fish) {
        DBAdapter db = new DBAdapter(app).open();
        db.insertData("", lat, lng, date(daysBack), vote, comment, 0, fish);
        db.close();
    }

    /** Two places for export: the second has no comment, which the file keeps as 5 fields. */
    private List<String> seedTwo() {
        seed(54.1, 23.1, 0, 5, "both", PERCH, PIKE);
        seed(54.2, 23.2, 3, 2, "", ROACH);
        return rows();
    }

    /**
     * Asserting emptiness ensures the later import is compared against only what it wrote.
     */
    private void emptyDatabase() {
        DBAdapter db = new DBAdapter(app).open();
        db.deleteAll();
        db.close();
        assertTrue(rows().isEmpty());
    }

    /** One "lat,lng time vote comment fish" line per fish of each place, sorted. */
    private List<String> rows() {
        DBAdapter db = new DBAdapter(app).open();
        Cursor c = db.getAllData();
        List<String> rows = new ArrayList<>();
        // Columns are read by position: 2 and 3 coordinates, 4 the date in seconds, 5 the vote, 6
        // the comment and 8 the fish name, as the expected strings show.
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            rows.add(c.getDouble(2) + "," + c.getDouble(3) + " " + c.getLong(4) + " " + c.getInt(5) + " "
                    + c.getString(6) + " " + c.getString(8));
        }
        c.close();
        db.close();
        // Sorting makes comparisons independent of the order in which the cursor returns rows.
        Collections.sort(rows);
        return rows;
    }
}
