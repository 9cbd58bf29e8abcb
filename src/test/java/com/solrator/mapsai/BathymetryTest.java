/*
 * Drives the app through its bathymetry features, with lake files written into the app's files
 * folder. One test walks the lake choice and the licence screen with wrong and empty keys. Another
 * builds a .zv3d archive and checks unzipping and that its licence matches a bare .zv. The last
 * draws a lake, moves the GPS fix across its rings, and checks the depth snippet, the isobath
 * labels, the shallow-water alarm and its setting.
 */
package com.solrator.mapsai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.solrator.bathymetry.Lake;
import com.solrator.mapsai.ui.Settings.SettingsActivity;
import com.solrator.mapsai.ui.bathymetry.BathymetryActivity;
import com.solrator.mapsai.ui.license.LicenseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The depth under the location, bathymetry and the licence. */
public class BathymetryTest extends AppTest {
    // shore ring 1 m with the deep ring as its hole; deep ring 6 m with an island; a pit 12 m, no label
    static final String LAKE = "<Lake><Maxd>20</Maxd>"
            + "<P><d>1_0-1;1</d><c>25.00,54.00,25.10,54.00,25.10,54.10,25.00,54.10</c><h>1</h></P>"
            + "<P><d>5.5_6;6</d><c>25.03,54.03,25.07,54.03,25.07,54.07,25.03,54.07</c>"
            + "<h>25.045,54.045,25.055,54.045,25.055,54.055,25.045,54.055</h></P>"
            + "<P><d>12_12;0</d><c>25.20,54.00,25.30,54.00,25.30,54.10</c></P></Lake>";

    /**
     * The folder the bathymetry screen lists, under the app's files folder.
     */
    private File lakes() {
        return new File(app.getFilesDir(), "batimetrija");
    }

    /**
     * Creates missing parent folders first, so tests can write into the lake folder before it
     * exists.
     */
    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Opens the bathymetry screen from the drawer; MainActivity starts it with request code 1.
     */
    private BathymetryActivity chooseLake(MainActivity activity) {
        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_bathymetry));
        BathymetryActivity screen = open(activity, BathymetryActivity.class);
        assertEquals(1, requestCode());
        return screen;
    }

    @Test
    public void unlicensedLakeAsksForAKeyAndRefusesWrongAndEmptyKeys() throws Exception {
        // A ten-character licences value; the failed key attempts below must leave it unchanged.
        config().changeConfigValue("licenses", "aaaaaaaaaa");
        MainActivity activity = startMain();
        BathymetryActivity empty = chooseLake(activity);
        // No lake files exist yet, so the empty view is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.bathymetry_empty).getVisibility());

        File lake = write(new File(lakes(), "lake.zv"), LAKE.getBytes(StandardCharsets.UTF_8));
        write(new File(lakes(), "deep.zv3d"), new byte[1]);
        write(new File(lakes(), "notes.txt"), new byte[1]);
        BathymetryActivity screen = chooseLake(activity);
        ListView list = screen.findViewById(R.id.bathymetry_list);
        // Only .zv and .zv3d files are listed, so notes.txt is left out, and names are sorted with
        // "deep.zv3d" before "lake.zv".
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("deep.zv3d", list.getAdapter().getItem(0));
        assertEquals("lake.zv", list.getAdapter().getItem(1));
        shadowOf(list).performItemClick(1);
        handBack(activity, screen);
        // Handing back the choice stores the lake's name under checked_lake.
        assertEquals("lake.zv", config().readConfigValue("checked_lake"));

        // The unlicensed lake makes MainActivity open the licence screen next, with request code
        // 3, the lake name, its full path and a ten-character licenses extra.
        LicenseActivity license = open(activity, LicenseActivity.class);
        assertEquals(3, requestCode());
        assertEquals("lake.zv", license.getIntent().getStringExtra("checked_lake"));
        assertEquals(lake.getPath(), license.getIntent().getStringExtra("BATHYMETRY_PATH"));
        String expected = license.getIntent().getStringExtra("licenses");
        assertEquals(10, expected.length());
        EditText key = license.findViewById(R.id.license_key);
        TextView message = license.findViewById(R.id.license_message);
        // A wrong key shows a message and keeps the screen open without writing the licences
        // config.
        key.setText("0123456789");
        license.findViewById(R.id.license_ok).performClick();
        assertEquals(license.getString(R.string.license_wrong_key), message.getText().toString());
        assertFalse(license.isFinishing());
        assertEquals("aaaaaaaaaa", config().readConfigValue("licenses"));
        // An empty key gets its own message, again with nothing stored.
        key.setText("");
        license.findViewById(R.id.license_ok).performClick();
        assertEquals(license.getString(R.string.license_empty_key), message.getText().toString());
        assertFalse(license.isFinishing());
        assertEquals("aaaaaaaaaa", config().readConfigValue("licenses"));
        // None of the screen's text views may show the licenses extra from the intent.
        for (int id : new int[] {R.id.license_lake, R.id.license_account, R.id.license_message, R.id.license_key}) {
            assertFalse(((TextView) license.findViewById(id)).getText().toString().contains(expected));
        }
        // Finished without setResult, the screen returns RESULT_CANCELED, and no polygons are
        // drawn.
        license.finish();
        handBack(activity, license);
        assertTrue(activity.mMap.getPolygons().isEmpty());

        // the same lake again: it is marked, and still needs its key
        screen = chooseLake(activity);
        // The stored checked_lake preselects its row, index 1.
        assertEquals(1, ((ListView) screen.findViewById(R.id.bathymetry_list)).getCheckedItemPosition());
        shadowOf((ListView) screen.findViewById(R.id.bathymetry_list)).performItemClick(1);
        handBack(activity, screen);
        // Choosing it again still leads to the licence screen rather than drawing.
        open(activity, LicenseActivity.class);
        assertEquals(3, requestCode());
        assertTrue(activity.mMap.getPolygons().isEmpty());
    }

    @Test
    public void unzipsA3dLakeAndItsLicenceIsThatOfItsZv() throws Exception {
        MainActivity activity = startMain();
        // A fixed seed gives the same 3000 random bytes on every run.
        byte[] png = new byte[3000];
        new Random(1).nextBytes(png);
        Cipher cipher = Cipher.getInstance("AES");
        // The image goes into the archive AES-encrypted, so Unzip must decrypt it to give back
        // these bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_SECRET_KEY_".getBytes(), "AES"));
        byte[] kml = ("<kml><Document><GroundOverlay><Icon><href>lake3d.png</href></Icon><LatLonBox>"
                + "<north>54.1</north><south>54.0</south><east>25.1</east><west>25.0</west>"
                + "</LatLonBox></GroundOverlay></Document></kml>").getBytes(StandardCharsets.UTF_8);
        byte[] zv = LAKE.getBytes(StandardCharsets.UTF_8);
        File archive = new File(lakes(), "lake3d.zv3d");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            String[] names = {"lake3d.zv", "lake3d.kml", "lake3d.png"};
            byte[][] contents = {zv, kml, cipher.doFinal(png)};
            for (int i = 0; i < 3; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }

        // Unzip returns the entry names in archive order and writes each entry straight into the
        // files folder, not the lake folder.
        assertEquals(Arrays.asList("lake3d.zv", "lake3d.kml", "lake3d.png"), activity.Unzip(archive.getPath(), ""));
        assertArrayEquals(zv, Files.readAllBytes(new File(app.getFilesDir(), "lake3d.zv").toPath()));
        assertArrayEquals(kml, Files.readAllBytes(new File(app.getFilesDir(), "lake3d.kml").toPath()));
        assertArrayEquals(png, Files.readAllBytes(new File(app.getFilesDir(), "lake3d.png").toPath()));

        // A plain .zv with the same content as the one inside the archive.
        File bare = write(new File(lakes(), "lake.zv"), zv);
        PhoneAccount account = new PhoneAccount(app);
        String[] packed = account.CheckLicense(archive.getPath(), "");
        assertEquals(10, packed[1].length());
        // CheckLicense gives the archive the same ten-character second element as the bare lake
        // file, and an empty first element.
        assertEquals(account.CheckLicense(bare.getPath(), "")[1], packed[1]);
        assertEquals("", packed[0]);
    }

    @Test
    public void drawnLakeShowsTheDepthUnderTheLocationAndSoundsTheAlarm() throws Exception {
        // The alarm starts on, which the settings checkbox below reflects.
        config().changeConfigValue("depth_alarm", "1");
        MainActivity activity = startMain();
        File lake = write(new File(lakes(), "lake.zv"), LAKE.getBytes(StandardCharsets.UTF_8));
        // Called directly, bypassing the lake choice and licence screens.
        activity.DrawPolygons(new Lake().GetPolygonsOptions(lake.getPath(), true));
        assertEquals(3, activity.mMap.getPolygons().size());
        assertEquals(1, activity.mMap.getPolygons().get(0).getHoles().size());
        // isobath labels on the third point of each ring whose isobath is not "0"
        List<Marker> labels = activity.listOf_depth_markers;
        // The pit's isobath "0" gets no label, so two remain; the shore's third point
        // "25.10,54.10" lands at LatLng(54.10, 25.10).
        assertEquals(2, labels.size());
        assertEquals(new LatLng(54.10, 25.10), labels.get(0).getPosition());
        assertEquals(new LatLng(54.07, 25.07), labels.get(1).getPosition());
        assertTrue(activity.mMap.getMarkers().containsAll(labels));

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every sound is reported as 300 ms long, and each created player's shadow is collected
        // for checking.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each locate advances the clock one second and feeds a GPS fix; the snippet shows the
        // depth of the ring containing the point, with holes excluded.
        locate(54.05, 25.04); // deep ring, beside its island
        assertEquals("6 m", activity.myLocationMarker.getSnippet());
        assertTrue(activity.myLocationMarker.isInfoWindowShown());
        locate(54.05, 25.05); // on the island: in no ring
        assertEquals("? m", activity.myLocationMarker.getSnippet());
        assertFalse(activity.myLocationMarker.isInfoWindowShown());
        // 6 m and an unknown depth sound no alarm.
        assertTrue(players.isEmpty());
        locate(54.01, 25.01); // shore, 0-1 m: alarm
        assertEquals("0-1 m", activity.myLocationMarker.getSnippet());
        // The 0-1 m ring with the alarm on creates one player for R.raw.alarm.
        assertEquals(1, players.size());
        assertEquals(R.raw.alarm, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // 400 ms is past the 300 ms length, so completion fires and the player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // played to the end: released
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // A point outside every ring gives "? m".
        locate(54.5, 25.5);
        assertEquals("? m", activity.myLocationMarker.getSnippet());

        // alarm off in the settings: no sound at 0-1 m
        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_settings));
        SettingsActivity settings = open(activity, SettingsActivity.class);
        CheckBox alarm = settings.findViewById(R.id.settings_depth_alarm);
        assertTrue(alarm.isChecked());
        alarm.setChecked(false);
        // Saving hands the unchecked alarm back to MainActivity through the settings result.
        settings.findViewById(R.id.settings_save).performClick();
        handBack(activity, settings);
        locate(54.01, 25.02);
        assertEquals("0-1 m", activity.myLocationMarker.getSnippet());
        // Still one player: back in the 0-1 m ring, no new sound starts.
        assertEquals(1, players.size());
    }
}
