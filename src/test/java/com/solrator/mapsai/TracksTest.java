/*
 * Checks track recording end to end. Turning the drawer's track switch on raises a background
 * explanation; the test then feeds MyLocationService its start intent and the fixes A, B and C,
 * and turning the switch off stops the service and asks whether to save. By default, saving and
 * reopening go through create- and open-document requests. Under asAndroid10 the track is written
 * to a folder on external storage and picked in TracksActivity. The last test fills the service's
 * static track fields and checks they survive the service through tracks/track.tmp.
 */
package com.solrator.mapsai;

import static com.solrator.mapsai.LocationAndRoutesTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.solrator.mapsai.ui.tracks.TracksActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** MyLocationService records a track; it is saved, opened again and kept over a restart. */
public class TracksTest extends AppTest {
    /**
     * Channel id the recording service is expected to use for both its status notification and its
     * foreground notification.
     */
    private static final String CHANNEL = "com.solrator.mapsai.Track";

    @Test
    public void trackIsRecordedSavedAsDocumentAndOpenedAgain() throws Exception {
        // Reports external storage as mounted for the save path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startMain();
        String length = record(activity);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(CHANNEL)); // the Track channel exists
        // Notification 1212's text is expected to end with the same length text the screen shows.
        assertTrue(shadowOf(manager).getNotification(1212).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(length));

        IntentForResult create = stopAndSave(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The create-document request uses code 34, and its suggested title ends with the length
        // in parentheses and .tr.
        assertEquals(34, create.requestCode);
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE).endsWith("(" + length + ").tr"));
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // Answers with a document that writes into the in-memory stream, so the saved text can be
        // read back.
        reply(activity, create, document(app, "track.tr", document));
        // Saving can finish after the reply returns, hence the poll for the snackbar.
        waitFor(() -> snackbars(activity).contains("Track saved"));
        assertSaved(document.toString(), length);
        // After the save, a clean_tracking start is expected and the shown length drops to "0 m".
        assertNotNull(startedService("clean_tracking"));
        assertEquals("0 m", activity.textViewTrackLength.getText().toString());

        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_track));
        // Choosing the track item now asks for a document to open, with code 33.
        IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals(33, open.requestCode);
        reply(activity, open, document(app, "track.tr", document));
        // The reopened file becomes one polyline through A, B and C that is also on the map.
        assertEquals(1, activity.added_track_lines.size());
        assertEquals(asList(A, B, C), activity.added_track_lines.get(0).getPoints());
        assertTrue(activity.mMap.getPolylines().contains(activity.added_track_lines.get(0)));
    }

    @Test
    public void olderAndroidSavesTracksToStorageAndPicksThemInTracksScreen() throws Exception {
        asAndroid10();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = startMain();
        // declining the background explanation starts nothing and turns the switch off
        Switch track = drawerItem(activity, R.id.menu_track).getActionView().findViewById(R.id.switchTrack);
        track.performClick();
        // Declining the explanation also leaves start_tracking unsent; startedService consumes the
        // service queue while it looks.
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(track.isChecked());
        assertEquals(MyDialogActivity.class.getName(), // a warning, not for a result
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(startedService("start_tracking"));

        String length = record(activity);
        // Here no document request follows; the file goes straight into the storage folder.
        assertNull(stopAndSave(activity));
        File dir = new File(Environment.getExternalStorageDirectory(), "zvejys_tracks");
        // The folder is remembered in config under tracks_dir.
        assertEquals(dir.toString(), config().readConfigValue("tracks_dir"));
        waitFor(() -> snackbars(activity).contains("Track saved"));
        File[] saved = dir.listFiles();
        assertEquals(1, saved.length);
        // File name is Track followed by 14 digits and the .tr ending.
        assertTrue(saved[0].getName().matches("Track\\d{14}\\.tr"));
        assertSaved(read(saved[0]), length);
        assertNotNull(startedService("clean_tracking"));

        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_track));
        TracksActivity screen = open(activity, TracksActivity.class);
        // TracksActivity is opened for a result with code 13.
        assertEquals(13, requestCode());
        ListView list = screen.findViewById(R.id.routes_list);
        // Builds the list's child views so the first row's check box can be clicked.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.track_check_box).performClick();
        screen.findViewById(R.id.routes_ok).performClick();
        // The selection comes back as the file's absolute path.
        assertEquals(saved[0].getAbsolutePath(), shadowOf(screen).getResultIntent().getStringExtra("selected_tracks"));
        handBack(activity, screen);
        assertEquals(asList(A, B, C), activity.added_track_lines.get(0).getPoints());
    }

    @Test
    public void unfinishedTrackOutlivesTheServiceAndTheApp() throws Exception {
        // Simulates an unfinished recording by filling the service's statics directly.
        MyLocationService.track_status = 1;
        MyLocationService.track_start_time = "2024-05-01 10:00";
        MyLocationService.track_points = new ArrayList<>(asList(A, B));
        MyLocationService.track_length = 111.5f;
        // Destroying the service is expected to write them to tracks/track.tmp and keep
        // track_status "1" in config.
        Robolectric.buildService(MyLocationService.class).create().destroy();
        File tmp = new File(app.getFilesDir(), "tracks/track.tmp");
        // The file may be complete only after destroy returns, so the test polls for content.
        waitFor(() -> tmp.length() > 0); // files/tracks is made first
        assertEquals("1", config().readConfigValue("track_status"));

        // a new process: the statics are gone, the service is started again
        MyLocationService.track_status = 0;
        MyLocationService.track_points = null;
        MyLocationService.track_length = 0;
        // Create alone must restore the statics from track.tmp, delete the file and go to the
        // foreground on the track channel.
        MyLocationService restarted = Robolectric.buildService(MyLocationService.class).create().get();
        assertEquals(1, MyLocationService.track_status);
        assertEquals(asList(A, B), MyLocationService.track_points);
        assertEquals(111.5f, MyLocationService.track_length, 0);
        assertEquals("2024-05-01 10:00", MyLocationService.track_start_time);
        assertFalse(tmp.exists());
        assertEquals(CHANNEL, shadowOf(restarted).getLastForegroundNotification().getChannelId());

        MainActivity activity = startMain();
        assertTrue(((Switch) drawerItem(activity, R.id.menu_track).getActionView().findViewById(R.id.switchTrack)).isChecked());
        assertEquals(asList(A, B), activity.track_line.getPoints());
        // 111.5 m is expected to show as "111 m", without the fraction.
        assertEquals("111 m", activity.textViewTrackLength.getText().toString());
    }

    /** Switch on at A, accept, the service starts recording, fixes at B and C; returns the length text. */
    private String record(MainActivity activity) throws Exception {
        // The fix at A comes before the switch, so the new track starts at A.
        locate(A.latitude, A.longitude);
        Switch track = drawerItem(activity, R.id.menu_track).getActionView().findViewById(R.id.switchTrack);
        track.performClick();
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList(A), activity.track_line.getPoints());
        // Delivers the start_tracking intent by hand with start id 1; recording is expected to set
        // track_status "1" in config.
        service.onStartCommand(startedService("start_tracking"), 0, 1);
        assertEquals("1", config().readConfigValue("track_status"));
        assertEquals(CHANNEL, shadowOf(service).getLastForegroundNotification().getChannelId());
        locate(B.latitude, B.longitude);
        locate(C.latitude, C.longitude);
        String length = meters(A, B, C);
        assertEquals(asList(A, B, C), MyLocationService.track_points);
        assertEquals(asList(A, B, C), activity.track_line.getPoints());
        assertEquals(length, activity.textViewTrackLength.getText().toString());
        return length;
    }

    /** Switch off (the service stops recording), yes to saving; returns the create-document request. */
    private IntentForResult stopAndSave(MainActivity activity) {
        ((Switch) drawerItem(activity, R.id.menu_track).getActionView().findViewById(R.id.switchTrack)).performClick();
        // Delivers stop_tracking with start id 2, which must stop the foreground state and reset
        // track_status to 0.
        service.onStartCommand(startedService("stop_tracking"), 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, MyLocationService.track_status);
        MyDialogActivity dialog = open(activity, MyDialogActivity.class);
        // The save question comes back with code 14; answering yes leads to the save path.
        assertEquals(14, requestCode());
        dialog.findViewById(R.id.dialog_yes).performClick();
        handBack(activity, dialog);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void answer(MainActivity activity, int button) {
        // Idles first so the dialog fragment is shown before it is looked up by tag.
        idle();
        MyAlertDialog dialog = (MyAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("privacy_policy");
        assertEquals(1, dialog.getArguments().getInt("requestType")); // the background explanation
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private static void assertSaved(String text, String length) {
        // The text must start with the start time, two spaces and a semicolon, then a yyyy-MM-dd
        // HH:mm stamp, the length and a newline, followed by the ABC points.
        assertTrue(text, text.matches(MyLocationService.track_start_time
                + "  ;\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d;" + length + "\n" + ABC));
    }

    /** The next service start with this action, skipping others; null when there is none. */
    private Intent startedService(String action) {
        Intent intent;
        // Skipped intents are consumed, so a later call cannot find them; the loop ends with null
        // once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null && !action.equals(intent.getAction())) {
        }
        return intent;
    }
}
