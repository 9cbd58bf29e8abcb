package com.solrator.mapsai;

/**
 * Shared keys and codes. Request codes only need to be distinct among those handled by the same
 * onActivityResult, so reuse or renumbering must be checked against every caller.
 */
public class Constants {

    /**
     * Preference keys: renaming one makes values already saved under the old name unreachable.
     */
    public static final String CONFIG_MAP_TYPE = "map_type"; // our app config
    public static final String CONFIG_ACTIVE_ACCOUNT = "activeGoogleAccount";
    public static final String CONFIG_DATA_COLLECTION_EXPLANATION = "data_collection_explanation";
    public static final String CONFIG_LICENSES = "licenses";
    public static final String CONFIG_DEPTH_ALARM = "depth_alarm";
    public static final String CONFIG_SELECTED_BATHYMETRY = "checked_lake";
    /**
     * Used as a directory name as well as a key, so changing it also moves where bathymetry files
     * are looked for.
     */
    public static final String CONFIG_BATHYMETRY_DIRECTORY = "batimetrija";
    public static final String CONFIG_BATHYMETRY_MARKERS = "bathymetry_markers";

    /**
     * Request codes start at 0 and run to 18, then jump to 30 for the newer variants; keep new
     * codes clear of both ranges.
     */
    public static final int KEY_DATA_COLLECT_EXPL_ACTIVITY = 0; //startActivityForResult Key for Data collection explanation
    public static final int KEY_BATHYMETRY_ACTIVITY = 1; //request key for activity bathymetry
    public static final int KEY_ORDERS_ACTIVITY = 2; //request key for activity Orders
    public static final int KEY_LICENSE_ACTIVITY = 3; //request key for activity Licenses
    public static final int KEY_SELECT_ACCOUNTS = 4; //request key for activity selectAccounts
    public static final int KEY_SEND_EMAIL = 5; //request key for activity sendEmail

    public static final int KEY_ADD_FISHY_PLACE = 6; //request key for newFishingPlaceActivity
    public static final int KEY_FIND_FISHY_PLACE = 7; //request key for findFishingPlace
    public static final int KEY_ADD_KMZ = 8; //request key for loading KMZ
    public static final int KEY_DELETE_EQUIPMENT_MARKER = 9; // request key for deleteEquipmentMarker dialog
    public static final int KEY_REQUEST_EXPORT_DIRECTORY_PATH = 10; //request key for selected directory
    public static final int KEY_REQUEST_IMPORT_FILE_PATH = 11;
    public static final int KEY_ROUTE_SELECTED = 12;
    public static final int KEY_TRACK_SELECTED = 13;
    public static final int KEY_TRACK_SAVE = 14; // save track
    public static final int KEY_ROUTE_SAVE = 15; // save route
    public static final int KEY_CLEAN_LAYERS = 16;
    public static final int KEY_SETTINGS_CHANGED = 17;
    public static final int KEY_DELETE_FISHING_PLACE = 18;
    public static final int KEY_ADD_KMZ_NEW = 30;
    public static final int KEY_ROUTE_SAVE_NEW = 31;
    public static final int KEY_ROUTE_OPEN = 32;
    public static final int KEY_TRACK_OPEN = 33;
    public static final int KEY_TRACK_SAVE_NEW = 34;
    public static  final int KEY_EXPORT_NEW = 35;
    public static  final int KEY_IMPORT_NEW = 36;

    /**
     * Permission codes sit in the 100s to stay apart from the activity request codes above.
     */
    public static final int KEY_ASK_PERMISSIONS = 101;
    public static final int KEY_PERMISSIONS_REQUEST = 100;
    public static final int KEY_PERMISSIONS_NOT_ACCEPTED = 102;

    public static final int MY_PERMISSIONS_EXPLANATION = 103;

    public static final int MY_PERMISSIONS_LOCATION_BACKGROUND = 105;


    /**
     * Message codes in the 1000s identify download progress events and must not collide with the
     * request codes.
     */
    public static final int MESSAGE_DOWNLOAD_STARTED = 1000;
    public static final int MESSAGE_DOWNLOAD_COMPLETE = 1001;
    public static final int MESSAGE_UPDATE_PROGRESS_BAR = 1002;
    public static final int MESSAGE_DOWNLOAD_CANCELED = 1003;
    public static final int MESSAGE_CONNECTING_STARTED = 1004;
    public static final int MESSAGE_ENCOUNTERED_ERROR = 1005;
}
