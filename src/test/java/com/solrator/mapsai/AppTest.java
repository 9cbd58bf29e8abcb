package com.solrator.mapsai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a user does: permissions granted, consent accepted, news download kept off
 * (this month's news counts as fetched). Screens are opened from the intents MainActivity
 * starts, and their results handed back to it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MyLocationService service;
    private ShadowActivity.IntentForResult started;
    private int sdk;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // Saved so restoreSdk can undo asAndroid10. SDK_INT is static and would otherwise carry
        // over into later tests.
        sdk = Build.VERSION.SDK_INT;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.GET_ACCOUNTS);
        // Written before startMain, so startup finds this month's news already fetched.
        config().changeConfigValue("last_news_month", String.valueOf(Calendar.getInstance().get(Calendar.MONTH)));
        // the app's statics outlive a test in the same class loader
        MyLocationService.track_status = 0;
        MyLocationService.track_points = null;
        MyLocationService.track_length = 0;
        MainActivity.androidId = "";
    }

    @After
    public void restoreSdk() {
        // @After runs even when the test fails, so the level is always restored.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** The rest of the test runs as on Android 10 (SDK 29); the real level is back after it. */
    protected static void asAndroid10() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    }

    protected Config config() {
        return new Config(app);
    }

    /** Starts MainActivity and accepts the first run's consent; the map is ready on return. */
    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The consent dialog only shows on a first run and is null once accepted.
        AlertDialog consent = consent(activity);
        if (consent != null) {
            consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        return activity;
    }

    protected static AlertDialog consent(MainActivity activity) {
        MyAlertDialog dialog = (MyAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("privacy_policy");
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on background threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s in all. After that the assert fails with the
        // condition still false.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the screen that {@code from} started for a result last. */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        // Each call takes the next intent started for a result, so calls must follow the order in
        // which the activity started its screens.
        started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Built from the started intent so the screen sees the extras MainActivity put in it.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    protected int requestCode() {
        return started.requestCode;
    }

    /** Hands the finished screen's result back to the activity that started it. */
    protected void handBack(Activity from, Activity screen) {
        assertTrue(screen.isFinishing());
        // Passing the original intent lets the shadow route the result to the request code it was
        // started with.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** A GPS fix handed to MyLocationService through the LocationManager. */
    protected void locate(double lat, double lng) {
        locate(lat, lng, 1, 2);
    }

    protected void locate(double lat, double lng, float accuracy, float speed) {
        if (service == null) {
            // Created on the first fix and reused, so one service receives every fix in a test.
            service = Robolectric.buildService(MyLocationService.class).create().get();
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the LocationManager drops fixes that come too fast
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        // Both timestamps are taken after the clock has advanced, so each fix is newer than the
        // one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected static MenuItem drawerItem(Activity activity, int id) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    /** Long press on the map, then the context menu's row. */
    protected void contextMenu(MainActivity activity, LatLng point, int row) {
        activity.mMap.longPress(point);
        ContextMenuActivity menu = open(activity, ContextMenuActivity.class);
        // 50 is the request code the long press starts the context menu with.
        assertEquals(50, requestCode());
        shadowOf((ListView) menu.findViewById(R.id.context_menu_activity_listView)).performItemClick(row);
        handBack(activity, menu);
    }

    /** The texts of the snackbars shown in the activity's window. */
    protected static List<String> snackbars(Activity activity) {
        idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Depth-first walk of the whole window, matching Material's snackbar text view by its id.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
