/*
 * Runs as a background service that listens to GPS fixes and rebroadcasts each accepted position
 * as a "location_changed" intent. While a track is being recorded, it also appends points, adds up
 * distance and maximum speed, and keeps an ongoing foreground notification current. Track state
 * lives in static fields and is mirrored into the Config keys track_status, track_start_time,
 * track_length and max_speed. onStartCommand switches between start, stop, clean and background
 * actions. onDestroy writes the point list to tracks/track.tmp, and onCreate reads it back and
 * deletes it, so a recording carries over when the service is destroyed and created again.
 */
package com.solrator.mapsai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyLocationService extends Service {

    /**
     * One intent object is reused for every broadcast, so extras put by an earlier update stay on
     * it; a no-signal broadcast still carries the last lat and lng.
     */
    Intent location_update_intent = new Intent("com.solrator.mapsai.location_changed");

    /**
     * Metres summed from GetDistance between consecutive accepted fixes while recording; the
     * notification shows it in m below 10000 and in km from there on.
     */
    public static float track_length;
    public static int track_status; //1 iraso treka
    /**
     * Static and shared; it is null after clean_tracking until the next point or start, so every
     * writer recreates it before adding.
     */
    public static List<LatLng> track_points;
    public static String track_start_time;

    /**
     * Accuracy radius in metres of the last accepted GPS fix; the GPS listener compares each new
     * fix against it. The first fix does not set it, so the second fix is compared with 1.
     */
    float last_accuracy = 1;
    /**
     * Reset to false at the start of each fix and set true once a good-signal broadcast goes out;
     * the no-signal broadcast is sent only while it stays false.
     */
    boolean location_send = false;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    LocationRequest mLocationRequest;

    SaveData save_track;
    Config cfg;

    int tracking_accuracy = 2; // 3 while a track is being recorded, otherwise 2

    /**
     * Zero means no fix yet: both listeners only store the first fix, and a fix lying exactly on
     * latitude 0 is handled the same way.
     */
    public double currentLat=0;
    public double currentLng=0;
    /**
     * Whole km/h; the highest current_speed seen while recording.
     */
    int max_speed = 0;
    int current_speed = 0;
    /**
     * True after a good-signal broadcast; cleared when a rejected fix reports under 1 km/h, which
     * limits the no-signal broadcasts after the phone stops.
     */
    boolean phone_moving = false;
    Notification notification;

    PendingIntent pendingIntent;
    Intent notificationIntent;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // Called when the service is first created.
    @Override
    public void onCreate() {
        // Notification channels exist only from Android O on. This channel id must match the one
        // given to NotificationCompat.Builder in StartForeground, and low importance keeps the
        // ongoing notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "com.solrator.mapsai.Track", getString(R.string.service_track_title), NotificationManager.IMPORTANCE_LOW));
        }
        notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the track notification opens MainActivity.
        pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        // stopSelf only schedules the stop, so the rest of onCreate still runs;
        // startGPSLocationListening checks the permissions again before it requests updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            this.stopSelf();
        }
        cfg = new Config(getBaseContext());
        startGPSLocationListening();

        // Resumes a recording after the service is recreated: restore the status and start time
        // from Config, load the points onDestroy saved, then delete the file so it is not loaded
        // twice.
        if(cfg.readConfigValue("track_status").equals("1")){
            track_status = 1;
            track_start_time = cfg.readConfigValue("track_start_time");
            if(track_points == null){
                track_points = new ArrayList<>();
            }
            try {
                File f_track = new File(getFilesDir() + "/tracks/" + "track.tmp");
                if(f_track.exists()){
                    SaveData tmp_track = new SaveData(getFilesDir() + "/tracks/", "track.tmp");
                    // Inserted at index 0 so the saved points come before any already in the list.
                    // ReadFile returns null on failure, which makes addAll throw; the empty catch
                    // then also skips restoring track_length.
                    track_points.addAll(0, tmp_track.ReadFile());
                    tmp_track.DeleteFile();
                }
                // A missing or non-numeric value throws here and leaves track_length as it was.
                track_length = Float.valueOf(cfg.readConfigValue("track_length"));
            }catch (Exception e){
            }

            try {
                max_speed = Integer.valueOf(cfg.readConfigValue("max_speed"));
            }catch (Exception e){
            }

            // Recording is active, so the service becomes foreground with a notification built
            // from the restored values.
            StartForeground(true);
        }

        super.onCreate();

    }

    // Called every time a client starts the service by using startService.
    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action comes from the intent action string. A null intent, as on a sticky restart,
        // maps to no_action and changes nothing.
        try {
            if(GetServiceAction(intent).equals("start_tracking")){
                StartTracking();
            }
            else if(GetServiceAction(intent).equals("stop_tracking")){
                // Stopping clears the status in memory and in Config and removes the foreground
                // notification. Points, length and speed are kept until clean_tracking or the next
                // start.
                track_status = 0;
                cfg.changeConfigValue("track_status", "0");
                stopForeground(true);
                NotificationManager mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                mNM.cancel(1212);
            }
            else if (GetServiceAction(intent).equals("clean_tracking")){
                // Clears the in-memory track and the stored length, but not track_status, so
                // cleaning during a recording goes on adding points to a new list.
                track_length = 0;
                max_speed = 0;
                if (track_points != null) track_points.clear();
                track_points = null;
                cfg.changeConfigValue("track_length", "0");
            }
            else if (GetServiceAction(intent).equals("background_tracking")){
                // Only records the level, 3 while recording and 2 otherwise.
                if(track_status == 1){
                    tracking_accuracy = 3;
                }else{
                    tracking_accuracy = 2;
                }
            }
        }catch (Exception e){
        }
        // START_STICKY makes the system recreate the service after it is killed; onCreate then
        // restores the track from Config and track.tmp.
        return START_STICKY;
    }

    private void StartTracking(){
        cfg.changeConfigValue("track_status", "1");
        track_points = new ArrayList<>();
        track_length = 0;
        max_speed = 0;
        track_status = 1;
        // Cleared so that StartForeground builds a fresh notification whose title has the new
        // start time.
        notification = null;
        Date curDate = new Date();
        // Minute precision. It is also stored in Config so a recreated service shows the same
        // title.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        track_start_time = format.format(curDate);
        cfg.changeConfigValue("track_start_time", track_start_time);
        // Seeds the track with the last known position if a fix has already arrived.
        if(currentLat != 0){
            track_points.add(new LatLng(currentLat,currentLng));
        }
        StartForeground(true);
    }

    /**
     * With first_start true it makes the service foreground using the cached notification,
     * building it first if it is null. Otherwise it rebuilds the notification with the current
     * length and speed and posts it again under id 1212, which replaces the one shown.
     */
    private void StartForeground(boolean first_start){
        if(notification == null){
            notification = new NotificationCompat.Builder(this, "com.solrator.mapsai.Track")
                    .setContentTitle(getString(R.string.service_track_title) + " " + track_start_time + ".")
                    .setContentText(GetTrackServiceText())
                    .setSmallIcon(R.mipmap.ic_track)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .build();
        }
        if(first_start){
            startForeground(1212, notification);
        }
        else {
            NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notification = new NotificationCompat.Builder(this, "com.solrator.mapsai.Track")
                    .setContentTitle(getString(R.string.service_track_title) + " " + track_start_time + ".")
                    .setContentText(GetTrackServiceText())
                    .setSmallIcon(R.mipmap.ic_track)
                    .setOngoing(true)
                    .setContentIntent(pendingIntent)
                    .build();
            mNotificationManager.notify(1212, notification);
        }
    }

    /**
     * Length is truncated below 10 km and shown with one decimal above. For example, 9876.5 gives
     * "9876 m" and 12345 gives "12.3 km", using the default locale's decimal separator.
     */
    private String GetTrackServiceText(){
        String s_length = "";
        if (track_length < 10000){
            s_length = String.valueOf((int)track_length) + " m";
        }
        else{
            s_length = String.format("%.1f", track_length/1000F) + " km";
        }
        String not_text = getString(R.string.service_track_max_speed) + max_speed + " km/h. " + getString(R.string.service_track_distance) + s_length;
        return not_text;
    }

    /**
     * Never returns null: a null intent or a null action both give "no_action", so the equals
     * calls in onStartCommand cannot throw on them.
     */
    private String GetServiceAction(Intent intent){
        String service_action = "no_action";
        if (intent == null){
            return service_action;
        }
        try {
            if (intent.getAction() != null){
                service_action = intent.getAction();
            }
        }catch (Exception e){
        }
        return service_action;
    }

    /**
     * A second source of fixes through the fused provider, requested at high accuracy about every
     * 3 s. Its callback follows the GPS listener but has no accuracy filter and sends no bearing
     * extra.
     */
    public void enableMobileLocation() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if(currentLat != 0){ // Jei pirmas atnaujinimas nuo inicializacijos, tik fiksuoja koordinates.
                        location_send = false;
                        // getSpeed is in m/s; times 3.6 gives km/h, truncated, so 5 m/s becomes
                        // 18.
                        current_speed = (int) (location.getSpeed()*3.6);

                        // Distance must be measured before currentLat and currentLng are
                        // overwritten with the new fix.
                        float distance = GetDistance(currentLat, currentLng, location.getLatitude(), location.getLongitude());
                        currentLat = location.getLatitude();
                        currentLng = location.getLongitude();
                        last_accuracy = location.getAccuracy();

                        if(track_status == 1){
                            if(track_points == null){
                                track_points = new ArrayList<>();
                            }
                            track_points.add(new LatLng(currentLat,currentLng));
                            track_length += distance;
                            if(current_speed > max_speed){
                                max_speed = current_speed;
                            }
                            // Posts the notification again with each new point so the length and
                            // max speed stay current.
                            StartForeground(false);
                        }
                        location_update_intent.putExtra("locationChanged", 1); // 1 is good signal
                        location_update_intent.putExtra("lat", currentLat);
                        location_update_intent.putExtra("lng", currentLng);
                        location_update_intent.putExtra("speed", current_speed);
                        sendBroadcast(location_update_intent);
                        phone_moving = true;
                        location_send = true;
                        if(!location_send && phone_moving){
                            if(current_speed < 1){
                                phone_moving = false;
                            }
                            location_update_intent.putExtra("locationChanged", 0); // 0 is no location signal
                            location_update_intent.putExtra("speed", current_speed);
                            sendBroadcast(location_update_intent);
                        }
                    }
                    else{
                        currentLat = location.getLatitude();
                        currentLng = location.getLongitude();
                    }
                }
            }
        };
        createLocationRequest();
        startLocationUpdates();
    }

    /**
     * Asks for updates about every 3000 ms, and accepts them as often as every 1000 ms when they
     * are available sooner.
     */
    protected void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(3000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void startLocationUpdates() {
        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                mLocationCallback,
                null /* Looper */);
    }

    /**
     * The client exists only after enableMobileLocation has run, hence the null check.
     */
    private void stopLocationUpdates() {
        if(mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Location.distanceBetween puts the distance in metres into results[0], and the initial and
     * final bearings into [1] and [2] when the array is long enough; only the distance is
     * returned.
     */
    public float GetDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] distance = new float[3];
        Location.distanceBetween(lat1, lng1, lat2, lng2, distance);
        return distance[0];
    }

    // Service stops onDestroy(), onStop() or garbage collection.
    @Override
    public void onDestroy() {
        // The GPS listener is removed first so no fix changes the track while it is being saved.
        turnOffSensorsAndListeners();
        if (track_status ==1){
            try {
                File file = new File(getFilesDir(), "tracks");
                // Creates the tracks directory, because SaveFileThread writes into it without
                // creating it.
                file.mkdirs();
                String directory_path = file.toString();
                save_track = new SaveData(directory_path, "track.tmp" );
                cfg.changeConfigValue("track_start_time", track_start_time);
                cfg.changeConfigValue("track_length", String.valueOf(track_length));
                cfg.changeConfigValue("max_speed", String.valueOf(max_speed));
                if(track_points != null){
                    // SaveTrackTmp appends on an AsyncTask, so the file may be written after
                    // onDestroy returns.
                    save_track.SaveTrackTmp(track_points);
                }
            }catch (Exception e){
            }
        }
        // Stored in every case, so after stop_tracking it is 0 and the next onCreate does not
        // resume.
        cfg.changeConfigValue("track_status", String.valueOf(track_status));
        super.onDestroy();
    }

    public void showMessageOnScreen(String message){
        Toast toast_message = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast_message.show();
    }

    LocationManager locationManager;
    LocationListener locationListener;

    /**
     * Registers a GPS-only listener whose accepted fixes feed the track and the location
     * broadcasts. If GPS is off, it also opens the location settings screen and shows a hint.
     */
    private void startGPSLocationListening() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The listener is still registered below, so fixes start arriving once the user turns GPS
        // on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            showMessageOnScreen(getResources().getString(R.string.main_activity_enable_gps));
        }

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {

                if (currentLat != 0) // Jei pirmas atnaujinimas nuo inicializacijos, tik fiksuoja koordinates.
                {

                    location_send = false;
                    current_speed = (int) (location.getSpeed()*3.6);

                    // For example, with last_accuracy 5 and a new fix of accuracy 12: moving 8 m
                    // is rejected (12 > 5 and 8 < 12), while moving 15 m is accepted.
                    float distance = GetDistance(currentLat, currentLng, location.getLatitude(), location.getLongitude());

                    // Accept the fix if it is not less accurate, or if the move exceeds its accuracy.
                    if(location.getAccuracy() <= last_accuracy || distance >= location.getAccuracy())
                    {
                        currentLat = location.getLatitude();
                        currentLng = location.getLongitude();
                        last_accuracy = location.getAccuracy();

                        if(track_status == 1){
                            if(track_points == null){
                                track_points = new ArrayList<>();
                            }
                            track_points.add(new LatLng(currentLat,currentLng));
                            track_length += distance;
                            if(current_speed > max_speed){
                                max_speed = current_speed;
                            }
                            StartForeground(false);
                        }

                        location_update_intent.putExtra("locationChanged", 1); // 1 is good signal
                        location_update_intent.putExtra("lat", currentLat);
                        location_update_intent.putExtra("lng", currentLng);
                        location_update_intent.putExtra("speed", current_speed);
                        location_update_intent.putExtra("bearing", location.getBearing());
                        sendBroadcast(location_update_intent);
                        phone_moving = true;
                        location_send = true;
                    }
                    // A rejected fix while the phone was moving sends a no-signal broadcast with
                    // the current speed; a speed under 1 km/h clears phone_moving, so only one
                    // such broadcast follows a stop.
                    if(!location_send && phone_moving){
                        if(current_speed < 1){
                            phone_moving = false;
                        }
                        location_update_intent.putExtra("locationChanged", 0); // 0 is no location signal
                        location_update_intent.putExtra("speed", current_speed);
                        sendBroadcast(location_update_intent);
                    }
                }
                else{
                    // The first fix is stored and broadcast at once but never added to a track;
                    // current_speed still holds its earlier value.
                    currentLat = location.getLatitude();
                    currentLng = location.getLongitude();
                    location_update_intent.putExtra("locationChanged", 1); // 1 is good signal
                    location_update_intent.putExtra("lat", currentLat);
                    location_update_intent.putExtra("lng", currentLng);
                    location_update_intent.putExtra("speed", current_speed);
                    location_update_intent.putExtra("bearing", location.getBearing());
                    sendBroadcast(location_update_intent);
                }
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only OUT_OF_SERVICE is reported to receivers, as a no-signal broadcast with
                // speed 0.
                if (status == LocationProvider.OUT_OF_SERVICE) {
                    location_update_intent.putExtra("locationChanged", 0); // 0 is no location signal
                    location_update_intent.putExtra("speed", 0);
                    sendBroadcast(location_update_intent);
                }
            }
            public void onProviderEnabled(String provider) {
            }
            public void onProviderDisabled(String provider) {
            }
        };

        // Returns without registering unless fine or coarse location permission is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Updates are requested no faster than every 1 ms and only after a move of at least 4 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 4, locationListener);

    }

    /**
     * Errors from removeUpdates are ignored, and the manager is nulled so later calls skip the
     * removal.
     */
    private void turnOffSensorsAndListeners() {
        if(locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            }catch(Exception ex) {
                // do nothing
            }
        }
        locationManager = null;
    }

}
