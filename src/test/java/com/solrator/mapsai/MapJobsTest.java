/*
 * Exercises MainActivity beyond places and routes: first-run consent, map type, camera and
 * equipment markers restored from config and saved on stop, the toolbar buttons and double back to
 * exit, the measuring tool, the settings screen and the clean-layers dialog. Most tests start from
 * startMain; the consent test builds the activity through build() instead, so that it can answer
 * the consent dialog itself. Outcomes are checked both in the live activity and in config values
 * read through config(), which is what the next start reads.
 */
package com.solrator.mapsai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrator.mapsai.ui.Settings.SettingsActivity;
import com.solrator.mapsai.ui.fishingPlace.FishingPlaceListStructure;
import com.solrator.mapsai.ui.fishingPlace.FishyPlaceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** First run, map state, toolbar buttons, measure, settings and clean layers from MainActivity. */
public class MapJobsTest extends AppTest {

    @Test
    public void firstRunAsksForConsentUntilAccepted() {
        // Declining leaves no map and opens a warning with request 102 and style 0; OK on it
        // finishes the activity, and no consent is stored.
        MainActivity declined = build();
        answerConsent(declined, DialogInterface.BUTTON_NEGATIVE);
        assertNull(declined.mMap);
        MyDialogActivity warning = open(declined, MyDialogActivity.class);
        assertEquals(102, requestCode());
        assertEquals(0, warning.getIntent().getIntExtra("styleCode", -1));
        warning.findViewById(R.id.dialog_ok).performClick();
        handBack(declined, warning);
        assertTrue(declined.isFinishing());
        assertEquals("", config().readConfigValue("data_collection_explanation"));

        // Accepting stores "1" and the map gets created.
        MainActivity accepted = build();
        answerConsent(accepted, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", config().readConfigValue("data_collection_explanation"));
        assertNotNull(accepted.mMap);

        // With consent stored, the next build shows no dialog and creates the map at once.
        MainActivity second = build();
        assertNull(consent(second));
        assertNotNull(second.mMap);
    }

    @Test
    public void mapStateComesBackAndIsSavedOnStop() {
        // Set before start: map type 1 shows as hybrid, the start position as lat;lng, and
        // equipment as a flat lat,lng list read in pairs.
        config().changeConfigValue("map_type", "1");
        config().changeConfigValue("start_position", "55.5;24.5");
        config().changeConfigValue("start_zoom", "12.0");
        config().changeConfigValue("EquipmentsCoordinates", "55.1,24.1,55.2,24.2");
        MainActivity main = startMain();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.mMap.getMapType());
        assertCamera(main, new LatLng(55.5, 24.5), 12);
        assertEquals(Arrays.asList(new LatLng(55.1, 24.1), new LatLng(55.2, 24.2)), positions(main.listOfMarkers));

        main.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(56, 23), 9, 0, 0)));
        contextMenu(main, new LatLng(56.1, 23.1), 1);
        // Pausing and stopping saves the moved camera and the equipment marker added through the
        // context menu.
        controller.pause().stop();

        MainActivity next = startMain();
        // The next start restores the moved camera, not the configured start_position.
        assertCamera(next, new LatLng(56, 23), 9);
        assertEquals(Arrays.asList(new LatLng(55.1, 24.1), new LatLng(55.2, 24.2), new LatLng(56.1, 23.1)),
                positions(next.listOfMarkers));
    }

    @Test
    public void toolbarButtonsSwitchAndBackTwiceExits() {
        MainActivity main = startMain();
        View fullScreen = main.findViewById(R.id.button_full_screen);
        fullScreen.performClick();
        // Full screen hides the toolbar; a second click shows it again.
        assertEquals(View.GONE, main.toolbar.getVisibility());
        fullScreen.performClick();
        assertEquals(View.VISIBLE, main.toolbar.getVisibility());
        main.findViewById(R.id.button_rotate_map).performClick();
        assertTrue(main.rotate_map);
        main.findViewById(R.id.button_rotate_map).performClick();
        assertFalse(main.rotate_map);

        // follow off: the location marker moves, the camera stays
        LatLng camera = main.mMap.getCameraPosition().target;
        main.findViewById(R.id.button_follow).performClick();
        assertFalse(main.follow_location);
        locate(55.9, 21.1);
        assertEquals(new LatLng(55.9, 21.1), main.myLocationMarker.getPosition());
        assertEquals(camera, main.mMap.getCameraPosition().target);
        main.findViewById(R.id.button_follow).performClick();
        assertTrue(main.follow_location);

        // The first back only toasts; a second back finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.message_press_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void measureFollowsTheDraggedMarkersUntilDeleted() {
        MainActivity main = startMain();
        main.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(55, 24), 14, 0, 0)));
        main.onNavigationItemSelected(drawerItem(main, R.id.menu_measure));
        main.onNavigationItemSelected(drawerItem(main, R.id.menu_measure)); // a second start replaces the first
        // The measure markers are found by their snippets, start and end.
        Marker start = marker(main, "start");
        Marker end = marker(main, "end");
        // The start marker is placed at the camera target.
        assertEquals(new LatLng(55, 24), start.getPosition());
        assertEquals(1, main.mMap.getPolylines().size());
        assertEquals(Arrays.asList(start.getPosition(), end.getPosition()), main.measure_line.getPoints());
        TextView text = main.findViewById(R.id.measure_txt);
        // Spaces are stripped, so the shown text compares with distanceText's form, e.g. "1234m".
        assertEquals(distanceText(start, end), text.getText().toString().replace(" ", ""));
        // one shared info window: a marker with an empty snippet shows none of the previous text
        start.showInfoWindow();
        Marker blank = main.mMap.addMarker(new MarkerOptions().position(new LatLng(55.3, 24.3)).snippet(""));
        blank.showInfoWindow();
        assertEquals("", ((TextView) blank.getInfoWindowView().findViewById(R.id.snippet)).getText().toString());
        main.mMap.longPress(new LatLng(55.01, 24.01)); // no context menu while measuring
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        assertTrue(main.mMap.dragMarker(end, new LatLng(55.2, 24.1)));
        assertTrue(main.mMap.dragMarker(start, new LatLng(55.01, 24.02)));
        // Dragging either marker updates both the line and the text.
        assertEquals(Arrays.asList(new LatLng(55.01, 24.02), new LatLng(55.2, 24.1)), main.measure_line.getPoints());
        assertEquals(distanceText(start, end), text.getText().toString().replace(" ", ""));

        View delete = main.findViewById(R.id.activity_main_delete_btn);
        // Delete removes both markers and the line, hides itself and clears the text.
        delete.performClick();
        assertFalse(main.mMap.getMarkers().contains(start) || main.mMap.getMarkers().contains(end));
        assertTrue(main.mMap.getPolylines().isEmpty());
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals("", text.getText().toString());
    }

    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        // Preset so the first settings check finds the alarm box ticked.
        config().changeConfigValue("depth_alarm", "1");
        MainActivity main = startMain();
        // Two Google accounts; spinner index 1 picks the second one.
        shadowOf(AccountManager.get(app)).addAccount(new Account("a@b.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("c@d.com", "com.google"));
        // Shown 010: only the alarm is ticked; set 111 ticks all three.
        settings(main, "010", "111", 1);
        for (String key : new String[]{"map_type", "depth_alarm", "bathymetry_markers"}) {
            assertEquals("1", config().readConfigValue(key));
        }
        assertEquals("c@d.com", config().readConfigValue("activeGoogleAccount"));
        // The chosen account name is also kept in MainActivity.androidId.
        assertEquals("c@d.com", MainActivity.androidId);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.mMap.getMapType());
        assertTrue(main.depthAlarm);
        List<LatLng> lakes = new ArrayList<>(); // the bundled list: 6 lines of 7 fields
        for (String line : new String(app.getResources().openRawResource(R.raw.bat_sarasas_new).readAllBytes()).split("\n")) {
            String[] f = line.trim().split(";");
            // Fields 5 and 6 of each line hold the lake's latitude and longitude.
            lakes.add(new LatLng(Double.parseDouble(f[5]), Double.parseDouble(f[6])));
        }
        assertEquals(6, lakes.size());
        assertEquals(lakes, positions(main.bathymetryMarkers));
        List<Marker> shown = new ArrayList<>(main.bathymetryMarkers);
        assertTrue(main.mMap.getMarkers().containsAll(shown));

        // no account: "" comes back; markers off take them off the map
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        // Shown 111 confirms the first save stuck; 000 clears all three.
        settings(main, "111", "000", 0);
        assertEquals("", config().readConfigValue("activeGoogleAccount"));
        assertEquals("", MainActivity.androidId);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, main.mMap.getMapType());
        assertFalse(main.depthAlarm);
        // removeAll returns false here because none of the bathymetry markers remain on the map.
        assertFalse(main.mMap.getMarkers().removeAll(shown));
    }

    @Test
    public void cleanRemovesOnlyTheChosenLayers() {
        // Set so the clean can be seen clearing it.
        config().changeConfigValue("checked_lake", "old.zv");
        MainActivity main = startMain();
        contextMenu(main, new LatLng(55.1, 24.1), 1);
        Marker equipment = main.listOfMarkers.get(0);
        contextMenu(main, new LatLng(55.2, 24.2), 0);
        FishyPlaceActivity place = open(main, FishyPlaceActivity.class);
        ListView fishes = place.findViewById(R.id.listView_fishes);
        ((FishingPlaceListStructure) fishes.getAdapter().getItem(0)).setSelected(true);
        place.findViewById(R.id.floatingButtonAddFishyPlace).performClick();
        handBack(main, place);
        Marker fish = main.listOfFishingPlaceMarkers.get(0);

        MyDialogActivity dialog = clean(main);
        dialog.findViewById(R.id.check_clean_fish).performClick();
        // Cancel keeps every marker even with a box ticked.
        dialog.findViewById(R.id.dialog_cancel).performClick();
        handBack(main, dialog);
        assertEquals(Arrays.asList(equipment, fish), main.mMap.getMarkers());

        dialog = clean(main);
        dialog.findViewById(R.id.check_clean_bathymetry).performClick();
        dialog.findViewById(R.id.check_clean_equipment).performClick();
        // OK with bathymetry and equipment ticked removes the equipment marker and clears
        // checked_lake, keeping the fish place.
        dialog.findViewById(R.id.dialog_ok).performClick();
        handBack(main, dialog);
        assertEquals(Arrays.asList(fish), main.mMap.getMarkers());
        assertEquals(Arrays.asList(fish), main.listOfFishingPlaceMarkers);
        assertTrue(main.listOfMarkers.isEmpty());
        assertEquals("", config().readConfigValue("checked_lake"));
    }

    private MainActivity build() {
        // setup runs the lifecycle through resume; idle then lets posted work, such as the consent
        // dialog, run.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void answerConsent(MainActivity main, int button) {
        consent(main).getButton(button).performClick();
        idle();
    }

    /** Settings: checks the shown hybrid / alarm / markers boxes ('1' ticked), ticks them as set, picks the account row, saves. */
    private void settings(MainActivity main, String shown, String set, int account) {
        main.onNavigationItemSelected(drawerItem(main, R.id.menu_settings));
        SettingsActivity settings = open(main, SettingsActivity.class);
        assertEquals(17, requestCode());
        int[] ids = {R.id.settings_hybrid, R.id.settings_depth_alarm, R.id.settings_bathymetry_markers};
        for (int i = 0; i < 3; i++) {
            CheckBox box = settings.findViewById(ids[i]);
            // Each box must first show the stored value, then is set to the new one.
            assertEquals(shown.charAt(i) == '1', box.isChecked());
            box.setChecked(set.charAt(i) == '1');
        }
        ((Spinner) settings.findViewById(R.id.settings_account)).setSelection(account);
        settings.findViewById(R.id.settings_save).performClick();
        handBack(main, settings);
    }

    private MyDialogActivity clean(MainActivity main) {
        main.findViewById(R.id.button_clean_map).performClick();
        MyDialogActivity dialog = open(main, MyDialogActivity.class);
        assertEquals(16, requestCode());
        assertEquals(3, dialog.getIntent().getIntExtra("styleCode", -1));
        return dialog;
    }

    private static Marker marker(MainActivity main, String snippet) {
        List<Marker> found = new ArrayList<>(main.mMap.getMarkers());
        // Exactly one marker must carry the snippet.
        found.removeIf(m -> !snippet.equals(m.getSnippet()));
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static String distanceText(Marker a, Marker b) {
        float[] d = new float[1];
        Location.distanceBetween(a.getPosition().latitude, a.getPosition().longitude,
                b.getPosition().latitude, b.getPosition().longitude, d);
        // Under 10 km the metres are truncated, e.g. 1234.7 becomes "1234m"; otherwise whole
        // metres are divided by 1000 to one decimal, e.g. 12345.6 becomes "12.3km".
        return d[0] < 10000 ? (int) d[0] + "m" : String.format("%.1fkm", (int) d[0] / 1000f);
    }

    private static void assertCamera(MainActivity main, LatLng target, float zoom) {
        assertEquals(target, main.mMap.getCameraPosition().target);
        // Zoom is a float, so it is compared within a small tolerance.
        assertEquals(zoom, main.mMap.getCameraPosition().zoom, 0.001);
    }

    private static List<LatLng> positions(List<Marker> markers) {
        return markers.stream().map(Marker::getPosition).collect(Collectors.toList());
    }
}
