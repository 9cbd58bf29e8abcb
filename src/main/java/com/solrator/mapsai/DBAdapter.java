/*
 * Stores fishing places in a local SQLite database made of three tables: FishingPlace, a fixed
 * Fishes list filled at creation, and a FishesInPlace link table that ties a place to any number
 * of fishes. Callers construct the adapter and call open() to get the writable database. They then
 * insert, import, query, update or delete, and call close() when done. Every query method returns
 * a cursor already moved to its first row. A trigger removes a place's links whenever the place is
 * deleted.
 */
package com.solrator.mapsai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;

public class DBAdapter {

    /**************** 1 Table  - FishingPlace  ****************/
    public static final String KEY_FISHING_PLACE_ID = "ID";
    /**
     * Each COL_FISHING_PLACE_ index is the column's position in ALL_KEYS and in the select lists
     * of getAllData and getFilteredData. Reordering either one breaks readers that use these
     * indexes.
     */
    public static final String KEY_FISHING_PLACE_USERID = "UserID";
    public static final int COL_FISHING_PLACE_ID = 0;
    public static final int COL_FISHING_PLACE_USERID = 1;
    public static final String KEY_FISHING_PLACE_LATITUDE = "Lat";
    public static final int COL_FISHING_PLACE_LATITUDE = 2;
    public static final String KEY_FISHING_PLACE_LONGITUDE = "Lng";
    public static final int COL_FISHING_PLACE_LONGITUDE = 3;
    public static final String KEY_FISHING_PLACE_FISHINGTIME = "FishingTime";
    public static final int COL_FISHING_PLACE_FISHINGTIME = 4;
    public static final String KEY_FISHING_PLACE_VOTE = "Vote";
    public static final int COL_FISHING_PLACE_VOTE =5;
    public static final String KEY_FISHING_PLACE_COMMENTS = "Comments";
    public static final int COL_FISHING_PLACE_COMMENTS = 6;
    public static final String KEY_FISHING_PLACE_PUBLISHED = "Published";
    public static final int COL_FISHING_PLACE_PUBLISHED = 7;

    // fish columns in the joined query results
    public static final int COL_FISHES_NAME = 8;
    /**
     * FishName and F.ID come right after the eight place columns in the joined select lists, hence
     * positions 8 and 9.
     */
    public static final int COL_FISHES_ID = 9;
    /**************** 3 Table  - FishesInPlace ****************/
    public static final String KEY_FISHES_IN_PLACE_PLACEID = "PlaceID"; //место пойма в таблицах мест улова
    public static final int COL_FISHES_IN_PLACE_PLACEID = 0;
    public static final String KEY_FISHES_IN_PLACE_FISHID = "FishID"; //ид рыбы в таблице поимы
    public static final int COL_FISHES_IN_PLACE_FISHID = 1;


    /**************** 2 Table  - Fishes  ****************/
    public static final String KEY_FISHES_FISHID = "ID"; //первичный ключ = рыба
    /**
     * These are positions within ALL_FISHES_KEYS, which getAllFishes uses as its column list.
     */
    public static final int COL_FISHES_FISHID = 0;
    public static final String KEY_FISHES_FISHNAME = "FishName";
    public static final int COL_FISHES_FISHNAME = 1;


    // String array for header columns
    public static final String[] ALL_KEYS = new String[] {KEY_FISHING_PLACE_ID,KEY_FISHING_PLACE_USERID, KEY_FISHING_PLACE_LATITUDE,KEY_FISHING_PLACE_LONGITUDE, KEY_FISHING_PLACE_FISHINGTIME, KEY_FISHING_PLACE_VOTE, KEY_FISHING_PLACE_COMMENTS, KEY_FISHING_PLACE_PUBLISHED};
    public static final String[] ALL_FISHES_KEYS = new String[] {KEY_FISHES_FISHID,KEY_FISHES_FISHNAME};

    public static final String DATABASE_NAME = "FisherDreamDB";
    public static final String TABLE_FISHING_PLACE = "FishingPlace";
    public static final String TABLE_FISHES = "Fishes";
    public static final String TABLE_FISHES_IN_PLACE = "FishesInPlace";
    /**
     * Raising this makes onUpgrade drop and rebuild all three tables, which discards every stored
     * place.
     */
    public static final int DATABASE_VERSION = 1;


    /**
     * Under SQLite's affinity rules, "double" gives REAL affinity, "int" and "integer" give
     * INTEGER affinity, and "string" gives NUMERIC affinity, so numeric-looking text is kept as a
     * number. insertData writes FishingTime as whole seconds since the epoch.
     */
    private static final String DATABASE_CREATE_TABLE1 =
            "create table " + TABLE_FISHING_PLACE + " (" + KEY_FISHING_PLACE_ID
            + " integer primary key autoincrement, "
                    + KEY_FISHING_PLACE_USERID + " string not null, "
                    + KEY_FISHING_PLACE_LATITUDE + " double not null, "
                    + KEY_FISHING_PLACE_LONGITUDE + " double not null, "
                    + KEY_FISHING_PLACE_FISHINGTIME + " integer not null, "
                    + KEY_FISHING_PLACE_VOTE + " int not null, "
                    + KEY_FISHING_PLACE_COMMENTS + " string, "
                    + KEY_FISHING_PLACE_PUBLISHED + " int);";
    private static final String DATABASE_CREATE_TABLE2 =
            "create table " + TABLE_FISHES + " (" + KEY_FISHES_FISHID
            + " integer primary key autoincrement, "
                    + KEY_FISHES_FISHNAME + " string not null "
                    + ");";
    /**
     * SQLite enforces these foreign keys only when foreign key support is switched on for the
     * connection, which the helper here does not do. The delete trigger is what keeps links in
     * step with deleted places.
     */
    private static final String DATABASE_CREATE_TABLE3 =
             "create table " + TABLE_FISHES_IN_PLACE + " ("
                     + KEY_FISHES_IN_PLACE_PLACEID + " integer not null, "
                     + KEY_FISHES_IN_PLACE_FISHID + " integer not null, "
                     + " foreign key (" + KEY_FISHES_IN_PLACE_PLACEID + ") references " + TABLE_FISHING_PLACE + "("+ KEY_FISHING_PLACE_ID+"),"
                     + " foreign key (" + KEY_FISHES_IN_PLACE_FISHID + ") references " + TABLE_FISHES + "("+ KEY_FISHES_FISHID+")"
                     + ");";
    /**
     * After each FishingPlace row is deleted, its FishesInPlace links are removed as well, so
     * deleteRow needs no second delete.
     */
    private static final String CREATE_DELETE_TRIGER =
            "CREATE TRIGGER DeleteTrigger AFTER DELETE ON " + TABLE_FISHING_PLACE +
            " FOR EACH ROW BEGIN DELETE FROM " + TABLE_FISHES_IN_PLACE + " WHERE " + KEY_FISHES_IN_PLACE_PLACEID +
            " = OLD." + KEY_FISHING_PLACE_ID +
            ";" + "\tEND;";
    /**
     * IDs are assigned in the order of this list, starting at 1 in a fresh table, so 'kita' is 1
     * and 'Adata' is 2. Stored links and the fish id arrays passed to insertData depend on that
     * order.
     */
    private static final String FILL_FISHES_TABLE = "insert into " + TABLE_FISHES + "(" + KEY_FISHES_FISHNAME+") VALUES('kita')," +
            "('Adata')," +
            "('Alsė')," +
            "('Amūras')," +
            "('Ančiuvis')," +
            "('Aukšlė')," +
            "('Bizonžuvė')," +
            "('Bretlingis')," +
            "('Builis')," +
            "('Ciegorius')," +
            "('Čyras')," +
            "('Čiukučianas')," +
            "('Dyglė')," +
            "('Durklažuvė')," +
            "('Ešerys')," +
            "('Gleivys')," +
            "('Grundalas')," +
            "('Grundalėlis')," +
            "('Gružlelis')," +
            "('Gružlys')," +
            "('Yla')," +
            "('Karosas')," +
            "('Karpis')," +
            "('Karšis')," +
            "('Kartuolė')," +
            "('Katžuvė')," +
            "('Kefalė')," +
            "('Kiršlys')," +
            "('Kirtiklis')," +
            "('Kūjagalvis')," +
            "('Kuoja')," +
            "('Lašiša')," +
            "('Lydeka')," +
            "('Lynas')," +
            "('Liumpenas')," +
            "('Meknė')," +
            "('Menkė')," +
            "('Muksunas')," +
            "('Nėgė')," +
            "('Ožka')," +
            "('Palija')," +
            "('Peledė')," +
            "('Perpelė')," +
            "('Plačiakaktis')," +
            "('Plakis')," +
            "('Plekšnė')," +
            "('Pūgžlys')," +
            "('Ragys')," +
            "('Rainė')," +
            "('Raudė')," +
            "('Salatis')," +
            "('Saulažuvė')," +
            "('Seliava')," +
            "('Sykas')," +
            "('Skersnukis')," +
            "('Skumbrė')," +
            "('Sparis')," +
            "('Starkis')," +
            "('Sterlė')," +
            "('Stinta')," +
            "('Strepetys')," +
            "('Strimelė')," +
            "('Sturys')," +
            "('Šamas')," +
            "('Šapalas')," +
            "('Šlakis')," +
            "('Šližys')," +
            "('Taukžuvė')," +
            "('Tobis')," +
            "('Tunas')," +
            "('Ungurys')," +
            "('Uotas')," +
            "('Upėtakis')," +
            "('Ūsorius')," +
            "('Vėgėlė')," +
            "('Vėjažuvė')," +
            "('Vėžys')," +
            "('Vijūnas')," +
            "('Vilkžuvė')," +
            "('Žiobris')," +
            "('Žvynagalvis')" + ";";

    /**
     * This is null until open() runs, so every data method needs open() called first.
     */
    private SQLiteDatabase db;
    private final Context context;
    /**
     * The helper opens the database file lazily, on the first getWritableDatabase call.
     */
    private DatabaseHelper myDBHelper;


    public DBAdapter(Context ctx)
    {
        this.context = ctx;
        myDBHelper = new DatabaseHelper(context);
    }

    /**
     * Runs onCreate the first time the database file is created, and rebuilds the schema when the
     * stored version differs from DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL(DATABASE_CREATE_TABLE1);
            db.execSQL(DATABASE_CREATE_TABLE2);
            db.execSQL(DATABASE_CREATE_TABLE3);
            db.execSQL(CREATE_DELETE_TRIGER);
            // Fishes is filled in the same creation pass, so the fish list exists before any place
            // is stored.
            db.execSQL(FILL_FISHES_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Dropping FishingPlace also drops its DeleteTrigger, which lets onCreate create the
            // trigger again without a name clash. All stored places and links are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FISHING_PLACE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FISHES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FISHES_IN_PLACE);
            onCreate(db);
        }

        /**
         * Overridden because SQLiteOpenHelper's default downgrade throws an exception; here a
         * lower version rebuilds the schema the same way an upgrade does.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FISHING_PLACE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FISHES);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_FISHES_IN_PLACE);
            onCreate(db);
        }
    }

    public DBAdapter open()
    {
        // The first call creates the database and runs onCreate; it throws if the database cannot
        // be opened.
        db = myDBHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper's open database; open() must be called again before further use.
     */
    public void close()
    {
        myDBHelper.close();
    }

    //---insert a fishing place with its fishes---
    public long insertData(String UserID, double lat, double lng,String fishingTime, int vote, String comments,int published, int[] fishes)
    {
        // fishingTime must match this pattern, to the minute, and is read in the default time
        // zone; any other text falls to the catch below.
        SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // This stays 0 when parsing fails, so the place is still stored, with FishingTime 0.
        long timestampInMiliseconds=0;
        try {
            timestampInMiliseconds = format.parse(fishingTime).getTime();
            // The time is stored in whole seconds, so a parse result of 90,060,000 ms becomes
            // 90,060; getFilteredData compares against this value.
            timestampInMiliseconds /= 1000; //get seconds
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        ContentValues values1 = new ContentValues();
        values1.put(KEY_FISHING_PLACE_USERID, UserID);
        values1.put(KEY_FISHING_PLACE_LATITUDE, lat);
        values1.put(KEY_FISHING_PLACE_LONGITUDE, lng);
        values1.put(KEY_FISHING_PLACE_FISHINGTIME, timestampInMiliseconds);
        values1.put(KEY_FISHING_PLACE_VOTE, vote);
        values1.put(KEY_FISHING_PLACE_COMMENTS, comments);
        values1.put(KEY_FISHING_PLACE_PUBLISHED, published);
        // insert returns the new row id, or -1 if the insert fails. That value is what the link
        // rows below use and what the method returns.
        long placeID = db.insert(TABLE_FISHING_PLACE, null, values1);

        // One link row is written per array entry, so duplicates give duplicate links. An empty
        // array leaves a place that the inner-joined queries never return.
        for (int fishyID : fishes) {
            values1 = new ContentValues();
            values1.put(KEY_FISHES_IN_PLACE_PLACEID, placeID);
            values1.put(KEY_FISHES_IN_PLACE_FISHID, fishyID);
            // insert
            db.insert(TABLE_FISHES_IN_PLACE, null, values1);
        }
        return placeID;
    }

    //---insert an imported fishing place; fishes are given as comma-separated names---
    public long importData(String UserID, String lat, String lng, String fishingTime, String vote, String comments, int published, String fishesStr)
    {
        // Latitude, longitude, time and vote arrive as text and are written as given. Column
        // affinity turns numeric-looking text into numbers, and FishingTime is not parsed here,
        // unlike in insertData.
        ContentValues values1 = new ContentValues();
        values1.put(KEY_FISHING_PLACE_USERID, UserID);
        values1.put(KEY_FISHING_PLACE_LATITUDE, lat);
        values1.put(KEY_FISHING_PLACE_LONGITUDE, lng);
        values1.put(KEY_FISHING_PLACE_FISHINGTIME, fishingTime);
        values1.put(KEY_FISHING_PLACE_VOTE, vote);
        values1.put(KEY_FISHING_PLACE_COMMENTS, comments);
        values1.put(KEY_FISHING_PLACE_PUBLISHED, published);
        long placeID = db.insert(TABLE_FISHING_PLACE, null, values1);
        int fishyID;
        String[] fishArray;
        // Names are split on commas with no trimming, so "Lydeka, Karpis" looks up " Karpis" with
        // its leading space, which matches no fish. An empty fishesStr yields one empty name,
        // which is skipped.
        fishArray = fishesStr.split(",");
        for (String fishyName : fishArray) {
            String fish_id_query = "select ID from Fishes where FishName =?";
            // The lookup is by exact, case-sensitive name under SQLite's default comparison, and
            // each cursor is closed before the next name.
            Cursor cursor = db.rawQuery(fish_id_query, new String[]{fishyName});
            if (cursor != null && !cursor.moveToFirst()) {
                // a name missing from Fishes links no fish
                cursor.close();
                continue;
            }
            fishyID = cursor.getInt(0);
            cursor.close();
            values1 = new ContentValues();
            values1.put(KEY_FISHES_IN_PLACE_PLACEID, placeID);
            values1.put(KEY_FISHES_IN_PLACE_FISHID, fishyID);
            // insert
            db.insert(TABLE_FISHES_IN_PLACE, null, values1);
        }
        return placeID;
    }

    //---deletes a particular fishing place---
    public boolean deleteRow(String rowId)
    {
        String where = KEY_FISHING_PLACE_ID + "=?";
        // The trigger deletes this place's links. Returns true when a row was removed and false
        // for an unknown id.
        return db.delete(TABLE_FISHING_PLACE, where, new String[]{rowId}) != 0;
    }

    public void deleteAll()
    {
        try {
            // The trigger removes each place's links; the second delete then clears any link rows
            // left without a place. Failures are swallowed, and the Fishes table is untouched.
            db.delete(TABLE_FISHING_PLACE, null, null);
            db.delete(TABLE_FISHES_IN_PLACE, null, null);
        } catch (Exception e)
        {}

    }

    //---retrieves all the fishing places---
    public Cursor getAllRows()
    {
        // A distinct query over ALL_KEYS, read with the COL_FISHING_PLACE_ indexes.
        Cursor c = db.query(true, TABLE_FISHING_PLACE, ALL_KEYS,
                null, null, null, null, null, null);

        // The cursor starts on the first row, so readers handle the current row before calling
        // moveToNext. On an empty result, moveToFirst returns false and getCount is 0.
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }
    /**
     * Returns every fish id and name, read at COL_FISHES_FISHID and COL_FISHES_FISHNAME.
     */
    public Cursor getAllFishes()
    {
        Cursor c = db.query(true, TABLE_FISHES, ALL_FISHES_KEYS,
                null, null, null, null, null, null);

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }
    public Cursor getAllData()
    {
        // Returns one row per link: a place with three fishes gives three rows that repeat its
        // columns and differ at positions 8 and 9. Places without links are left out.
        String buildSQL = "select FP.ID,FP.UserID,FP.Lat,FP.Lng,FP.FishingTime,FP.Vote,FP.Comments,FP.Published,F.FishName,F.ID " +
                "from FishingPlace AS FP inner join FishesInPlace AS FIP " +
                "on FP.ID=FIP.PlaceID join Fishes AS F on FIP.FishID=F.ID";
        Cursor c = db.rawQuery(buildSQL, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    //---retrieves all the fishing places to export---
    public Cursor getAllDataToExport()
    {
        // Returns seven columns in this order: ID, Lat, Lng, FishingTime, Vote, Comments,
        // FishName. The COL_ constants therefore do not fit this cursor.
        String buildSQL = "select FP.ID,FP.Lat,FP.Lng,FP.FishingTime,FP.Vote,FP.Comments,F.FishName " +
                "from FishingPlace AS FP inner join FishesInPlace AS FIP " +
                "on FP.ID=FIP.PlaceID join Fishes AS F on FIP.FishID=F.ID";
            Cursor c = db.rawQuery(buildSQL, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    //---retrieves the fishing places matching the filter---
    public Cursor getFilteredData(long startDate, int[] fishies)
    {
        // Fish ids are written into the SQL text directly; as ints, they hold only digits and
        // minus signs.
        String fishIDs = ArrayToString(fishies);
        Cursor c;
        // startDate is in milliseconds, and integer division matches the stored seconds:
        // 90,060,500 gives "90060", and only places with a FishingTime greater than 90060 match.
        String timeStampStartDate = String.valueOf(startDate/1000);
        // With no fish ids, the fish test is left out, which also avoids an empty "in()" list.
        if (fishies.length > 0)
        {
            // The subquery picks places that have at least one listed fish and a time after the
            // date. The outer query then returns every fish row of those places, so filtering by
            // one fish still shows that place's other fishes. The bound text compares numerically
            // because FishingTime has INTEGER affinity.
            String filterSQL = "select FP.ID,FP.UserID,FP.Lat,FP.Lng,FP.FishingTime,FP.Vote,FP.Comments,FP.Published,F.FishName,F.ID " +
                    "from FishingPlace AS FP inner join FishesInPlace AS FIP " +
                    "on FP.ID=FIP.PlaceID join Fishes AS F on FIP.FishID=F.ID where FP.ID in" +
                    "(select FP.ID from FishingPlace AS FP inner join FishesInPlace AS FIP on FP.ID=FIP.PlaceID join Fishes AS F on FIP.FishID=F.ID where F.ID in("
                    + fishIDs + ") AND FP.FishingTime>?)";
            c = db.rawQuery(filterSQL, new String[]{timeStampStartDate});
        }
        else
        {
            String filterSQL = "select FP.ID,FP.UserID,FP.Lat,FP.Lng,FP.FishingTime,FP.Vote,FP.Comments,FP.Published,F.FishName,F.ID " +
                    "from FishingPlace AS FP inner join FishesInPlace AS FIP " +
                    "on FP.ID=FIP.PlaceID join Fishes AS F on FIP.FishID=F.ID where FP.ID in" +
                    "(select FP.ID from FishingPlace AS FP inner join FishesInPlace AS FIP on FP.ID=FIP.PlaceID join Fishes AS F on FIP.FishID=F.ID where FP.FishingTime>?)";
            c = db.rawQuery(filterSQL, new String[] {timeStampStartDate});
        }
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Joins ids with commas, so {3, 7, 12} gives "3,7,12" and an empty array gives "".
     */
    private String ArrayToString(int[] intArr){

        String iDstring="";
        for (int iD : intArr) // for-each 'iD' is the var to hold each int taken from IDArr
        {
            if (iDstring.length() > 0) // not empty?
            {
                iDstring += "," + String.valueOf(iD);
            }
            else iDstring = String.valueOf(iD);
        }
        return iDstring;
    }
    //---retrieves all the place ids for tests---
    public Cursor getAllDataFortests()
    {
             // Returns one row per link, so a PlaceID repeats once for each of its fishes.
             Cursor c = db.rawQuery( "select PlaceID from FishesInPlace", null );
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    //---retrieves a particular fishing place---
    public Cursor getRow(long rowId)
    {
        // rowId is written into the where text directly; an id with no place gives an empty
        // cursor.
        String selectQuery = KEY_FISHING_PLACE_ID + "=" + rowId;
        Cursor c = db.query(true, TABLE_FISHING_PLACE, ALL_KEYS,
                selectQuery, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    //---updates a fishing place---
    public boolean updateRow(long rowId, String userID, String latitude, String longitude, String fishingTime, int vote)
    {
        // Only the user, coordinates, time and vote change; the comments, the published flag and
        // the fish links stay as they were.
        String where = KEY_FISHING_PLACE_ID + "=" + rowId;
        ContentValues args = new ContentValues();
        args.put(KEY_FISHING_PLACE_USERID, userID);
        args.put(KEY_FISHING_PLACE_LATITUDE, latitude);
        args.put(KEY_FISHING_PLACE_LONGITUDE, longitude);
        // Written as given with no parsing, unlike in insertData, while getFilteredData compares
        // FishingTime as seconds.
        args.put(KEY_FISHING_PLACE_FISHINGTIME,  fishingTime);
        args.put(KEY_FISHING_PLACE_VOTE, vote);
        // Returns true when a row with that id was updated.
        return db.update(TABLE_FISHING_PLACE, args, where, null) != 0;
    }


}
