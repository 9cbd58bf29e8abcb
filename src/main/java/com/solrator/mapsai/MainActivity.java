/*
 * Runs the app's main map screen. Startup waits for a privacy explanation and the runtime
 * permissions; only then does it load the Google map, restore the saved camera, equipment markers
 * and chosen lake, and listen for location broadcasts from MyLocationService to move the position
 * marker, extend the live track and report depth. Lake depth data is parsed off the UI thread by
 * ParseBathymetryThread into polygons whose list positions match a parallel list of depth texts,
 * which getDepth, the depth alarm and the 2D/3D toggle all index together. Drawer items and map
 * gestures start child activities and system pickers, and onActivityResult routes their results by
 * request code to routines that draw routes, tracks, KML layers and fishing places, save files, or
 * import and export the fishing place database. Camera following, measuring and route drawing are
 * mode flags shared by the map listeners, so a long click or a location update behaves differently
 * depending on which flag is set.
 */
package com.solrator.mapsai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.kml.KmlContainer;
import com.google.maps.android.kml.KmlGroundOverlay;
import com.google.maps.android.kml.KmlLayer;
import com.google.maps.android.kml.KmlLineString;
import com.google.maps.android.kml.KmlPlacemark;
import com.google.maps.android.kml.KmlPoint;
import com.google.maps.android.kml.KmlPolygon;
import com.solrator.bathymetry.BathymetryParameters;
import com.solrator.bathymetry.Lake;
import com.solrator.mapsai.ui.Settings.SettingsActivity;
import com.solrator.mapsai.ui.bathymetry.BathymetryActivity;
import com.solrator.mapsai.ui.fishingPlace.FishyPlaceActivity;
import com.solrator.mapsai.ui.fishingPlace.FishyPlaceSearchActivity;
import com.solrator.mapsai.ui.license.LicenseActivity;
import com.solrator.mapsai.ui.orders.DownloaderThread;
import com.solrator.mapsai.ui.orders.OrdersActivity;
import com.solrator.mapsai.ui.routes.RoutesActivity;
import com.solrator.mapsai.ui.tracks.TracksActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own listener for the navigation drawer, the map-ready callback, the finished-save
 * callback (processFinish) and the yes/no answer of MyAlertDialog (getResultFromMyAlertDialog), so
 * most flows leave through startActivityForResult or a dialog and come back into this same
 * instance.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback, AsyncResponse, MyAlertDialog.MyAlertDialogListener {
    /**
     * Permissions found missing by CheckPermissions; kept as a field because, after the rationale
     * dialog closes, onActivityResult requests exactly these. Each CheckPermissions call appends
     * to it.
     */
    final List<String> permissionsNotGrantedList = new ArrayList<>();
    /**
     * Depth polygons of the shown lake. Position i pairs with position i of polygons_depth_array,
     * since DrawPolygons fills both in the same loop; getDepth and Bathymetry3Dto2D read them by
     * the same index.
     */
    public final List<Polygon> polygon_array = new ArrayList<>();
    // receives the file downloaded by DownloaderThread
    public Handler activityHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds the activity, so
        // DownloaderThread can post here from its own thread and this code runs on the UI thread,
        // where starting an activity is allowed.
        @Override
        public void handleMessage(Message msg) {
            // Only a finished download that carries its File is handled; any other message is
            // ignored.
            if (msg.what == Constants.MESSAGE_DOWNLOAD_COMPLETE && msg.obj != null) {
                File f = (File) msg.obj;
                String info;
                try {
                    info = ReadFileToString(f);
                    // The news file is split on ';': field 0 is the news id, field 1 the default
                    // text, field 2 the text for language 'lt' and field 3 for 'ru'.
                    // ReadFileToString ends every line with a newline, so the last field carries
                    // it. With fewer than three fields nothing is shown.
                    String[] separated_info = info.split(";");
                    if (separated_info.length > 2)
                        if (separated_info[0].compareTo(lastNewsId) != 0) //kuomet naujiena nera ta pati, pranesti vartotoja
                        {
                            // Picks the text field by device language: 'lt' gives 2, 'ru' gives 3,
                            // anything else 1. An index past the end of the split array throws
                            // into the empty catch below, so nothing is shown in that case.
                            int str_position = 1;
                            if (Locale.getDefault().getLanguage().equalsIgnoreCase("lt"))
                                str_position = 2;
                            else if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru"))
                                str_position = 3;
                            Intent intent = new Intent(getBaseContext(), MyDialogActivity.class);
                            intent.putExtra("pictureResourceId", R.drawable.ic_info);
                            intent.putExtra("text", separated_info[str_position]);
                            intent.putExtra("title", getResources().getString(R.string.title_info));
                            intent.putExtra("styleCode", 0);
                            startActivity(intent);
                            // Remembering the shown id makes the comparison above skip this news
                            // next time; any change of the first field counts as new news.
                            config.changeConfigValue("lastNewsId", separated_info[0]);
                        }
                } catch (Exception ignored) {
                }
            }
        }
    };
    ImageButton delete_measure_btn;
    TextView measure_txt_view;
    /**
     * Markers for the lakes listed by OrdersActivity.ReadLakes; null means they are not on the
     * map, which ShowBathymetryLocations uses as its 'not shown yet' test.
     */
    List<Marker> bathymetryMarkers;
    PhoneAccount phoneAccount;
    Switch switchTrack;
    Switch switchRoute;
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    BroadcastReceiver location_broadcast_receiver;
    ImageButton button_3d;
    ImageButton button_full_screen;
    ImageButton button_rotate_map;
    ImageButton button_clean_map;
    Config config;
    TextView textViewSpeed;
    TextView textViewTrackLength;
    /**
     * User-chosen KML or KMZ layer. CleanBathymetry removes it too, so it also disappears whenever
     * a lake is reloaded or cleaned.
     */
    KmlLayer kmlLayer;
    /**
     * KML layer unpacked from a 3D bathymetry package; shown in 3D mode and removed for 2D mode by
     * Bathymetry3Dto2D.
     */
    KmlLayer kmlMap;
    Marker measure_start_marker;
    Marker measure_stop_marker;
    /**
     * Marker last tapped; the equipment delete confirmation handled under
     * KEY_DELETE_EQUIPMENT_MARKER removes whatever this points to.
     */
    Marker markerClicked;
    /**
     * Last position from the location broadcast. A latitude of 0 stands for 'no position yet' in
     * the drawer handlers, the receiver and StartTrack, so a real latitude of exactly 0 counts as
     * none.
     */
    public double currentLat = 0;
    public double currentLng = 0;
    private ProgressDialog progressDialog;
    /**
     * Time of the previous back press in milliseconds, for the two-second exit window in
     * onBackPressed.
     */
    private long mBackPressed;
    private Thread downloaderThread;
    /**
     * Depth text of each polygon as given by BathymetryParameters.getPolygonDepth, such as '2-4';
     * Bathymetry3Dto2D reads the part after '-' and ShowMarkerOnMap the part before it.
     */
    List<String> polygons_depth_array = new ArrayList<>();
    Polyline measure_line;
    String selected_lake;
    /**
     * Deepest value of the lake, set only when a 3D package is parsed; used as the divisor for 2D
     * shading.
     */
    float maxDepth;
    Marker myLocationMarker;
    GoogleMap mMap;
    /**
     * Isobath label markers drawn by DrawPolygons and removed by CleanBathymetry.
     */
    ArrayList<Marker> listOf_depth_markers = new ArrayList<>();
    /**
     * Last bearing from the location broadcast; also used for the start camera and when the camera
     * is moved to a newly loaded lake.
     */
    float bearingas = 0;
    /**
     * Start zoom; replaced by the saved 'start_zoom' value in onMapReady when one can be parsed.
     */
    float zoomas = 8;
    /**
     * Points of the hand-drawn route, refreshed from route_line when a point is added or the route
     * is saved; the KEY_ROUTE_SAVE_NEW branch writes this list to the chosen file.
     */
    List<LatLng> route_points;
    /**
     * Distance label markers of the route being drawn; cleared when a new route starts or the
     * route layer is cleaned.
     */
    ArrayList<Marker> route_points_list = new ArrayList<>();
    Polyline route_line;
    IntentFilter location_broadcast_receiver_filter;
    /**
     * True only between registering and unregistering the location receiver, so onDestroy does not
     * unregister a receiver that was never registered, for example when the map never loaded
     * because permissions were refused.
     */
    boolean location_broadcast_receiver_status;
    /**
     * True while the 3D KML view is shown over transparent polygons; false while the polygons are
     * shaded by depth.
     */
    boolean pressed_3d;
    /**
     * When true the camera turns with the bearing and the position marker is kept unrotated; when
     * false the map stays north-up and the marker turns instead.
     */
    boolean rotate_map;
    /**
     * Id of the news already shown, loaded from config by ReadSavedValues; '0' until then.
     */
    String lastNewsId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter starts with the 'location_update' action; RegisterLocationBroadcastReceiver
        // adds a second action to the same filter later.
        location_broadcast_receiver_filter = new IntentFilter("location_update");
        location_broadcast_receiver_status = false;
        pressed_3d = false;
        rotate_map = false;
        lastNewsId = "0";
        // The view lookups below need this layout to be set first.
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        textViewSpeed = findViewById(R.id.textViewSpeed);
        textViewTrackLength = findViewById(R.id.textViewTrackLength);
        button_full_screen = findViewById(R.id.button_full_screen);
        button_rotate_map = findViewById(R.id.button_rotate_map);
        button_clean_map = findViewById(R.id.button_clean_map);

        // Passes the opposite of the current state; SetFullScreen then flips isFullScreen itself.
        button_full_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFullScreen(!isFullScreen);
            }
        });

        // Only toggles the flag and the icon; the effect appears on the next location update in
        // ShowMarkerOnMap.
        button_rotate_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate_map = !rotate_map;
                if (rotate_map) {
                    button_rotate_map.setBackgroundResource(R.mipmap.ic_map_rotate_on);
                } else {
                    button_rotate_map.setBackgroundResource(R.mipmap.ic_map_rotate_off);
                }
            }
        });

        // Asks which layers to remove; the dialog's boolean extras come back to CleanLayers
        // through KEY_CLEAN_LAYERS.
        button_clean_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MyDialogActivity.class);
                intent.putExtra("text", getResources().getString(R.string.select_layers_to_clean));
                intent.putExtra("title", getResources().getString(R.string.clean_layer));
                intent.putExtra("styleCode", 3);
                startActivityForResult(intent, Constants.KEY_CLEAN_LAYERS);
            }
        });

        // The button is shown only after a 3D lake package loads; each press swaps between the KML
        // 3D view and the depth-shaded polygons.
        button_3d = findViewById(R.id.button_3d);
        button_3d.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                Bathymetry3Dto2D();

            }
        });

        // Line width for tracks and routes is 3 dp converted to pixels, e.g. 9 px at density 3.0;
        // if the metrics lookup throws, the field keeps its initial 8.
        try {
            final float scale = getResources().getDisplayMetrics().density;
            pollyline_width = (int) (3 * scale);
        } catch (Exception ignored) {
        }

        // The toggle ties the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open state.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list lets the menu icons show their own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        drawerLayout = findViewById(R.id.drawer_layout);

        Menu menu = navigationView.getMenu();
        MenuItem pinMenuDialogItem = menu.findItem(R.id.menu_track);
        View viewActionBar = MenuItemCompat.getActionView(pinMenuDialogItem);
        // Config and PhoneAccount are built here, before the switch listeners and the permission
        // flow below that read them.
        config = new Config(this);
        phoneAccount = new PhoneAccount(this);

        //switch track
        switchTrack = viewActionBar.findViewById(R.id.switchTrack);
        // Checking the switch first explains background collection; the answer arrives as request
        // type 1 in getResultFromMyAlertDialog, which starts the track or unchecks the switch.
        // Unchecking stops the track at once.
        switchTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchTrack.isChecked())
                {
                    openDialog(getResources().getString(R.string.main_activity_data_collect_in_background_explanation), 1);
                } else {
                    StopTrack();
                }
            }
        });

        // Consuming move events keeps a finger slide from dragging the switch thumb, so the state
        // changes only by a tap, which fires the click listener above.
        switchTrack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });

        MenuItem pinMenuRouteDialogItem = menu.findItem(R.id.menu_route);
        View viewActionBarRoute = MenuItemCompat.getActionView(pinMenuRouteDialogItem);
        //switch route
        switchRoute = viewActionBarRoute.findViewById(R.id.switchRoute);

        // Switching on discards an unsaved hand-drawn route; setting route_line to null makes the
        // next long click start a new line in AddPointToRoute. Switching off offers to save when
        // the route has at least two points, and the answer returns under KEY_ROUTE_SAVE.
        switchRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchRoute.isChecked()) {
                    route_active = true;
                    if (route_line != null) {
                        route_line.remove();
                        route_line = null;
                        for (Marker m : route_points_list) {
                            m.remove();
                        }
                        route_points_list.clear();
                    }
                    Snackbar.make(drawerLayout, getString(R.string.start_route), Snackbar.LENGTH_LONG).show();
                } else {
                    route_active = false;
                    if (route_line != null && route_line.getPoints().size() > 1) {
                        Intent intent = new Intent(getBaseContext(), MyDialogActivity.class);
                        intent.putExtra("text", getResources().getString(R.string.main_activity_save_route_message));
                        intent.putExtra("title", getResources().getString(R.string.save_route));
                        intent.putExtra("styleCode", 2);
                        startActivityForResult(intent, Constants.KEY_ROUTE_SAVE);
                    }
                }
            }
        });

        // Same slide blocking as for the track switch.
        switchRoute.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        });


        // Keeps the display awake while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // '1' means the privacy explanation was accepted before; otherwise the explanation dialog
        // comes first and the start resumes in getResultFromMyAlertDialog with request type 0.
        if (config.readConfigValue(Constants.CONFIG_DATA_COLLECTION_EXPLANATION).equals("1"))
        {
            //tikrinam, ar mums suteikti leidimai
            if (CheckPermissions())
            {
                // When CheckPermissions returns false, the start is postponed to
                // onRequestPermissionsResult or, after a rationale dialog, to onActivityResult.
                try {
                    ContinueProgramToWorkWithPermissions();
                } catch (Exception e) {
                    Snackbar.make(drawerLayout, "Error code:001. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        } else {
            openDialog(getResources().getString(R.string.main_activity_data_collect_explanation), 0);
        }
    }

    @Override
    public void getResultFromMyAlertDialog(boolean result, int requestType) {
        // 0 - data collection explanation, 1 - background tracking explanation
        if (requestType == 0) {
            // Accepting still needs all runtime permissions. The accepted flag is stored here only
            // when they are already granted; otherwise onRequestPermissionsResult stores it after
            // the grant.
            if (result) {
                if (CheckPermissions()) {
                    try {
                        config.changeConfigValue(Constants.CONFIG_DATA_COLLECTION_EXPLANATION, "1");
                        ContinueProgramToWorkWithPermissions();
                    } catch (Exception e) {
                        Snackbar.make(drawerLayout, "Error code:001. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            } else {
                // Declining shows a warning whose closing lands in the
                // KEY_PERMISSIONS_NOT_ACCEPTED branch, which finishes the activity.
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("pictureResourceId", R.drawable.ic_warning);
                intent.putExtra("text", getResources().getString(R.string.message_privacy_not_accepted));
                intent.putExtra("title", getResources().getString(R.string.title_warning));
                intent.putExtra("styleCode", 0);
                startActivityForResult(intent, Constants.KEY_PERMISSIONS_NOT_ACCEPTED);
            }
        } else if (requestType == 1)
        {
            if (result)
            {
                // Before Android 10 the foreground location grant is enough; from Android 10 on,
                // background location is a separate permission that must be granted before
                // tracking starts.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    StartTrack();
                } else {
                    boolean has_permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (has_permission)
                    {
                        StartTrack();
                    } else {
                        // The answer comes back in onRequestPermissionsResult under
                        // MY_PERMISSIONS_LOCATION_BACKGROUND.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, Constants.MY_PERMISSIONS_LOCATION_BACKGROUND);
                    }
                }
            } else {
                // Refusal shows a warning and unchecks the switch, so it matches the service,
                // which was never asked to track.
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("pictureResourceId", R.drawable.ic_warning);
                intent.putExtra("text", getResources().getString(R.string.message_permission_location_not_accepted));
                intent.putExtra("title", getResources().getString(R.string.title_warning));
                intent.putExtra("styleCode", 0);
                startActivity(intent);
                switchTrack.setChecked(false);
            }
        }
    }

    /**
     * Shows a non-cancellable MyAlertDialog so the user must answer yes or no; resultIndex comes
     * back as the request type in getResultFromMyAlertDialog.
     */
    public void openDialog(String message, int resultIndex) {
        MyAlertDialog pdialog = MyAlertDialog.newInstance(message, resultIndex);
        pdialog.setCancelable(false);
        pdialog.show(getSupportFragmentManager(), "privacy_policy");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs once getMapAsync delivers the map. ContinueProgramToWorkWithPermissions has already
        // run ReadSavedValues, so selected_lake and lakes_directory are set by now.
        mMap = googleMap;
        if (mMap != null) {
            // '1' selects the hybrid satellite view; any other value gives the normal map.
            if (config.readConfigValue(Constants.CONFIG_MAP_TYPE).equals("1")) {
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
        // Fallback camera target used when no saved start position exists or it fails to parse.
        LatLng position = new LatLng(54.7882803, 25.1974973);
        // The saved position is 'lat;lng' as written by onStop. A missing or malformed value
        // throws, and the fallback target and the current zoom are kept.
        try {
            String position_string = config.readConfigValue("start_position");
            String[] pos_string = position_string.split(";");
            position = new LatLng(Double.valueOf(pos_string[0]), Double.valueOf(pos_string[1]));
            zoomas = Float.valueOf(config.readConfigValue("start_zoom"));
        } catch (Exception ignored) {
        }
        // Goes through SetCameraPosition, so the camera moves only while follow_location is on and
        // no measurement is active.
        SetCameraPosition(position, zoomas, bearingas);
        CleanBathymetry(); //isvalom sena batimetrija, lauku markeri, istrinam pries tai buvusius batimetrijos failus
        // A name of one character or less counts as no lake chosen. The lake is parsed only when
        // CheckLicense reports 'ok' for this account.
        if (selected_lake.length() > 1) {
            try {
                String checking_result[] = phoneAccount.CheckLicense(lakes_directory + selected_lake, androidId);
                if (checking_result[0].equals("ok")) {
                    new ParseBathymetryThread().execute(lakes_directory + selected_lake);
                }
            } catch (NullPointerException e) {
                Snackbar.make(drawerLayout, "Error code:002. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
        // Map listeners and the location receiver are registered only now because their handlers
        // draw on mMap.
        RegisterMapListeners();
        RegisterLocationBroadcastReceiver();
        // A start request to a service that is already running does not create a second instance;
        // the running service only receives the new request.
        startService(new Intent(this, MyLocationService.class));
        // If tracking went on while this screen was gone, the track line is rebuilt from the
        // points the service kept, and the length label is restored.
        if (MyLocationService.track_status == 1) {
            if (track_line == null)
            {
                if (MyLocationService.track_points != null && MyLocationService.track_points.size() > 0)
                {
                    track_line = mMap.addPolyline(new PolylineOptions()
                            .addAll(MyLocationService.track_points)
                            .width(pollyline_width)
                            .color(Color.RED));
                    // Lengths below 10 km show whole metres, longer ones kilometres with one
                    // decimal: 9876.5 gives '9876 m' and 12345 gives '12.3 km'. String.format uses
                    // the default locale, so the decimal mark follows the device language.
                    if (MyLocationService.track_length < 10000)
                    {
                        textViewTrackLength.setText((int) MyLocationService.track_length + " m");
                    }
                    else
                    {
                        textViewTrackLength.setText(String.format("%.1f", MyLocationService.track_length / 1000) + " km");
                    }
                }
            }
        }
        if (config.readConfigValue(Constants.CONFIG_BATHYMETRY_MARKERS).equals("1"))
        {
            try
            {
                ShowBathymetryLocations();
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:003. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }

        // Equipment markers are restored from the flat 'lat,lng,lat,lng' list saved by onStop;
        // more than four characters is taken as at least one pair. A parse error ends the loop,
        // keeps the markers already added and is ignored.
        try {
            String EquipmentsCoordinates = config.readConfigValue("EquipmentsCoordinates");
            if (EquipmentsCoordinates.length() > 4) {
                String[] lista = EquipmentsCoordinates.split(",");
                ArrayList<LatLng> lista_koordinaciu = StringArrayToArrayListCoordinates(lista);
                for (LatLng k : lista_koordinaciu) {
                    // Equipment markers are draggable and have no snippet, which is how the marker
                    // click listener tells them apart.
                    Marker marker = mMap.addMarker(new MarkerOptions().position(k).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_plude)));
                    marker.setDraggable(true);
                    listOfMarkers.add(marker);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Order matters here: the account id and the saved values must be loaded before getMapAsync,
     * because onMapReady reads androidId, selected_lake and lakes_directory.
     */
    private void ContinueProgramToWorkWithPermissions()
    {
        GetDeviceID();
        ReadSavedValues();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        CheckInfoFileForNews();
    }

    /**
     * Installs the long-click, marker-click, drag and info-window handlers on the map; called once
     * from onMapReady.
     */
    private void RegisterMapListeners() {

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapLongClick(LatLng point) {
                // With no mode active a long press opens the context menu for that point; while
                // drawing a route it adds a point and vibrates for 200 ms. During a measurement it
                // does nothing.
                if (!measure_active && !route_active) {
                    ShowContextMenu(point);
                } else if (route_active && !measure_active) {
                    AddPointToRoute(point);
                    Vibrator vbr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vbr.vibrate(200L);
                }
            }
        });

        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));


        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Remembered for the delete confirmation handled under
                // KEY_DELETE_EQUIPMENT_MARKER.
                markerClicked = marker;
                // Markers without a snippet that are draggable are equipment markers and get the
                // delete prompt, with their position passed as extras. Markers without a snippet
                // that are not draggable, such as depth and route labels, do nothing. Markers with
                // a snippet open their info window.
                if (marker.getSnippet() == null)
                {
                    if (marker.isDraggable()) {
                        Intent intent = new Intent(MainActivity.this, MyDialogActivity.class);
                        intent.putExtra("text", getResources().getString(R.string.main_activity_info_message2));
                        intent.putExtra("title", getResources().getString(R.string.title_delete_marker));
                        intent.putExtra("styleCode", 2);
                        intent.putExtra("marker_latitude", marker.getPosition().latitude);
                        intent.putExtra("marker_longitude", marker.getPosition().longitude);
                        startActivityForResult(intent, Constants.KEY_DELETE_EQUIPMENT_MARKER);
                    }
                } else if (marker.getSnippet() == null && marker.getTag() == null) {
                    return true;
                } else {
                    marker.showInfoWindow();
                }
                // Returning true consumes the tap, so the map neither centres on the marker nor
                // opens its default info window.
                return true;
            }
        });


        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            // Distance in whole metres of the current measurement, recomputed on each drag step.
            float measure_distance;

            @Override
            public void onMarkerDragStart(Marker marker) {
                // Only the measurement markers are dragged while carrying a snippet: 'start' owns
                // point 0 of measure_line and 'end' owns point 1.
                if (marker.getSnippet() != null)
                {
                    if (marker.getSnippet().contains("start")) {
                        LatLng new_position = marker.getPosition();
                        // The edited point list is written back with setPoints; replacing index 0
                        // in place keeps the line at exactly two points.
                        List<LatLng> coordinates = measure_line.getPoints();
                        coordinates.remove(0);
                        coordinates.add(0, new_position);
                        measure_line.setPoints(coordinates);
                        // The int cast drops the fraction, so the label shows whole metres, e.g.
                        // 1234.7 m becomes '1234m'; from 10000 m on it switches to kilometres with
                        // one decimal.
                        measure_distance = (int) GetDistance(coordinates.get(0).latitude, coordinates.get(0).longitude, coordinates.get(1).latitude, coordinates.get(1).longitude);
                        if (measure_distance < 10000)
                        {
                            measure_txt_view.setText((int) measure_distance + "m");
                        }
                        else
                        {
                            measure_txt_view.setText(String.format("%.1f", measure_distance / 1000) + "km");
                        }
                    } else if (marker.getSnippet().contains("end"))
                    {
                        LatLng new_position = marker.getPosition();
                        List<LatLng> coordinates = measure_line.getPoints();
                        coordinates.remove(1);
                        coordinates.add(1, new_position);
                        measure_line.setPoints(coordinates);
                        measure_distance = (int) GetDistance(coordinates.get(0).latitude, coordinates.get(0).longitude, coordinates.get(1).latitude, coordinates.get(1).longitude);
                        if (measure_distance < 10000)
                        {
                            measure_txt_view.setText((int) measure_distance + "m");
                        }
                        else
                        {
                            measure_txt_view.setText(String.format("%.1f", measure_distance / 1000) + "km");
                        }
                    }
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                // Repeats the drag-start update on every move, so the line and the label follow
                // the finger.
                if (marker.getSnippet() != null) {
                    if (marker.getSnippet().contains("start")) {
                        LatLng new_position = marker.getPosition();
                        List<LatLng> coordinates = measure_line.getPoints();
                        coordinates.remove(0);
                        coordinates.add(0, new_position);
                        measure_line.setPoints(coordinates);
                        measure_distance = (int) GetDistance(coordinates.get(0).latitude, coordinates.get(0).longitude, coordinates.get(1).latitude, coordinates.get(1).longitude);
                        if (measure_distance < 10000)
                        {
                            measure_txt_view.setText((int) measure_distance + "m");
                        }
                        else
                        {
                            measure_txt_view.setText(String.format("%.1f", measure_distance / 1000) + "km");
                        }
                    } else if (marker.getSnippet().contains("end"))
                    {
                        LatLng new_position = marker.getPosition();
                        List<LatLng> coordinates = measure_line.getPoints();
                        coordinates.remove(1);
                        coordinates.add(1, new_position);
                        measure_line.setPoints(coordinates);
                        measure_distance = (int) GetDistance(coordinates.get(0).latitude, coordinates.get(0).longitude, coordinates.get(1).latitude, coordinates.get(1).longitude);
                        if (measure_distance < 10000)
                        {
                            measure_txt_view.setText((int) measure_distance + "m");
                        }
                        else
                        {
                            measure_txt_view.setText(String.format("%.1f", measure_distance / 1000) + "km");
                        }
                    }
                }
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

            }
        });

        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()

        {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // -1 means there is nothing to delete. Fishing place markers carry their database
                // id as a Long tag, set by AddFishingPlaceToMap_and_Array.
                long tag = -1;
                if (marker.getTag() != null)
                {
                    try
                    {
                        // Unboxes the tag. A tag that is not a Long throws and is reported, and
                        // tag stays -1.
                        tag = (long) marker.getTag();
                    } catch (Exception e) {
                        Snackbar.make(drawerLayout, "Error code:004. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
                // The id travels through the dialog and comes back to DeleteFishingPlace under
                // KEY_DELETE_FISHING_PLACE.
                if (tag > -1)
                {
                    Intent intent = new Intent(MainActivity.this, MyDialogActivity.class);
                    intent.putExtra("text", getResources().getString(R.string.delete_fishing_place));
                    intent.putExtra("title", getResources().getString(R.string.title_delete_marker));
                    intent.putExtra("styleCode", 2);
                    intent.putExtra("fishingPlaceId", tag);
                    startActivityForResult(intent, Constants.KEY_DELETE_FISHING_PLACE);
                }
            }
        });
    }

    /**
     * The context menu answers under request code 50 with a four-character ContextMenuCode and the
     * same coordinates.
     */
    public void ShowContextMenu(LatLng point) {
        Intent intent = new Intent(this, ContextMenuActivity.class);
        intent.putExtra("currentLat", point.latitude);
        intent.putExtra("currentLng", point.longitude);
        startActivityForResult(intent, 50);
    }

    /**
     * Full-screen state; SetFullScreen flips it on every call.
     */
    boolean isFullScreen = false;

    /**
     * Turns a flat 'lat,lng,lat,lng' array into points, reading two entries per step:
     * ['54.1','25.2','54.3','25.4'] gives two points. An odd length throws on the last step.
     */
    private ArrayList<LatLng> StringArrayToArrayListCoordinates(String[] lista) {
        ArrayList<LatLng> lista_koordinaciu = new ArrayList<>();
        for (int i = 0; i < lista.length; i += 2) {
            double lng = Double.parseDouble(lista[i + 1]);
            double lat = Double.parseDouble(lista[i]);
            lista_koordinaciu.add(new LatLng(lat, lng));
        }
        return lista_koordinaciu;
    }

    /**
     * Called from the layout's follow button. While it is off, SetCameraPosition leaves the camera
     * alone, so the user can pan freely.
     */
    public void FollowLocation(View view) {
        follow_location = !follow_location;
        ImageButton button = findViewById(R.id.button_follow);
        if (follow_location) {
            button.setBackgroundResource(R.mipmap.ic_follow);
        } else {
            button.setBackgroundResource(R.mipmap.ic_follow_off);
        }
    }

    /**
     * Immersive flags hide the system bars and the toolbar is hidden as well. Leaving full screen
     * sets the sticky immersive flag and shows the toolbar again, and the button icon is swapped
     * to match.
     */
    private void SetFullScreen(boolean state)
    {
        final View decorView = this.getWindow().getDecorView();
        if (state) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            toolbar.setVisibility(View.GONE);
            button_full_screen.setBackgroundResource(R.mipmap.ic_screen_normal);
        } else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            toolbar.setVisibility(View.VISIBLE);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            button_full_screen.setBackgroundResource(R.mipmap.ic_screen_full);
        }
        isFullScreen = !isFullScreen;
    }

    /**
     * Toggles between the 3D view, where the bathymetry KML layer is shown over transparent
     * polygons, and the 2D view, where that layer is removed and each polygon is shaded by its
     * depth.
     */
    private void Bathymetry3Dto2D() {
        pressed_3d = !pressed_3d;
        if (pressed_3d) {
            button_3d.setBackgroundResource(R.mipmap.ic_3d);
            for (Polygon p : polygon_array) {
                p.setFillColor(Color.TRANSPARENT);
            }
            try {
                kmlMap.addLayerToMap();
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
        } else {
            button_3d.setBackgroundResource(R.mipmap.ic_2d);
            if (kmlMap != null) {
                kmlMap.removeLayerFromMap();
            }
            // Shade is hue 200 with saturation 0.9 and brightness 1 - depth / maxDepth, so deeper
            // water is darker: with maxDepth 20, polygon '2-4' gets depth 4 and brightness 0.8,
            // while '16-20' gets 0.
            int counter = 0;
            for (Polygon p : polygon_array) {
                // The value after the first '-' is used, so every depth text needs a number after
                // that sign.
                int nuo = polygons_depth_array.get(counter).indexOf("-");
                float val = Float.parseFloat(polygons_depth_array.get(counter).substring(nuo + 1, polygons_depth_array.get(counter).length()));
                float color = 200;
                float saturation = 0.90f;
                float val2 = 1 - (val / maxDepth);
                int col2 = Color.HSVToColor(new float[]{color, saturation, val2});
                p.setFillColor(col2);
                counter++;
            }
        }
    }

    /**
     * Moves or creates the position marker, shows the depth under it, sounds the alarm when the
     * water is shallow, and recentres the camera on the new point.
     */
    public void ShowMarkerOnMap(double latitude, double longitude, float bearing) {
        final LatLng new_location = new LatLng(latitude, longitude);
        if (myLocationMarker == null) {
            myLocationMarker = mMap.addMarker(new MarkerOptions().position(new_location).anchor(0.5f, 0.5f));
            myLocationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_mylocation));
        } else {
            myLocationMarker.setPosition(new_location);
            // The marker turns with the bearing only while the map stays north-up; in rotating
            // mode the camera carries the bearing and the marker rotation is reset to 0.
            if (!rotate_map) {
                myLocationMarker.setRotation(bearing);
            } else if (myLocationMarker.getRotation() != 0) {
                myLocationMarker.setRotation(0);
            }
        }
        // The depth text goes into the marker's info window, e.g. '2-4 m'.
        String depth = getDepth(new_location);
        myLocationMarker.setSnippet(depth + " m");
        // getDepth returns its '?' literal when no polygon contains the point; Java interns string
        // literals, so this reference comparison matches that case and hides the window.
        if (depth == "?") {
            myLocationMarker.hideInfoWindow();
        } else {
            myLocationMarker.showInfoWindow();
            try {
                // The alarm sounds when the depth range starts below ALARM_LEVEL: '1-2' gives 1
                // and sounds, '2-4' gives 2 and does not. A lower bound that is not an integer
                // throws and is ignored.
                if (depthAlarm && Integer.valueOf(depth.split("-")[0]) < ALARM_LEVEL) {
                    AlarmSound();
                }
            } catch (Exception ignored) {

            }
        }
        // The current zoom is kept; a bearing is passed only in rotating mode.
        if (rotate_map) {
            SetCameraPosition(new_location, mMap.getCameraPosition().zoom, bearing);
        } else {
            SetCameraPosition(new_location, mMap.getCameraPosition().zoom, 0);
        }
    }

    /**
     * Each call creates its own player and releases it when the sound completes, so alarms on
     * quick updates can overlap.
     */
    private void AlarmSound() {
        MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.alarm);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    /**
     * Returns the depth text of the first polygon, in drawing order, that contains the point
     * outside all of its holes; '?' when none does or no lake is loaded.
     */
    private String getDepth(LatLng location) {
        if (polygon_array.size() > 0) {
            int counter = 0;
            ArrayList<List<LatLng>> pp = new ArrayList<>();
            for (Polygon p : polygon_array) {
                pp = (ArrayList<List<LatLng>>) p.getHoles();
                if (PointInPolygonWithHoles(p.getPoints(), location, pp)) {
                    return polygons_depth_array.get(counter);
                }
                counter++;
            }
        }
        return "?";
    }

    /**
     * Even-odd ray test: counts the polygon edges that cross the meridian through the point north
     * of it, and an odd count means inside. For the square with corners at latitudes 0 and 1 and
     * longitudes 0 and 1, point (0.5, 0.5) is crossed once, by the edge at latitude 1, so it is
     * inside.
     */
    public boolean PointInPolygon(List<LatLng> poly, LatLng marker) {
        if (marker == null) {
            return false;
        }

        LatLng point = marker;
        int i;
        double pax;
        double pbx;
        double pby;
        double paxOffset;
        double pbxOffset;

        int crossings = 0;
        LatLng a = poly.get(poly.size() - 1); // start with the last point
        pax = a.longitude;
        LatLng b = null;

        // The algorithm is known as ray tracing or even number of crossings
        for (i = 0; i < poly.size(); ++i) {
            b = poly.get(i);
            pbx = b.longitude;

            paxOffset = pax;
            pbxOffset = pbx;
            // An edge that spans more than 180 degrees of longitude is taken to cross the
            // antimeridian; both ends are shifted by 360 to the point's side, so the edge is
            // tested the short way round.
            if (Math.abs(pbx - pax) > 180.0) {
                // Forcing a and b to be Eastward
                if (point.longitude > 0) {
                    while (pbxOffset < 0) {
                        pbxOffset += 360;
                    }
                    while (paxOffset < 0) {
                        paxOffset += 360;
                    }
                } else {
                    while (pbxOffset > 0) {
                        pbxOffset -= 360;
                    }
                    while (paxOffset > 0) {
                        paxOffset -= 360;
                    }
                }
            }

            // The half-open comparison counts a vertex that lies on the point's meridian for only
            // one of its two edges, so it is not counted twice.
            if (((paxOffset <= point.longitude) && (pbxOffset > point.longitude))
                    || ((paxOffset >= point.longitude) && (pbxOffset < point.longitude))) {
                pby = b.latitude;
                // Latitude of the edge where it meets the point's longitude, by linear
                // interpolation; the test above makes the two longitudes differ, so the width in
                // the divisor is not zero.
                double slope = (pby - a.latitude) / (pbxOffset - paxOffset);
                if (a.latitude + (point.longitude - paxOffset) * slope > point.latitude) {
                    ++crossings;
                }
            }

            a = b;
            pax = pbx;
        }

        return (crossings % 2 == 1);
    }

    /**
     * Inside means inside the outline and inside none of the holes; holes are checked only when
     * the outline test passes.
     */
    private boolean PointInPolygonWithHoles(List<LatLng> poly, LatLng point, ArrayList<List<LatLng>> pp) {
        boolean logica = PointInPolygon(poly, point);
        if ((pp.size() > 0) && (logica == true)) {
            for (List<LatLng> polygon : pp) {
                if (PointInPolygon(polygon, point)) {
                    logica = false;
                    return logica;
                }
            }
        }
        return logica;
    }

    /**
     * The camera moves only while follow_location is on and no measurement is active, so location
     * updates do not undo a measurement or a manual pan.
     */
    public void SetCameraPosition(LatLng location, float zoom, float bearing) {
        if (!measure_active && follow_location) {
            CameraPosition cameraPosition = new CameraPosition.Builder().target(location).zoom(zoom).bearing(bearing).build();
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Collects the missing runtime permissions. If there are any, it asks for them, through a
     * rationale dialog first when Android says one should be shown, and returns false so the
     * caller waits for the result callbacks.
     */
    private boolean CheckPermissions() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.GET_ACCOUNTS);
        for (int i = 0; i < permissionList.size(); i++) {
            if (checkSelfPermission(permissionList.get(i)) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGrantedList.add(permissionList.get(i));
            }
        }
        if (permissionsNotGrantedList.size() > 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("pictureResourceId", R.drawable.ic_info);
                intent.putExtra("text", getResources().getString(R.string.main_activity_permissions_explanation));
                intent.putExtra("title", getResources().getString(R.string.title_activity_info));
                intent.putExtra("styleCode", 0);
                startActivityForResult(intent, Constants.MY_PERMISSIONS_EXPLANATION);
            } else {
                // Granting or refusing arrives in onRequestPermissionsResult under
                // KEY_ASK_PERMISSIONS.
                requestPermissions(permissionsNotGrantedList.toArray(new String[permissionsNotGrantedList.size()]), Constants.KEY_ASK_PERMISSIONS);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // 101 - main permissions, 105 - background location
        if (requestCode == Constants.KEY_ASK_PERMISSIONS) {
            // Every requested permission must be granted; a single refusal shows a warning that
            // finishes the activity when it is closed.
            boolean all = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    all = false;
                    break;
                }
            }
            if (all) {
                // The accepted flag is stored here because getResultFromMyAlertDialog stores it
                // only when the permissions were already granted.
                config.changeConfigValue(Constants.CONFIG_DATA_COLLECTION_EXPLANATION, "1");
                ContinueProgramToWorkWithPermissions();
            } else {
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("pictureResourceId", R.drawable.ic_warning);
                intent.putExtra("text", getResources().getString(R.string.message_permission_not_accepted));
                intent.putExtra("title", getResources().getString(R.string.title_warning));
                intent.putExtra("styleCode", 0);
                startActivityForResult(intent, Constants.KEY_PERMISSIONS_NOT_ACCEPTED);
            }
            return;
        } else if (requestCode == Constants.MY_PERMISSIONS_LOCATION_BACKGROUND) {
            // A background location grant starts tracking; a refusal resets the track switch.
            boolean all = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    all = false;
                    break;
                }
            }
            if (all) {
                StartTrack();
            } else {
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("pictureResourceId", R.drawable.ic_warning);
                intent.putExtra("text", getResources().getString(R.string.message_permission_location_not_accepted));
                intent.putExtra("title", getResources().getString(R.string.title_warning));
                intent.putExtra("styleCode", 0);
                startActivity(intent);
                switchTrack.setChecked(false);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        // The switch state is not saved; it is synced from the service, which may still be
        // tracking after this screen was rebuilt.
        if (MyLocationService.track_status == 1) {
            switchTrack.setChecked(true);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the equipment markers as 'lat,lng,lat,lng', e.g. two markers give
        // '54.1,25.2,54.3,25.4'; fewer than four characters means no pair has been added yet. With
        // no markers an empty string is stored.
        String latlng = "";
        for (Marker marker : listOfMarkers) {
            if (latlng.length() < 4) {
                latlng = marker.getPosition().latitude + "," + marker.getPosition().longitude;
            } else {
                latlng = latlng + "," + marker.getPosition().latitude + "," + marker.getPosition().longitude;
            }
        }
        config.changeConfigValue("EquipmentsCoordinates", latlng);
        // The camera target and zoom are saved so that onMapReady restores the same view on the
        // next start.
        if (mMap != null) {
            LatLng stop_position = mMap.getCameraPosition().target;
            config.changeConfigValue("start_position", stop_position.latitude + ";" + stop_position.longitude);
            config.changeConfigValue("start_zoom", String.valueOf(mMap.getCameraPosition().zoom));
        }
    }

    @Override
    public void onDestroy() {
        // The service keeps running only while a track is being recorded; otherwise it stops
        // together with this screen.
        UnRegisterLocationBroadcastReceiver();
        if (MyLocationService.track_status != 1) {
            stopService(new Intent(this, MyLocationService.class));
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The active account from PhoneAccount serves as androidId, the owner value used for license
     * checks and for imported places.
     */
    public void GetDeviceID() {
        androidId = phoneAccount.getActiveAccount();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each drawer item opens a screen or a picker whose result returns to onActivityResult
        // under the request code passed here.
        if (id == R.id.menu_bathymetry) {
            Intent bathymetryEzerasIntent = new Intent(this, BathymetryActivity.class);
            bathymetryEzerasIntent.putExtra(Constants.CONFIG_SELECTED_BATHYMETRY, selected_lake);
            startActivityForResult(bathymetryEzerasIntent, Constants.KEY_BATHYMETRY_ACTIVITY);
        } else if (id == R.id.menu_orders) {
            startActivityForResult(new Intent(this, OrdersActivity.class), Constants.KEY_ORDERS_ACTIVITY);
        } else if (id == R.id.menu_add_fish) {
            // A fishing place needs a known position; a latitude of 0 means none has arrived yet.
            if (currentLat != 0) {
                Intent intent = new Intent(this, FishyPlaceActivity.class);
                intent.putExtra("currentLat", currentLat);
                intent.putExtra("currentLng", currentLng);
                startActivityForResult(intent, Constants.KEY_ADD_FISHY_PLACE);
            } else {
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("pictureResourceId", R.drawable.ic_info);
                intent.putExtra("text", getResources().getString(R.string.message_no_coordinates_to_add_fishing_place));
                intent.putExtra("title", getResources().getString(R.string.title_activity_info));
                intent.putExtra("styleCode", 0);
                startActivity(intent);
            }
        } else if (id == R.id.menu_find_fish) {
            startActivityForResult(new Intent(this, FishyPlaceSearchActivity.class), Constants.KEY_FIND_FISHY_PLACE);
        } else if (id == R.id.menu_kmz) {
            // Above Android 10, files are picked with the system document picker and read by Uri;
            // older versions use the in-app FileChooser, which returns a path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                OpenFileManager(Constants.KEY_ADD_KMZ_NEW, "*/*");
            } else {
                Intent intent = new Intent(this, FileChooser.class);
                intent.putExtra("title", getResources().getString(R.string.menu_add_kml_file));
                intent.putExtra("help", getResources().getString(R.string.help_kml));
                intent.putExtra("path_type", "file");
                intent.putExtra("file_filter", ".kml,.kmz");
                startActivityForResult(intent, Constants.KEY_ADD_KMZ);
            }
        } else if (id == R.id.menu_add_equipment) {
            if (currentLat != 0) {
                LatLng pos = new LatLng(currentLat, currentLng);
                Marker marker = mMap.addMarker(new MarkerOptions().position(pos).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_plude)));
                marker.setDraggable(true);
                listOfMarkers.add(marker);
            } else {
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("pictureResourceId", R.drawable.ic_info);
                intent.putExtra("text", getResources().getString(R.string.main_activity_info_message4));
                intent.putExtra("title", getResources().getString(R.string.title_activity_info));
                intent.putExtra("styleCode", 0);
                startActivity(intent);
            }
        } else if (id == R.id.menu_route) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                OpenFileManager(Constants.KEY_ROUTE_OPEN, "*/*");
            } else {
                Intent intent = new Intent(this, RoutesActivity.class);
                startActivityForResult(intent, Constants.KEY_ROUTE_SELECTED);
            }
        } else if (id == R.id.menu_track) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // Track files are opened with the same MIME type that TrackSave creates them with.
                OpenFileManager(Constants.KEY_TRACK_OPEN, "application/x-troff");
            } else {
                Intent intent = new Intent(this, TracksActivity.class);
                startActivityForResult(intent, Constants.KEY_TRACK_SELECTED);
            }
        } else if (id == R.id.menu_measure) {
            StartMeasure();
        } else if (id == R.id.menu_export) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Date date = new Date(System.currentTimeMillis());
                // The suggested export file name is 'Fish_' plus the current time as yyyyMMddHHmm
                // and '.txt'.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                String myDate = simpleDateFormat.format(date);
                String fullFileName = myDate + ".txt";
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TITLE, "Fish_" + fullFileName);
                startActivityForResult(intent, Constants.KEY_EXPORT_NEW);
            } else {
                Intent intent = new Intent(this, FileChooser.class);
                intent.putExtra("title", getResources().getString(R.string.title_activity_export));
                intent.putExtra("help", getResources().getString(R.string.help_export));
                intent.putExtra("path_type", "directory");
                intent.putExtra("buttonImageId", R.mipmap.ic_export_white);
                startActivityForResult(intent, Constants.KEY_REQUEST_EXPORT_DIRECTORY_PATH);
            }
        } else if (id == R.id.menu_import) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                OpenFileManager(Constants.KEY_IMPORT_NEW, "text/plain");
            } else {
                Intent intent = new Intent(this, FileChooser.class);
                intent.putExtra("title", getResources().getString(R.string.title_activity_import));
                intent.putExtra("help", getResources().getString(R.string.help_import));
                intent.putExtra("path_type", "file");
                intent.putExtra("buttonImageId", R.mipmap.ic_import_white);
                startActivityForResult(intent, Constants.KEY_REQUEST_IMPORT_FILE_PATH);
            }
        } else if (id == R.id.menu_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), Constants.KEY_SETTINGS_CHANGED);
        }
        // Returning false leaves the item unselected in the drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }

    /**
     * Loads the chosen lake, the last news id and the depth alarm flag, and makes sure the
     * internal lakes directory exists. lakes_directory ends with '/' because lake file names are
     * appended to it directly.
     */
    private void ReadSavedValues() {
        selected_lake = config.readConfigValue(Constants.CONFIG_SELECTED_BATHYMETRY);
        lastNewsId = config.readConfigValue("lastNewsId");
        // Only '1' turns the alarm on; any other value leaves it off.
        if (config.readConfigValue(Constants.CONFIG_DEPTH_ALARM).equals("1")) {
            depthAlarm = true;
        }
        File lakes_dir = new File(getFilesDir(), Constants.CONFIG_BATHYMETRY_DIRECTORY);
        if (!lakes_dir.isDirectory()) {
            lakes_dir.mkdirs();
        }
        lakes_directory = lakes_dir.toString() + "/";
    }

    /**
     * Opens the system document picker for the given MIME type; the picked Uri comes back in
     * onActivityResult under ActivityResultCode.
     */
    private void OpenFileManager(int ActivityResultCode, String typeOfFileSelected) {
        Log.w("SIGNAL", "");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(typeOfFileSelected);
        startActivityForResult(intent, ActivityResultCode);
    }

    /**
     * Routes every child activity and picker result by request code; most branches act only on
     * RESULT_OK.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.MY_PERMISSIONS_EXPLANATION) { // permission explanation shown
            // The rationale has been read, so the permissions collected by CheckPermissions are
            // requested now.
            requestPermissions(permissionsNotGrantedList.toArray(new String[permissionsNotGrantedList.size()]), Constants.KEY_ASK_PERMISSIONS);
        } else if (requestCode == Constants.KEY_PERMISSIONS_NOT_ACCEPTED) { // permissions or privacy not accepted
            finish();
        } else if (requestCode == Constants.KEY_DATA_COLLECT_EXPL_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                if (CheckPermissions()) {
                    try {
                        ContinueProgramToWorkWithPermissions();
                    } catch (Exception e) {
                        Snackbar.make(drawerLayout, "Error code:001. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == Constants.KEY_BATHYMETRY_ACTIVITY) { // lake chosen
            if (resultCode == RESULT_OK) {
                // If the extra cannot be read, the empty name is checked, which points at the
                // lakes directory itself.
                String checked_lake = "";
                try {
                    checked_lake = data.getStringExtra("checked_lake");
                } catch (Exception e) {
                    Snackbar.make(drawerLayout, "Error code:005. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
                // The license is checked for the selected file and account: [0] is 'ok' when the
                // lake may be shown, and [1] carries the licence list passed to LicenseActivity.
                String checking_result[] = phoneAccount.CheckLicense(lakes_directory + checked_lake, androidId);
                if (checked_lake.equals(selected_lake)) {
                    if (!checking_result[0].equals("ok"))  //jeigu ezeras tas pats ir jau turim licencija, tada tikrinti nereikia
                    {
                        Intent licenseIntent = new Intent(getApplicationContext(), LicenseActivity.class);
                        licenseIntent.putExtra("checked_lake", selected_lake);
                        licenseIntent.putExtra("licenses", checking_result[1]);
                        licenseIntent.putExtra("BATHYMETRY_PATH", lakes_directory + checked_lake);
                        startActivityForResult(licenseIntent, 3);
                    }
                } else //tai buvo pasirinktas kitas ezeras nei anksciau
                {
                    // A different lake becomes the selection before its license is confirmed; the
                    // old lake's data is cleared only when the new one can be shown.
                    selected_lake = checked_lake;
                    config.changeConfigValue("checked_lake", selected_lake);
                    if (checking_result[0].equals("ok")) {
                        CleanBathymetry();
                        try {
                            // Focus is requested so that DrawPolygons moves the camera to the
                            // newly loaded lake.
                            set_focus_to_bathymetry = true;
                            new ParseBathymetryThread().execute(lakes_directory + selected_lake);
                        } catch (NullPointerException e) {
                            Snackbar.make(drawerLayout, "Error code:006. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        Intent licenseIntent = new Intent(getApplicationContext(), LicenseActivity.class);
                        licenseIntent.putExtra("checked_lake", selected_lake);
                        licenseIntent.putExtra("licenses", checking_result[1]);
                        licenseIntent.putExtra("BATHYMETRY_PATH", lakes_directory + checked_lake);
                        startActivityForResult(licenseIntent, 3);
                    }
                }
            }
        } else if (requestCode == 3) { // license check
            if (resultCode == RESULT_OK) {
                // LicenseActivity reports 1 when the lake may now be shown; the lake is then
                // parsed as for an allowed selection.
                int license_status = data.getIntExtra("license_status", 0);
                if (license_status == 1) {
                    CleanBathymetry();
                    try {
                        set_focus_to_bathymetry = true;
                        new ParseBathymetryThread().execute(lakes_directory + selected_lake);
                    } catch (NullPointerException e) {
                        Snackbar.make(drawerLayout, "Error code:007. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == Constants.KEY_ADD_FISHY_PLACE) { // fishing place added
            if (resultCode == RESULT_OK) {
                // The new place comes back with its database id, which becomes the marker tag used
                // later for deletion.
                long id = data.getLongExtra("id", 0);
                double latitude = data.getDoubleExtra("lat", 0);
                double longitude = data.getDoubleExtra("lng", 0);
                String date = data.getStringExtra("time");
                String fishes = data.getStringExtra("fishes");
                int vote = data.getIntExtra("vote", 1);
                String description = data.getStringExtra("description");
                AddFishingPlaceToMap_and_Array(id, latitude, longitude, date, fishes, vote, description);
            }
        } else if (requestCode == Constants.KEY_FIND_FISHY_PLACE) { // fishing place search
            if (resultCode == RESULT_OK) {
                boolean filteredSearch = data.getBooleanExtra("filteredSearch", false);
                long timeBefore = data.getLongExtra("timeBefore", 0);
                int[] selectedFishesIds = data.getIntArrayExtra("selectedFishesID");
                // A search replaces all fishing place markers with the matches.
                for (Marker marker : listOfFishingPlaceMarkers) {
                    marker.remove();
                }
                listOfFishingPlaceMarkers.clear();
                ShowFishingPlaces(filteredSearch, timeBefore, selectedFishesIds);
            }
        } else if (requestCode == Constants.KEY_ROUTE_SELECTED) { // routes chosen
            if (resultCode == RESULT_OK) {
                String selected_routes = data.getStringExtra("selected_routes");
                // The path list is ';'-separated; five characters or fewer is taken as nothing
                // chosen.
                if (selected_routes.length() > 5) {
                    AddRoutesToMap(selected_routes);
                }
            }
        } else if (requestCode == Constants.KEY_ROUTE_OPEN) { // route file opened
            if (resultCode == RESULT_OK && data != null) {
                try {
                    AddRoutesToMapForNewAndroid(data.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SIGNAL", "File not found.");
                }
            }
        } else if (requestCode == Constants.KEY_TRACK_SAVE_NEW) { // track file created
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // Track file content: a header line 'start time  ;end time;length label', then
                    // all points as 'lat;lng;lat;lng'. Points (54.1, 25.2) and (54.2, 25.3) give
                    // '54.1;25.2;54.2;25.3' once the trailing ';' is cut.
                    Uri fileUri = data.getData();
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String formattedDate = sdf.format(date);
                    String str_to_file = "";
                    for (LatLng l : MyLocationService.track_points) {
                        str_to_file = str_to_file + String.valueOf(l.latitude) + ";" + String.valueOf(l.longitude) + ";";
                    }
                    if (str_to_file.length() > 0) {
                        String fullPath = MyLocationService.track_start_time + "  ;" + formattedDate + ";" + textViewTrackLength.getText().toString() + "\n" + str_to_file.substring(0, str_to_file.lastIndexOf(";"));
                        SaveFileAsyncFromUri saveFileAsyncFromUri = new SaveFileAsyncFromUri(this);
                        saveFileAsyncFromUri.delegate = this;
                        saveFileAsyncFromUri.execute(fileUri.toString(), fullPath, getString(R.string.main_activity_track_saved));
                    }
                    // After the write is launched, the service's track is cleared and the label
                    // reset.
                    Intent stopServiceIntent = new Intent(this, MyLocationService.class);
                    stopServiceIntent.setAction("clean_tracking");
                    startService(stopServiceIntent);
                    textViewTrackLength.setText("0 m");
                }
            }
        } else if (requestCode == Constants.KEY_TRACK_SELECTED) { // tracks chosen
            if (resultCode == RESULT_OK) {
                String selected_tracks = data.getStringExtra("selected_tracks");
                if (selected_tracks.length() > 5) {
                    AddTracksToMap(selected_tracks);
                }
            }
        } else if (requestCode == Constants.KEY_TRACK_OPEN) { // track file opened
            if (resultCode == RESULT_OK && data != null) {
                try {
                    AddTracksToMapForNewAndroid(data.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SIGNAL", "File not found.");
                }
            }
        } else if (requestCode == Constants.KEY_ADD_KMZ) { // kml file chosen
            if (resultCode == RESULT_OK) {
                try {
                    set_focus_to_bathymetry = true;
                    AddKmlMap(new File(data.getStringExtra("GetPath")).toString(), false);
                } catch (Exception e) {
                    Snackbar.make(drawerLayout, "Error code:008. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == Constants.KEY_ADD_KMZ_NEW) { // kml file opened
            if (resultCode == RESULT_OK) {
                try {
                    set_focus_to_bathymetry = true;
                    if (data != null) {
                        AddKMLToMapForNewAndroid(data.getData());
                    }
                } catch (Exception e) {
                    Log.e("SIGNAL", "File not found." + e.getMessage());
                }
            }
        } else if (requestCode == Constants.KEY_ROUTE_SAVE_NEW) { // route file created
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri fileUri = data.getData();
                    String str_to_file = "";
                    // Writes route_points as captured by RouteSave, behind a first line holding
                    // the length label, e.g. '850 m'.
                    for (LatLng l : route_points) {
                        str_to_file = str_to_file + l.latitude + ";" + l.longitude + ";";
                    }
                    String fullPath = route_length_str + "\n" + str_to_file.substring(0, str_to_file.lastIndexOf(";"));
                    SaveFileAsyncFromUri saveFileAsyncFromUri = new SaveFileAsyncFromUri(this);
                    saveFileAsyncFromUri.delegate = this;
                    saveFileAsyncFromUri.execute(fileUri.toString(), fullPath, getString(R.string.main_activity_route_saved));
                }
            }
        } else if (requestCode == Constants.KEY_DELETE_EQUIPMENT_MARKER) { // remove marker
            if (resultCode == RESULT_OK) {
                // markerClicked still points at the equipment marker that opened the confirmation.
                listOfMarkers.remove(markerClicked);
                markerClicked.remove();
            }
        } else if (requestCode == Constants.KEY_REQUEST_EXPORT_DIRECTORY_PATH) { // export directory chosen
            if (resultCode == RESULT_OK) {
                try {
                    ExportPlaces(data.getStringExtra("GetPath"), null);
                } catch (Exception e) {
                    Snackbar.make(drawerLayout, "Error code:009. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == Constants.KEY_EXPORT_NEW) { // export file created
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        ExportPlaces("", data.getData());
                    } catch (Exception e) {
                        Snackbar.make(drawerLayout, "Error code:010. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == Constants.KEY_REQUEST_IMPORT_FILE_PATH) { // import file chosen
            if (resultCode == RESULT_OK) {
                ImportPlaces(data.getStringExtra("GetPath"), null);
            }
        } else if (requestCode == Constants.KEY_IMPORT_NEW) { // import file opened
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        ImportPlaces("", data.getData());
                    } catch (Exception e) {
                        Snackbar.make(drawerLayout, "Error code:011. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == Constants.KEY_ROUTE_SAVE) { // save route
            if (resultCode == RESULT_OK) {
                RouteSave();
            }
        } else if (requestCode == Constants.KEY_TRACK_SAVE) { // save track
            if (resultCode == RESULT_OK) {
                TrackSave();
            }
        } else if (requestCode == Constants.KEY_CLEAN_LAYERS) { // clean layers
            if (resultCode == RESULT_OK) {
                CleanLayers(data);
            }
        } else if (requestCode == Constants.KEY_SETTINGS_CHANGED) { // settings
            if (resultCode == RESULT_OK) {
                // Each setting is stored and applied at once, without a restart.
                config.changeConfigValue(Constants.CONFIG_MAP_TYPE, data.getStringExtra(Constants.CONFIG_MAP_TYPE));
                if (data.getStringExtra(Constants.CONFIG_MAP_TYPE).equals("1")) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                // The new account also replaces androidId for later license checks and imports.
                config.changeConfigValue("activeGoogleAccount", data.getStringExtra("activeGoogleAccount"));
                androidId = data.getStringExtra("activeGoogleAccount");
                config.changeConfigValue(Constants.CONFIG_DEPTH_ALARM, data.getStringExtra(Constants.CONFIG_DEPTH_ALARM));
                if (data.getStringExtra(Constants.CONFIG_DEPTH_ALARM).equals("1")) {
                    depthAlarm = true;
                } else {
                    depthAlarm = false;
                }
                config.changeConfigValue(Constants.CONFIG_BATHYMETRY_MARKERS, data.getStringExtra(Constants.CONFIG_BATHYMETRY_MARKERS));
                // Showing lake markers again does nothing if they are already shown; hiding sets
                // the list to null so that they can be built again later.
                if (data.getStringExtra(Constants.CONFIG_BATHYMETRY_MARKERS).equals("1")) {
                    try {
                        ShowBathymetryLocations();
                    } catch (Exception e) {
                        Snackbar.make(drawerLayout, "Error code:012. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    if (bathymetryMarkers != null) {
                        for (Marker marker : bathymetryMarkers) {
                            marker.remove();
                        }
                        bathymetryMarkers.clear();
                        bathymetryMarkers = null;
                    }
                }
            }
        } else if (requestCode == Constants.KEY_DELETE_FISHING_PLACE) { // delete fishing place
            if (resultCode == RESULT_OK) {
                DeleteFishingPlace(data.getLongExtra("fishingPlaceId", -1L));
            }
        } else if (requestCode == 50) { // context menu
            if (resultCode == RESULT_OK) {
                // ContextMenuCode marks the chosen action: '1000' adds a fishing place, '0100'
                // drops an equipment marker, '0010' asks to remove all equipment markers (answered
                // under 51), and '0001' shows the depth at the point.
                if (data.getStringExtra("ContextMenuCode").equals("1000")) {
                    Intent intent = new Intent(this, FishyPlaceActivity.class);
                    intent.putExtra("currentLat", data.getDoubleExtra("currentLat", 0));
                    intent.putExtra("currentLng", data.getDoubleExtra("currentLng", 0));
                    startActivityForResult(intent, Constants.KEY_ADD_FISHY_PLACE);

                } else if (data.getStringExtra("ContextMenuCode").equals("0100")) {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(data.getDoubleExtra("currentLat", 0), data.getDoubleExtra("currentLng", 0))).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_plude)));
                    marker.setDraggable(true);
                    listOfMarkers.add(marker);

                } else if (data.getStringExtra("ContextMenuCode").equals("0010")) {
                    Intent intent = new Intent(this, MyDialogActivity.class);
                    intent.putExtra("text", getResources().getString(R.string.main_activity_info_message3));
                    intent.putExtra("title", getResources().getString(R.string.title_activity_warning));
                    intent.putExtra("styleCode", 2);
                    startActivityForResult(intent, 51);
                } else if (data.getStringExtra("ContextMenuCode").equals("0001")) {
                    LatLng point = new LatLng(data.getDoubleExtra("currentLat", 0), data.getDoubleExtra("currentLng", 0));
                    String depth = getDepth(point);
                    // Shows e.g. '2-4 m', or '? m' outside every depth polygon.
                    Toast.makeText(getBaseContext(), depth + " m", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == 51) { // clear all equipment markers
            if (resultCode == RESULT_OK) {
                for (Marker marker : listOfMarkers) {
                    marker.remove();
                }
                listOfMarkers.clear();
            }
        }
    }

    /**
     * Removes each layer whose boolean extra the clean dialog set. Clearing the bathymetry also
     * stores an empty lake selection in config, so the lake does not load again on the next start.
     */
    private void CleanLayers(Intent data) {
        if (data.getBooleanExtra("clean_bathymetry", false)) {
            CleanBathymetry();
            selected_lake = "";
            config.changeConfigValue(Constants.CONFIG_SELECTED_BATHYMETRY, selected_lake);
        }
        if (data.getBooleanExtra("clean_fish", false)) {
            for (Marker marker : listOfFishingPlaceMarkers) {
                marker.remove();
            }
            listOfFishingPlaceMarkers.clear();
        }
        if (data.getBooleanExtra("clean_equipment", false)) {
            for (Marker marker : listOfMarkers) {
                marker.remove();
            }
            listOfMarkers.clear();
        }
        if (data.getBooleanExtra("clean_track", false)) {
            // The live track is cleared in the service as well, then the loaded track files are
            // taken off the map.
            CleanTrackData();
            try {
                for (Polyline line : added_track_lines) {
                    line.remove();
                }
                added_track_lines.clear();
            } catch (Exception ignored) {
            }
        }
        if (data.getBooleanExtra("clean_route", false)) {
            // Each removal group has its own catch, so a missing hand-drawn route does not stop
            // the loaded routes from being removed.
            try {
                route_length = 0;
                route_line.remove();
                route_line = null;
                for (Marker m : route_points_list) {
                    m.remove();
                }
                route_points_list.clear();
            } catch (Exception ignored) {
            }
            try {
                for (Polyline line : added_route_lines) {
                    line.remove();
                }
                added_route_lines.clear();
                for (Marker m : added_route_points_list) {
                    m.remove();
                }
                added_route_points_list.clear();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Removes everything a loaded lake put on the map and deletes the extracted '.png', '.zv' and
     * '.kml' files from internal storage, so the next Unzip writes fresh files instead of skipping
     * existing names. It also removes the user KML layer and hides the 3D button.
     */
    private void CleanBathymetry() {
        for (Polygon p : polygon_array) {
            p.remove();
        }

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File charSequence, String name) {
                // A name whose only dot is its first character has no extension here and is kept.
                if (name.lastIndexOf('.') > 0) {
                    // get last index for '.' char
                    int lastIndex = name.lastIndexOf('.');

                    // get extension
                    String str = name.substring(lastIndex);

                    // match path name extension
                    if (str.equals(".png") || str.equals(".zv") || str.equals(".kml")) {
                        return true;
                    }
                }
                return false;
            }
        };
        File[] files_png_kml = getFilesDir().listFiles(filter);
        for (File f3 : files_png_kml) {
            f3.delete();
        }

        this.deleteFile("*.png");

        // polygons_depth_array is not cleared here; DrawPolygons clears it before the next lake is
        // drawn.
        polygon_array.clear();
        for (Marker marker : listOf_depth_markers) {
            marker.remove();
        }
        listOf_depth_markers.clear();
        if (kmlMap != null) {
            kmlMap.removeLayerFromMap();
        }
        if (kmlLayer != null) {
            kmlLayer.removeLayerFromMap();
        }
        // The position marker's info text is reset to match the removed depth data.
        if (myLocationMarker != null) {
            myLocationMarker.setSnippet("? m");
            myLocationMarker.hideInfoWindow();
        }
        button_3d.setVisibility(View.GONE);
    }

    /**
     * Fishing place markers carry the database id as their tag and a four-line snippet of date,
     * fishes, vote and description.
     */
    private void AddFishingPlaceToMap_and_Array(long id, double latitude, double longitude, String date, String fishes, int vote, String description) {
        LatLng markeris = new LatLng(latitude, longitude);
        Marker marker = mMap.addMarker(new MarkerOptions().position(markeris).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_fish)));
        marker.setTag(id);
        marker.setTitle(getResources().getString(R.string.fishing_place));
        marker.setSnippet(getResources().getString(R.string.main_activity_fishing_date) + " " + date + "\n" +
                getResources().getString(R.string.main_activity_fishes) + " " + fishes + "\n" +
                getResources().getString(R.string.main_activity_vote) + " " + vote + "\n" +
                getResources().getString(R.string.main_activity_description) + " " + description + "\n");
        listOfFishingPlaceMarkers.add(marker);
    }

    /**
     * is_bathymetry chooses the slot: true puts the layer in kmlMap for the 3D view without moving
     * the camera; false puts a user file in kmlLayer, reports it and frames it with
     * moveCameraToKml.
     */
    private void AddKmlMap(String file, boolean is_bathymetry) {
        try {
            if (is_bathymetry) {
                kmlMap = new KmlLayer(mMap, file, getApplicationContext());
                kmlMap.addLayerToMap();
            } else {
                kmlLayer = new KmlLayer(mMap, file, getApplicationContext());
                kmlLayer.addLayerToMap();
                Snackbar.make(drawerLayout, getResources().getString(R.string.kml_layer_added), Snackbar.LENGTH_LONG).show();
                moveCameraToKml(kmlLayer);
            }
        } catch (IOException e) {
            Snackbar.make(drawerLayout, "Error code:013. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (XmlPullParserException e) {
            Snackbar.make(drawerLayout, "Error code:014. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Extracts a zip into internal storage and returns every entry name, including names skipped
     * because a file of that name already exists. Each entry is read whole into memory; '.png'
     * entries go through decryption and the rest are written unchanged. On an error the names
     * gathered so far are returned.
     */
    public List<String> Unzip(String zipFile, String location) {

        List<String> failu_sarasas = new ArrayList<>();
        final int BUFFER_SIZE = 1024;
        try {
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            try {
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    final String file_name = ze.getName();
                    failu_sarasas.add(file_name);
                    // Skipping existing files relies on CleanBathymetry having deleted the
                    // previous lake's files first.
                    if (!FileExistance(file_name)) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int count;
                        while ((count = zis.read(buffer)) != -1) {
                            baos.write(buffer, 0, count);
                        }
                        byte[] bytes = baos.toByteArray();
                        if (file_name.endsWith(".png")) {
                            WriteFileToInternalStorage(file_name, bytes, true);
                        } else {
                            WriteFileToInternalStorage(file_name, bytes, false);
                        }
                    }
                }
            } finally {
                zis.close();
            }
        } catch (Exception ex) {
            Snackbar.make(drawerLayout, "Error code:015. " + ex.getMessage(), Snackbar.LENGTH_LONG).show();
        }
        return failu_sarasas;
    }

    /**
     * Builds bounds from every point, line and polygon outline in the layer's top containers and
     * their direct child containers, plus the first ground overlay, and fits the camera with 10 px
     * padding. If nothing was included, LatLngBounds.Builder.build throws.
     */
    private void moveCameraToKml(KmlLayer kmlLayer) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Iterable<KmlContainer> containers = kmlLayer.getContainers();
        if (containers.iterator().hasNext()) {
            for (KmlContainer container : containers) {
                if (container.hasPlacemarks()) {
                    for (KmlPlacemark placemark : container.getPlacemarks()) {
                        if (placemark.getGeometry().getGeometryType().equalsIgnoreCase("Point")) {
                            builder.include(((KmlPoint) placemark.getGeometry()).getGeometryObject());
                        } else if (placemark.getGeometry().getGeometryType().equalsIgnoreCase("LineString")) {
                            for (LatLng coordinate : ((KmlLineString) placemark.getGeometry()).getGeometryObject()) {
                                builder.include(coordinate);
                            }
                        } else if (placemark.getGeometry().getGeometryType().contains("Polygon")) {
                            for (LatLng coordinate : ((KmlPolygon) placemark.getGeometry()).getOuterBoundaryCoordinates()) {
                                builder.include(coordinate);
                            }
                        }
                    }
                } else {
                    // A container without placemarks is searched one level deeper only.
                    Iterator<KmlContainer> nestedContainers = container.getContainers().iterator();
                    while (nestedContainers.hasNext()) {
                        KmlContainer localContainer = nestedContainers.next();
                        for (KmlPlacemark placemark : localContainer.getPlacemarks()) {
                            if (placemark.getGeometry().getGeometryType().equalsIgnoreCase("Point")) {
                                builder.include(((KmlPoint) placemark.getGeometry()).getGeometryObject());
                            } else if (placemark.getGeometry().getGeometryType().equalsIgnoreCase("LineString")) {
                                for (LatLng coordinate : ((KmlLineString) placemark.getGeometry()).getGeometryObject()) {
                                    builder.include(coordinate);
                                }
                            } else if (placemark.getGeometry().getGeometryType().contains("Polygon")) {
                                for (LatLng coordinate : ((KmlPolygon) placemark.getGeometry()).getOuterBoundaryCoordinates()) {
                                    builder.include(coordinate);
                                }
                            }
                        }
                    }
                }
            }
        }
        Iterable<KmlGroundOverlay> groundOverlays = kmlLayer.getGroundOverlays();
        if (groundOverlays.iterator().hasNext()) {
            KmlGroundOverlay groundOverlay = groundOverlays.iterator().next();
            builder.include(groundOverlay.getLatLngBox().northeast);
            builder.include(groundOverlay.getLatLngBox().southwest);
        }
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
    }

    /**
     * The Uri is turned into a file path for KmlLayer. Reading the Uri through readTextFromUri
     * first means an unreadable Uri throws into the catch before the layer is built; the text read
     * is not used.
     */
    private void AddKMLToMapForNewAndroid(Uri data) {
        try {
            String path = RealPathUtils.getPathFromUri(this, data);
            readTextFromUri(data);
            kmlLayer = new KmlLayer(mMap, path, getApplicationContext());
            kmlLayer.addLayerToMap();
            moveCameraToKml(kmlLayer);
        } catch (Exception e) {
            Snackbar.make(drawerLayout, "Error code:027. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Writes into getFilesDir(): zvejys_file true passes the bytes through a decrypting
     * CipherInputStream on the way, false stores them unchanged through openFileOutput in the same
     * directory.
     */
    private void WriteFileToInternalStorage(String filename, byte[] bytes, boolean zvejys_file) {
        String fullPath = this.getFilesDir().toString() + "/" + filename;
        if (zvejys_file) {
            // png files in the archive are stored AES encrypted
            try {
                InputStream inputStream = new ByteArrayInputStream(bytes);

                OutputStream outputStream = new FileOutputStream(fullPath);
                SecretKeySpec sks = new SecretKeySpec("YOUR_SECRET_KEY_".getBytes(), "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, sks);

                // Decryption happens while reading: each chunk of up to 1024 bytes read from the
                // cipher stream is already decrypted when it is written to the file.
                CipherInputStream ciphis = new CipherInputStream(inputStream, cipher);
                byte[] buffer = new byte[1024];
                int r;
                while ((r = ciphis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, r);
                }
                outputStream.flush();
                outputStream.close();
                ciphis.close();
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:016. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        } else {
            try {
                FileOutputStream fos = this.openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(bytes);
                fos.close();
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:017. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * getFileStreamPath resolves the name inside getFilesDir(), the directory Unzip writes to.
     */
    public boolean FileExistance(String fname) {
        //patikrinam, ar toks failas egzistuoja
        File file = getBaseContext().getFileStreamPath(fname);
        return file.exists();
    }

    //ezero priede yra visa informacija reikalinga polygonams sukurti: is masyvo vietu bus atimamos konkrecios reiksmes ir uzkraunamas nuskaitytas ezeras
    public void DrawPolygons(List<BathymetryParameters> masyvas) {
        // A lake with no polygons draws nothing and leaves the current lists as they are.
        int polygonu_kiekis = masyvas.size();
        if (polygonu_kiekis > 0) {
            try {
                polygons_depth_array.clear();
                polygon_array.clear();
                for (int i = 0; i < polygonu_kiekis; i++) {
                    BathymetryParameters bathymetryParameters = masyvas.get(i);
                    // The two lists grow together, so each polygon stays at the same index as its
                    // depth text.
                    polygon_array.add(mMap.addPolygon(bathymetryParameters.getPolygonOptions()));
                    String isobathDepth = bathymetryParameters.getIsobathDepth();
                    polygons_depth_array.add(bathymetryParameters.getPolygonDepth());
                    // '0' means the polygon gets no isobath label; any other value gets a white
                    // label at the outline's third point, so such a polygon needs at least three
                    // points or the catch below reports an error.
                    if (!isobathDepth.equals("0")) {
                        LatLng latLng = bathymetryParameters.getPolygonOptions().getPoints().get(2);
                        Bitmap pin_label = writeTextOnDrawable(R.mipmap.gylio_pav_pagrindas, isobathDepth, Color.WHITE, 10);
                        final MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(pin_label)).anchor(0.5f, 0.5f).position(latLng);
                        Marker marker = mMap.addMarker(markerOptions);
                        listOf_depth_markers.add(marker);
                    }
                }
                // When focus was requested, the camera jumps to the first point of the first
                // polygon at zoom 13, keeping the current bearing.
                if (set_focus_to_bathymetry) {
                    double lng = masyvas.get(0).getPolygonOptions().getPoints().get(0).longitude;
                    double lat = masyvas.get(0).getPolygonOptions().getPoints().get(0).latitude;
                    float zoom = 13;
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lat, lng)).zoom(zoom).bearing(bearingas).build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:018. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses a lake file on a worker thread behind a spinner dialog and draws the result on the UI
     * thread. Files ending in 'zv3d' are zip packages holding a '.zv' depth file plus KML and
     * image files for the 3D view; other files are parsed directly.
     */
    private class ParseBathymetryThread extends AsyncTask<String, Void, List<BathymetryParameters>> {
        List<String> unzipped_files;
        /**
         * Set in doInBackground and read in onPostExecute to decide whether the 3D toggle is
         * shown.
         */
        boolean is_bathymetry_3d = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); //ProgressDialog.STYLE_SPINNER - maziukas ratukas, ProgressDialog.STYLE_HORIZONTAL -juostele
            progressDialog.setMessage(getString(R.string.adding_bathymetry));
            progressDialog.show();
        }

        @Override
        protected List<BathymetryParameters> doInBackground(String... params) {
            List<BathymetryParameters> masyvas2 = null;
            boolean three_dimension = params[0].endsWith("zv3d");
            if (three_dimension) {
                is_bathymetry_3d = true;
                unzipped_files = Unzip(params[0], "");
                if (unzipped_files != null) {
                    // If several '.zv' entries exist, the last one parsed supplies the polygons
                    // and maxDepth; with none, the result stays null and nothing is drawn.
                    for (String file_name : unzipped_files) {
                        if (file_name.endsWith(".zv")) {
                            String file = MainActivity.this.getFilesDir().toString() + "/" + file_name;
                            Lake lake = new Lake();
                            masyvas2 = lake.GetPolygonsOptions(file, false);
                            maxDepth = lake.getMaxDepth();
                        }
                    }
                }
            } else {
                Lake lake = new Lake();
                masyvas2 = lake.GetPolygonsOptions(params[0], true);
            }
            return masyvas2;
        }

        @Override
        protected void onPostExecute(List<BathymetryParameters> masyvas) {
            // A null result draws nothing, but the spinner is still closed.
            if (masyvas != null) {
                if (unzipped_files != null) {
                    for (String file_name : unzipped_files) {
                        // Each extracted '.kml' replaces kmlMap, so the last one stays as the
                        // layer the 3D toggle controls.
                        if (file_name.endsWith(".kml")) {
                            String file = MainActivity.this.getFilesDir().toString() + "/" + file_name;
                            MainActivity.this.AddKmlMap(file, true);
                        }
                    }
                }
                // A 3D lake starts in 3D mode with the button visible; a plain lake hides the
                // button.
                if (is_bathymetry_3d) {
                    button_3d.setBackgroundResource(R.mipmap.ic_3d);
                    button_3d.setVisibility(View.VISIBLE);
                    pressed_3d = true;
                } else {
                    button_3d.setVisibility(View.GONE);
                }
                MainActivity.this.DrawPolygons(masyvas);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * When true, the next DrawPolygons moves the camera to the lake; set before loads the user
     * starts and before KML picks.
     */
    boolean set_focus_to_bathymetry = false;
    /**
     * Equipment markers; saved to config in onStop and restored in onMapReady.
     */
    ArrayList<Marker> listOfMarkers = new ArrayList<>();
    boolean depthAlarm = false;
    /**
     * Lower depth bound, in the units of the depth text, below which ShowMarkerOnMap sounds the
     * alarm.
     */
    private static final int ALARM_LEVEL = 2;

    /**
     * Whether location updates move the camera; toggled by FollowLocation.
     */
    boolean follow_location = true;
    /**
     * True from StartMeasure until DeleteMeasure; blocks camera following and long-click actions.
     */
    boolean measure_active = false;
    /**
     * True while the route switch is on; long clicks then add route points.
     */
    boolean route_active = false;
    ArrayList<Marker> listOfFishingPlaceMarkers = new ArrayList<>();
    /**
     * Active account id, static so other code can read it; set by GetDeviceID and by the settings
     * result.
     */
    public static String androidId = "";
    /**
     * Internal directory holding lake files, with a trailing '/'; set by ReadSavedValues.
     */
    public static String lakes_directory = "";

    /**
     * Draws fishing places from the database, either all of them or those matching a time and fish
     * ids. The cursor holds one row per fish of a place, with the rows of one place next to each
     * other; they are folded into one marker per place with a comma-separated fish list, and the
     * camera then frames all markers.
     */
    private void ShowFishingPlaces(boolean filteredSearch, long timeBefore, int[] selectedFishesIds) {
        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.open();
        Cursor cursor = filteredSearch ? dbAdapter.getFilteredData(timeBefore, selectedFishesIds) : dbAdapter.getAllData();
        if (cursor.moveToFirst()) {
            double lat = 0, lng = 0;
            String date = "", fishes = "", description = "";
            int rez_id = 0, vote = 0;
            // rows of the same place follow each other, one row per fish
            do {
                int cursor_rez_id = cursor.getInt(DBAdapter.COL_FISHING_PLACE_ID);
                String fishes_single;
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
                    int fish_id = cursor.getInt(DBAdapter.COL_FISHES_ID);
                    // For 'ru' the fish name comes from a resource array indexed by the fish id,
                    // which starts at 1.
                    fishes_single = getResources().getStringArray(R.array.fishes_array_ru)[fish_id - 1];
                } else {
                    fishes_single = cursor.getString(DBAdapter.COL_FISHES_NAME);
                }
                if (cursor.isFirst()) {
                    rez_id = cursor_rez_id;
                }
                // While the place id repeats, the fish is appended. Rows (1, pike), (1, perch),
                // (2, carp) add marker 1 with 'pike,perch' when row 3 arrives, then marker 2 with
                // 'carp' on the last row.
                if (rez_id == cursor_rez_id) {
                    lat = cursor.getDouble(DBAdapter.COL_FISHING_PLACE_LATITUDE);
                    lng = cursor.getDouble(DBAdapter.COL_FISHING_PLACE_LONGITUDE);
                    // Fishing time is stored in seconds and multiplied by 1000 because Date takes
                    // milliseconds.
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(cursor.getLong(DBAdapter.COL_FISHING_PLACE_FISHINGTIME) * 1000L));
                    vote = cursor.getInt(DBAdapter.COL_FISHING_PLACE_VOTE);
                    description = cursor.getString(DBAdapter.COL_FISHING_PLACE_COMMENTS);
                    if (fishes.length() > 1) {
                        fishes_single = fishes + "," + fishes_single;
                    }
                } else {
                    AddFishingPlaceToMap_and_Array(rez_id, lat, lng, date, fishes, vote, description);
                    lat = cursor.getDouble(DBAdapter.COL_FISHING_PLACE_LATITUDE);
                    lng = cursor.getDouble(DBAdapter.COL_FISHING_PLACE_LONGITUDE);
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(cursor.getLong(DBAdapter.COL_FISHING_PLACE_FISHINGTIME) * 1000L));
                    vote = cursor.getInt(DBAdapter.COL_FISHING_PLACE_VOTE);
                    description = cursor.getString(DBAdapter.COL_FISHING_PLACE_COMMENTS);
                    rez_id = cursor_rez_id;
                }
                // The last row adds its own place here, since no later row will reach the else
                // branch above.
                if (cursor.isLast()) {
                    AddFishingPlaceToMap_and_Array(cursor_rez_id, lat, lng, date, fishes_single, vote, description);
                }
                fishes = fishes_single;
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbAdapter.close();
        if (listOfFishingPlaceMarkers.size() > 0) {
            ZoomToAllMarkers(listOfFishingPlaceMarkers);
        }
    }

    /**
     * Fits all markers with 30 px padding. A single marker gives a zero-size box and the highest
     * zoom, which is then eased back to 16 when it is above 18.
     */
    private void ZoomToAllMarkers(ArrayList<Marker> markers) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            builder.include(marker.getPosition());
        }
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 30);
        mMap.moveCamera(update);
        if (mMap.getCameraPosition().zoom > 18) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
        }
    }

    /**
     * Finds the marker whose tag equals the id, removes it from the map and from the list at that
     * index, then deletes the database row.
     */
    private void DeleteFishingPlace(long id) {
        int counter = 0;
        for (Marker marker : listOfFishingPlaceMarkers) {
            try {
                // Unboxing a null tag throws and the marker is skipped, so only tagged markers can
                // match.
                if ((Long) marker.getTag() == id) {
                    marker.remove();
                    break;
                }
            } catch (Exception ignored) {
            }
            counter++;
        }
        listOfFishingPlaceMarkers.remove(counter);
        try {
            DBAdapter dbAdapter = new DBAdapter(this);
            dbAdapter.open();
            dbAdapter.deleteRow(String.valueOf(id));
            dbAdapter.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Callback of SaveFileAsync and SaveFileAsyncFromUri through their delegate field; shows the
     * text they report.
     */
    @Override
    public void processFinish(String output) {
        Snackbar.make(drawerLayout, output, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Route and track line width in pixels; onCreate replaces it with 3 dp.
     */
    int pollyline_width = 8;
    List<Polyline> added_track_lines = new ArrayList<>();
    Polyline track_line;

    /**
     * Last route point; a latitude of 0 is read as 'no route yet'.
     */
    double previous_route_lat = 0;
    double previous_route_lng = 0;
    /**
     * Running route length in metres and its label, shown on the newest point and used in the
     * saved file and its name.
     */
    float route_length = 0;
    String route_length_str = "0";

    /**
     * Adds one long-clicked point: the first one starts a blue line, later ones extend it and add
     * their distance from the previous point. Each point gets a red label with the running length:
     * points 4000 m and then 7000 m apart get '0', '4000 m' and '11.0 km'.
     */
    private void AddPointToRoute(LatLng point) {
        float distance;
        if (previous_route_lat == 0 || route_line == null) //kai reiksmes 0, galim laikyti, kad dar nieko nera
        {
            previous_route_lat = point.latitude;
            previous_route_lng = point.longitude;
            LatLng start_position = new LatLng(previous_route_lat, previous_route_lng);
            route_line = mMap.addPolyline(new PolylineOptions().add(start_position).width(pollyline_width).color(Color.BLUE));
            route_length = 0;
            route_length_str = "0";
        } else {
            distance = GetDistance(previous_route_lat, previous_route_lng, point.latitude, point.longitude);
            route_length = route_length + distance;
            // The point list is read, extended and written back, which keeps route_points equal to
            // the drawn line.
            route_points = route_line.getPoints();
            route_points.add(point);
            route_line.setPoints(route_points);
            if (route_length < 10000)
            {
                route_length_str = (int) route_length + " m";
            }
            else
            {
                route_length_str = String.format("%.1f", route_length / 1000) + " km";
            }
            previous_route_lat = point.latitude;
            previous_route_lng = point.longitude;
        }
        Bitmap pin_label = writeTextOnDrawable(R.mipmap.route_point_pagrindas, route_length_str, 0xFFFF1744, 12);
        MarkerOptions point_options = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(pin_label)).anchor(0.5f, 0.5f).position(point);
        Marker new_pin = mMap.addMarker(point_options);
        route_points_list.add(new_pin);
    }

    ArrayList<Marker> added_route_points_list = new ArrayList<>();
    List<Polyline> added_route_lines = new ArrayList<>();

    /**
     * Draws each route file of a ';'-separated path list. The first line of a file is skipped and
     * later lines hold 'lat;lng;...' pairs. Every point gets a label with the distance from the
     * route start: points 300 m and then 500 m apart get '0 m', '300 m' and '800 m'. All routes
     * are framed together at the end.
     */
    private void AddRoutesToMap(String path) {
        String path_single[] = path.split(";");
        ArrayList<LatLng> coordinates = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (String s : path_single) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(s));
                String line = reader.readLine(); //pirmoji eilute yra is kur ir kur trasos pradzia
                while ((line = reader.readLine()) != null) {
                    String[] koord = line.split(";");
                    for (int i = 0; i < koord.length; i += 2) {
                        double lat = Double.parseDouble(koord[i]);
                        double lng = Double.parseDouble(koord[i + 1]);
                        coordinates.add(new LatLng(lat, lng));
                    }
                }
                added_route_lines.add(mMap.addPolyline(new PolylineOptions().addAll(coordinates).width(pollyline_width).color(0xFF004285)));
                double previous_lat = 0, previous_lng = 0;
                float distance = 0;
                for (LatLng latLng : coordinates) {
                    // A previous latitude of 0 marks the first point, whose label is '0 m'.
                    if (previous_lat == 0) {
                        distance = 0;
                    } else {
                        distance = distance + GetDistance(previous_lat, previous_lng, latLng.latitude, latLng.longitude);
                    }
                    String label;
                    if (distance < 10000)
                    {
                        label = (int) distance + " m";
                    }
                    else
                    {
                        label = String.format("%.1f", distance / 1000) + " km";
                    }
                    Bitmap pin_label = writeTextOnDrawable(R.mipmap.route_point_pagrindas, label, 0xFFFF1744, 12);
                    MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(pin_label)).anchor(0.5f, 0.5f).position(latLng);
                    Marker marker = mMap.addMarker(markerOptions);
                    added_route_points_list.add(marker);
                    previous_lat = latLng.latitude;
                    previous_lng = latLng.longitude;
                }
                for (LatLng latLng : coordinates) {
                    builder.include(latLng);
                }
                // The coordinate list is shared by all files and is cleared after each one is
                // drawn.
                coordinates.clear();
                reader.close();
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:019. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
        MoveCameraToBounds(builder);
    }

    // frames everything included in the builder; an empty builder leaves the camera as it is
    private void MoveCameraToBounds(LatLngBounds.Builder builder) {
        try {
            LatLngBounds bounds = builder.build();
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 15);
            mMap.moveCamera(update);
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves the hand-drawn route when it has at least two points and external storage is mounted.
     * Above Android 10 the user picks the target through ACTION_CREATE_DOCUMENT and the write
     * happens under KEY_ROUTE_SAVE_NEW; older versions write Route<yyyyMMddHHmmss>.rt straight
     * into the 'zvejys_routes' folder and store that folder in config as 'routes_dir'.
     */
    private void RouteSave() {
        if (route_line != null) {
            route_points = route_line.getPoints();
            if (route_points.size() > 1) {
                String curState = Environment.getExternalStorageState();
                if (!curState.equals(Environment.MEDIA_MOUNTED)) {
                    Snackbar.make(drawerLayout, "Error code 016: " + getResources().getString(R.string.main_activity_route_save_error), Snackbar.LENGTH_LONG).show();
                } else {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        Date date = new Date(System.currentTimeMillis());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                        String myDate = simpleDateFormat.format(date);
                        String fullFileName = "Route_" + myDate + "(" + route_length_str + ")" + ".rt";
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        intent.putExtra(Intent.EXTRA_TITLE, fullFileName);
                        startActivityForResult(intent, Constants.KEY_ROUTE_SAVE_NEW);
                    } else {
                        String str_to_file = "";
                        for (LatLng l : route_points) {
                            str_to_file = str_to_file + l.latitude + ";" + l.longitude + ";";
                        }
                        // The first line is the length label, and the trailing ';' is cut from the
                        // point list.
                        String fullPath = route_length_str + "\n" + str_to_file.substring(0, str_to_file.lastIndexOf(";"));
                        File route_path = new File(Environment.getExternalStorageDirectory(), "zvejys_routes");
                        if (!route_path.isDirectory()) {
                            route_path.mkdirs();
                        }
                        config.changeConfigValue("routes_dir", route_path.toString());
                        Date date = new Date(System.currentTimeMillis());
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                        String myDate = simpleDateFormat.format(date);
                        String fullFileName = "Route" + myDate + ".rt";
                        SaveFileAsync saveFileAsync = new SaveFileAsync();
                        saveFileAsync.delegate = this;
                        saveFileAsync.execute(route_path.toString(), fullFileName, fullPath, getString(R.string.main_activity_route_saved));
                    }
                }
            }
        }
    }

    /**
     * Reads one route file picked by Uri, in the same format as AddRoutesToMap; read and parse
     * errors are thrown to onActivityResult, which logs them, while drawing errors are reported
     * here.
     */
    private void AddRoutesToMapForNewAndroid(Uri fileContent) throws IOException {
        ArrayList<LatLng> coordinates = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        InputStream fileInputStream = getContentResolver().openInputStream(fileContent);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(fileInputStream)))) {
            String line = reader.readLine(); //pirmoji eilute yra is kur ir kur trasos pradzia
            while ((line = reader.readLine()) != null) {
                String[] koord = line.split(";");
                for (int i = 0; i < koord.length; i += 2) {
                    double lat = Double.parseDouble(koord[i]);
                    double lng = Double.parseDouble(koord[i + 1]);
                    coordinates.add(new LatLng(lat, lng));
                }
            }
            try {
                added_route_lines.add(mMap.addPolyline(new PolylineOptions().addAll(coordinates).width(pollyline_width).color(0xFF004285)));
                double previous_lat = 0, previous_lng = 0;
                float distance = 0;
                for (LatLng latLng : coordinates) {
                    if (previous_lat == 0) {
                        distance = 0;
                    } else {
                        distance = distance + GetDistance(previous_lat, previous_lng, latLng.latitude, latLng.longitude);
                    }
                    String label;
                    if (distance < 10000)
                    {
                        label = (int) distance + " m";
                    }
                    else
                    {
                        label = String.format("%.1f", distance / 1000) + " km";
                    }
                    Bitmap pin_label = writeTextOnDrawable(R.mipmap.route_point_pagrindas, label, 0xFFFF1744, 12);
                    MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(pin_label)).anchor(0.5f, 0.5f).position(latLng);
                    Marker marker = mMap.addMarker(markerOptions);
                    added_route_points_list.add(marker);
                    previous_lat = latLng.latitude;
                    previous_lng = latLng.longitude;
                }
                for (LatLng latLng : coordinates) {
                    builder.include(latLng);
                }
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:020. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            } finally {
                coordinates.clear();
            }
        }
        MoveCameraToBounds(builder);
    }

    /**
     * Reads the whole text with the line breaks dropped.
     */
    private String readTextFromUri(Uri uri) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        InputStream inputStream = getContentResolver().openInputStream(uri);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Starts a new track: any old track line is removed, the label is reset, the current position
     * seeds the line when known, and the service is told to start recording.
     */
    private void StartTrack() {
        if (track_line != null) {
            track_line.remove();
            track_line = null;
        }
        textViewTrackLength.setText("0 m");
        if (currentLat != 0) {
            AddPointToTrack(currentLat, currentLng);
        }
        Intent startService = new Intent(this, MyLocationService.class);
        startService.setAction("start_tracking");
        startService(startService);
        Snackbar.make(drawerLayout, getString(R.string.track_started), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Tells the service to stop, then offers to save when a track line exists and the service
     * counted more than 1 m; the answer comes back under KEY_TRACK_SAVE.
     */
    private void StopTrack() {
        Intent stopServiceIntent2 = new Intent(this, MyLocationService.class);
        stopServiceIntent2.setAction("stop_tracking");
        startService(stopServiceIntent2);
        Snackbar.make(drawerLayout, getString(R.string.track_stopped), Snackbar.LENGTH_LONG).show();
        if (track_line != null && MyLocationService.track_length > 1) {
            if (MyLocationService.track_points != null) {
                Intent intent = new Intent(this, MyDialogActivity.class);
                intent.putExtra("text", getResources().getString(R.string.main_activity_info_message7));
                intent.putExtra("title", getResources().getString(R.string.save_track));
                intent.putExtra("styleCode", 2);
                startActivityForResult(intent, Constants.KEY_TRACK_SAVE);
            }
        }
    }

    /**
     * The first call draws a one-point red line; later calls replace its points with the service's
     * full list, so the line matches what the service recorded.
     */
    public void AddPointToTrack(double latitude, double longitude) {
        if (track_line == null) {
            LatLng start_position = new LatLng(latitude, longitude);
            track_line = mMap.addPolyline(new PolylineOptions().add(start_position).width(pollyline_width).color(Color.RED));
        } else {
            track_line.setPoints(MyLocationService.track_points);
        }
        if (MyLocationService.track_length < 10000)
        {
            textViewTrackLength.setText((int) MyLocationService.track_length + " m");
        }
        else
        {
            textViewTrackLength.setText(String.format("%.1f", MyLocationService.track_length / 1000) + " km");
        }
    }

    /**
     * Draws each track file of a ';'-separated path list in dark red, skipping the header line,
     * and frames all of them together.
     */
    private void AddTracksToMap(String path) {
        String[] path_single = path.split(";");
        ArrayList<LatLng> coordinates = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (String s : path_single) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(s));
                String line = reader.readLine(); //pirmoji eilute yra is kur ir kur trasos pradzia
                while ((line = reader.readLine()) != null) {
                    String[] koord = line.split(";");
                    for (int i = 0; i < koord.length; i += 2) {
                        double lat = Double.parseDouble(koord[i]);
                        double lng = Double.parseDouble(koord[i + 1]);
                        coordinates.add(new LatLng(lat, lng));
                    }
                }
                added_track_lines.add(mMap.addPolyline(new PolylineOptions().addAll(coordinates).width(pollyline_width).color(0xFFBB1111)));
                for (LatLng latLng : coordinates) {
                    builder.include(latLng);
                }
                coordinates.clear();
                reader.close();
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:021. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
        MoveCameraToBounds(builder);
    }

    /**
     * Same as AddTracksToMap for one file chosen by Uri; drawing errors are ignored, while read
     * and parse errors go to the caller.
     */
    private void AddTracksToMapForNewAndroid(Uri fileContent) throws IOException {
        ArrayList<LatLng> coordinates = new ArrayList<>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        InputStream fileInputStream = getContentResolver().openInputStream(fileContent);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(fileInputStream)))) {
            String line = reader.readLine(); //pirmoji eilute yra is kur ir kur trasos pradzia
            while ((line = reader.readLine()) != null) {
                String[] koord = line.split(";");
                for (int i = 0; i < koord.length; i += 2) {
                    double lat = Double.parseDouble(koord[i]);
                    double lng = Double.parseDouble(koord[i + 1]);
                    coordinates.add(new LatLng(lat, lng));
                }
            }
            try {
                added_track_lines.add(mMap.addPolyline(new PolylineOptions().addAll(coordinates).width(pollyline_width).color(0xFFBB1111)));
                for (LatLng latLng : coordinates) {
                    builder.include(latLng);
                }
            } catch (Exception ignored) {
            } finally {
                coordinates.clear();
            }
        }
        MoveCameraToBounds(builder);
    }

    /**
     * Saves the service's track when external storage is mounted and the track holds at least two
     * points. Above Android 10 the user creates Track_<yyyyMMddHHmm>(<length>).tr and the write
     * happens under KEY_TRACK_SAVE_NEW; older versions write into the 'zvejys_tracks' folder at
     * once and then clear the service's track.
     */
    private void TrackSave() {
        String curState = Environment.getExternalStorageState();
        if (curState.equals(Environment.MEDIA_MOUNTED)) {
            if (MyLocationService.track_points.size() > 1) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    Date date = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
                    String myDate = simpleDateFormat.format(date);
                    String fullFileName = "Track_" + myDate + "(" + textViewTrackLength.getText().toString() + ")" + ".tr";
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/x-troff");
                    intent.putExtra(Intent.EXTRA_TITLE, fullFileName);
                    startActivityForResult(intent, Constants.KEY_TRACK_SAVE_NEW);
                } else {
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String formattedDate = sdf.format(date);
                    String str_to_file = "";
                    for (LatLng l : MyLocationService.track_points) {
                        str_to_file = str_to_file + String.valueOf(l.latitude) + ";" + String.valueOf(l.longitude) + ";";
                    }
                    if (str_to_file.length() > 0) {
                        str_to_file = MyLocationService.track_start_time + "  ;" + formattedDate + ";" + textViewTrackLength.getText().toString() + "\n" + str_to_file.substring(0, str_to_file.lastIndexOf(";"));
                    }
                    File tracks_path = new File(Environment.getExternalStorageDirectory(), "zvejys_tracks");
                    if (!tracks_path.isDirectory()) {
                        tracks_path.mkdirs();
                    }
                    config.changeConfigValue("tracks_dir", tracks_path.toString());
                    date = new Date(System.currentTimeMillis());
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    String myDate = simpleDateFormat.format(date);
                    String fullFileName = "Track" + myDate + ".tr";
                    SaveFileAsync saveFileAsync = new SaveFileAsync();
                    saveFileAsync.delegate = this;
                    saveFileAsync.execute(tracks_path.toString(), fullFileName, str_to_file, getResources().getString(R.string.main_activity_track_saved));
                    Intent stopServiceIntent2 = new Intent(this, MyLocationService.class);
                    stopServiceIntent2.setAction("clean_tracking");
                    startService(stopServiceIntent2);
                    textViewTrackLength.setText("0 m");
                }
            } else {
                Snackbar.make(drawerLayout, "Error code 018: " + getString(R.string.main_activity_track_save_error), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears the recorded track in the service and on the map; used when the track layer is
     * cleaned.
     */
    private void CleanTrackData() {
        Intent stopServiceIntent2 = new Intent(this, MyLocationService.class);
        stopServiceIntent2.setAction("clean_tracking");
        startService(stopServiceIntent2);
        textViewTrackLength.setText("0 m");
        if (track_line != null) {
            track_line.remove();
            track_line = null;
        }
    }

    /**
     * Starts a measurement from the camera centre to a point at the same latitude, halfway to the
     * visible right edge: a centre longitude of 25.0 and a right edge of 25.2 put the end at 25.1.
     * A running measurement is removed first, so only one pair of markers exists.
     */
    private void StartMeasure() {
        if (measure_active) {
            DeleteMeasure(delete_measure_btn);
        }
        delete_measure_btn = findViewById(R.id.activity_main_delete_btn);
        delete_measure_btn.setVisibility(View.VISIBLE);
        measure_active = true;
        LatLng start_position = mMap.getCameraPosition().target;
        measure_start_marker = mMap.addMarker(new MarkerOptions().position(start_position).snippet("start"));
        double middleOfPoly = (mMap.getProjection().getVisibleRegion().nearRight.longitude - start_position.longitude) / 2.0 + start_position.longitude; // nearRigth yra is cameros pozicijos matomo ekrano koordinates
        LatLng end_position = new LatLng(start_position.latitude, middleOfPoly);
        measure_stop_marker = mMap.addMarker(new MarkerOptions().position(end_position).snippet("end"));
        // The line is 3 px wide and, unlike tracks and routes, is not scaled by density.
        measure_line = mMap.addPolyline(new PolylineOptions().add(start_position).add(end_position).width(3).color(Color.RED));
        measure_start_marker.setDraggable(true);
        measure_stop_marker.setDraggable(true);
        measure_txt_view = findViewById(R.id.measure_txt);
        float distance = GetDistance(start_position.latitude, start_position.longitude, start_position.latitude, middleOfPoly);
        if (distance < 10000)
        {
            measure_txt_view.setText((int) distance + " m");
        }
        else
        {
            measure_txt_view.setText(String.format("%.1f", distance / 1000) + " km");
        }
        Snackbar.make(drawerLayout, getResources().getString(R.string.main_activity_measure_message), Snackbar.LENGTH_LONG).show();
    }

    /**
     * Distance in metres from Location.distanceBetween; the array has room for the two bearings
     * that call can also fill, but only the distance is returned.
     */
    private float GetDistance(double d1Lat, double d1Lng, double d2Lat, double d2Lng) {
        float[] results = new float[3];
        Location.distanceBetween(d1Lat, d1Lng, d2Lat, d2Lng, results);
        return results[0];
    }

    /**
     * Called from the layout's delete button and from StartMeasure. A measurement must have been
     * started, since it uses the markers, line and views set by StartMeasure.
     */
    public void DeleteMeasure(View view) {
        measure_start_marker.remove();
        measure_stop_marker.remove();
        measure_line.remove();
        measure_txt_view.setText("");
        measure_active = false;
        delete_measure_btn.setVisibility(View.GONE);
    }

    /**
     * Exports every fishing place, one per line, as 'lat;lng;time;fishes;vote;description' with
     * the stored time left raw, folding the per-fish rows as ShowFishingPlaces does. counter is
     * the number of places written and goes into the message. Above Android 10 the text goes to
     * the created document Uri, otherwise to Fish_<yyyyMMddHHmm>.txt in file_path.
     */
    public void ExportPlaces(String file_path, Uri fileUri) {
        DBAdapter dbAdapter = new DBAdapter(this);
        dbAdapter.open();
        Cursor cursor = dbAdapter.getAllDataToExport();
        double lat = 0, lng = 0;
        long date = 0;
        String fishes = "", description = "";
        int rez_id = 0, vote = 0;
        String str = "";
        int counter = 0;
        if (cursor.moveToFirst()) {
            do {
                int cursor_rez_id = cursor.getInt(0);
                String fishes_single = cursor.getString(6);
                if (cursor.isFirst()) {
                    rez_id = cursor_rez_id;
                }
                if (rez_id == cursor_rez_id) {
                    lat = cursor.getDouble(1);
                    lng = cursor.getDouble(2);
                    date = cursor.getLong(3);
                    vote = cursor.getInt(4);
                    description = cursor.getString(5);
                    if (fishes.length() > 1) {
                        fishes_single = fishes + "," + fishes_single;
                    }
                } else {
                    str = str + lat + ";" + lng + ";" + date + ";" + fishes + ";" + vote + ";" + description + "\n";
                    counter++;
                    lat = cursor.getDouble(1);
                    lng = cursor.getDouble(2);
                    date = cursor.getLong(3);
                    vote = cursor.getInt(4);
                    description = cursor.getString(5);
                    rez_id = cursor_rez_id;
                }
                if (cursor.isLast()) {
                    // The final place is written without a trailing newline.
                    str = str + lat + ";" + lng + ";" + date + ";" + fishes_single + ";" + vote + ";" + description;
                    counter++;
                }
                fishes = fishes_single;
            } while (cursor.moveToNext());
        }
        cursor.close();
        dbAdapter.close();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            SaveFileAsyncFromUri saveFileAsyncFromUri = new SaveFileAsyncFromUri(this);
            saveFileAsyncFromUri.delegate = this;
            saveFileAsyncFromUri.execute(fileUri.toString(), str, getString(R.string.export_activity_exported) + ": " + counter);
        } else {
            Date date2 = new Date(System.currentTimeMillis());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
            String myDate = simpleDateFormat.format(date2);
            String fullFileName = myDate + ".txt";
            SaveFileAsync saveFileAsync = new SaveFileAsync();
            saveFileAsync.delegate = this;
            saveFileAsync.execute(file_path, "Fish_" + fullFileName, str, getString(R.string.export_activity_exported) + ": " + counter);
        }
    }

    /**
     * Imports places in the format ExportPlaces writes, opened by Uri above Android 10 and by path
     * otherwise. A line of five fields has no description and six fields include one; any other
     * count is skipped, so a description containing ';' is not imported. The snackbar reports how
     * many lines were stored.
     */
    private void ImportPlaces(String file, Uri fileUri) {
        try {
            InputStream inputStream;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && fileUri != null) {
                inputStream = getContentResolver().openInputStream(fileUri);
            } else {
                inputStream = new FileInputStream(file);
            }
            String content;
            try {
                content = ReadFile(inputStream);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Snackbar.make(drawerLayout, "Error code:022. " + ex.toString(), Snackbar.LENGTH_LONG).show();
                    }
                }
                // The system line separator is '\n' on Android, the same newline that ExportPlaces
                // writes.
                String[] eilutes = content.split(System.getProperty("line.separator"));
                DBAdapter dbAdapter = new DBAdapter(this);
                dbAdapter.open();
                int counter = 0;
                for (String eilute : eilutes) {
                    String[] eilute_tekstas = eilute.split(";");
                    if (eilute_tekstas.length == 5) {
                        // importData takes its fields in its own order: account, lat, lng, time,
                        // vote, description, 0, fishes; so export fields 4 and 3 swap places here.
                        dbAdapter.importData(androidId, eilute_tekstas[0], eilute_tekstas[1], eilute_tekstas[2], eilute_tekstas[4], "", 0, eilute_tekstas[3]);
                        counter++;
                    } else if (eilute_tekstas.length == 6) {
                        dbAdapter.importData(androidId, eilute_tekstas[0], eilute_tekstas[1], eilute_tekstas[2], eilute_tekstas[4], eilute_tekstas[5], 0, eilute_tekstas[3]);
                        counter++;
                    }
                }
                dbAdapter.close();
                Snackbar.make(drawerLayout, getResources().getString(R.string.export_activity_imported) + ": " + counter, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Snackbar.make(drawerLayout, "Error code:023. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Snackbar.make(drawerLayout, "Error code:024. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the stream byte by byte and decodes the bytes with the platform default charset; an
     * IOException keeps what was read so far and reports the error.
     */
    private String ReadFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                outputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            Snackbar.make(drawerLayout, "Error code:025. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
        return outputStream.toString();
    }

    /**
     * Handles broadcasts of both actions. When locationChanged is 1 it stores lat, lng and
     * bearing, moves the marker and, while recording, extends the track; the speed label updates
     * on every broadcast and shows 0 when there is no speed extra.
     */
    private void RegisterLocationBroadcastReceiver() {
        location_broadcast_receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int status_code = intent.getIntExtra("locationChanged", 0);
                if (status_code == 1) {
                    currentLat = intent.getDoubleExtra("lat", 0);
                    currentLng = intent.getDoubleExtra("lng", 0);
                    bearingas = intent.getFloatExtra("bearing", 0);
                    // A latitude of 0 is treated as no position, and nothing is drawn.
                    if (currentLat != 0) {
                        ShowMarkerOnMap(currentLat, currentLng, bearingas);
                        if (MyLocationService.track_status == 1) {
                            AddPointToTrack(currentLat, currentLng);
                        }
                    }
                }
                //setTextViewSpeed
                textViewSpeed.setText(String.valueOf(intent.getIntExtra("speed", 0)) + " km/h");
            }
        };
        location_broadcast_receiver_filter.addAction("com.solrator.mapsai.location_changed");
        registerReceiver(location_broadcast_receiver, location_broadcast_receiver_filter);
        location_broadcast_receiver_status = true;
    }

    /**
     * Unregistering only when registered avoids the exception Android throws for an unknown
     * receiver; the catch covers anything else.
     */
    private void UnRegisterLocationBroadcastReceiver() {
        try {
            if (location_broadcast_receiver_status) {
                unregisterReceiver(location_broadcast_receiver);
            }
            location_broadcast_receiver_status = false;
        } catch (Exception ignored) {
        }
    }

    /**
     * Converts dp to pixels, adding 0.5 before the int cast to round to the nearest pixel: 10 dp
     * at density 2.625 is 26.25 + 0.5 = 26.75, which gives 26.
     */
    public static int convertToPixels(Context context, int nDP) {
        final float conversionScale = context.getResources().getDisplayMetrics().density;
        return (int) ((nDP * conversionScale) + 0.5f);
    }

    /**
     * Draws centred text on a copy of a drawable and returns it for use as a marker icon. The
     * decoded bitmap is copied to a mutable ARGB_8888 one because Canvas can only draw into a
     * mutable bitmap.
     */
    private Bitmap writeTextOnDrawable(int drawableId, String text, int color_code, int font_size) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setColor(color_code);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertToPixels(this, font_size));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        // The y value is the text baseline. Half the height minus the mean of descent and the
        // negative ascent centres the glyphs vertically: height 40, ascent -20 and descent 5 give
        // 20 + 7.5 = 27.5, cut to 27.
        Canvas canvas = new Canvas(bm);

        //odd number align problem solved solution for setting a text to center of image
        canvas.drawText(text, (canvas.getWidth() / 2) - 2, (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)), paint);
        return bm;
    }

    @Override
    public void onBackPressed() {
        // Leaving needs two presses within 2000 ms, and the first press only shows a hint. Every
        // press restarts the window, and on the confirming press an open drawer is closed instead
        // of leaving.
        if (mBackPressed + 2000 > System.currentTimeMillis()) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.message_press_again_to_exit), Toast.LENGTH_SHORT).show();
        }
        mBackPressed = System.currentTimeMillis();
    }

    /**
     * Downloads the news file when the stored month (0 to 11, or -1 if none) differs from the
     * current one; e.g. a stored 3 against a current 4 starts a download. The month is stored as
     * soon as the download thread starts, and activityHandler shows the news when the file
     * arrives. When offline nothing is stored, so the next start tries again.
     */
    public void CheckInfoFileForNews() {
        int last_news_month = -1;
        try {
            String file_modification_date = config.readConfigValue("last_news_month");
            last_news_month = Integer.valueOf(file_modification_date);
        } catch (Exception ignore) {
        }
        int current_month = Calendar.getInstance().get(Calendar.MONTH);
        int table_version_difference = current_month - last_news_month;
        if (table_version_difference != 0) { //kuomet naujienos dar nebuvo atsiustos, last_news_month = -1
            if (isOnline()) {
                File internal_file_path = this.getFilesDir();
                downloaderThread = new DownloaderThread(activityHandler, "https://drive.google.com/uc?export=download&id=YOUR_FILE_ID", internal_file_path.toString(), "news.txt");
                downloaderThread.start();
                config.changeConfigValue("last_news_month", String.valueOf(current_month));
            }
        }
    }

    /**
     * Reads a text file whole, ending every line with '\n'; a read error returns what was read so
     * far.
     */
    private String ReadFileToString(File file) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {

        }
        return text.toString();
    }


    /**
     * True when an active network reports that it is connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Adds one marker per lake row from OrdersActivity.ReadLakes, using field 0 as the title,
     * field 1 as the snippet, and fields 5 and 6 as latitude and longitude. Runs only when
     * bathymetryMarkers is null; an error sets it back to null and is reported.
     */
    private void ShowBathymetryLocations()
    {
        if(bathymetryMarkers == null)
        {
            bathymetryMarkers = new ArrayList<>();
            try
            {
                for (String[] eilute : OrdersActivity.ReadLakes(this)) {
                    LatLng koord = new LatLng(Double.valueOf(eilute[5]), Double.valueOf(eilute[6]));
                    Marker marker = mMap.addMarker(new MarkerOptions().position(koord).title(eilute[0]).snippet(eilute[1]).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bathymetry_marker)));
                    bathymetryMarkers.add(marker);
                }
            }
            catch(Exception e)
            {
                bathymetryMarkers = null;
                Snackbar.make(drawerLayout, "Error code:026. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
