/*
 * Lets the user record a fishing place at the coordinates passed in the starting intent. Fish
 * names appear as checkboxes. The floating button saves the checked fish, the star rating, the
 * comment and the displayed time to the database, then returns the saved record to the caller as
 * the activity result. getAllFishes builds the list rows and fish_ID together, so row i maps to
 * fish_ID[i]. getFishIDs relies on that pairing and also fills selectedFishesNames, which the
 * result intent reads afterwards.
 */
package com.solrator.mapsai.ui.fishingPlace;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.solrator.mapsai.DBAdapter;
import com.solrator.mapsai.MainActivity;
import com.solrator.mapsai.MyDialogActivity;
import com.solrator.mapsai.R;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FishyPlaceActivity extends AppCompatActivity {

    ListView fishListView;
    TextView txtFishing_date;
    /**
     * Holds the row objects whose selection flags getFishIDs reads; it stays null until
     * displayListView runs in onCreate.
     */
    ListViewAdapter dataAdapter = null;
    /**
     * Parallel to the list rows: index i holds the id of the fish shown at list position i.
     */
    int[] fish_ID;
    /**
     * Both stay 0.0 when the starting intent carries no coordinates.
     */
    double lat, lng;

    /**
     * Static field assigned once when the class is initialized; a later change to
     * MainActivity.androidId is not seen here.
     */
    public static String androidid = MainActivity.androidId;

    TextView dateFishing_date;

    DBAdapter myDB;

    /**
     * getFishIDs fills this in the same order as the ids it returns; WriteFishingPlaceToIntent
     * reads it, so getFishIDs must run first.
     */
    String[] selectedFishesNames;

    CoordinatorLayout coordinatorLayoutFishingPlaceActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fishy_place);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        coordinatorLayoutFishingPlaceActivity = findViewById(R.id.coordinatorLayoutFishingPlaceActivity);

        FloatingActionButton fab = findViewById(R.id.floatingButtonAddFishyPlace);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                WriteDataToDB();
            }
        });

        Bundle extras = getIntent().getExtras();
        // With no extras, extras is null and the call throws; the exception is swallowed and both
        // coordinates keep 0.0.
        try {
            lat = extras.getDouble("currentLat"); // retrieve lat
            lng = extras.getDouble("currentLng"); // retrieve lng
        } catch (Exception ignored) {
        }

        // Builds fish_ID and dataAdapter, which WriteDataToDB needs before any save.
        displayListView();

        Date currentDate = new Date();
        // The formatted text, precise to the minute, is stored verbatim as the place's time by
        // WriteDataToDB.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String strDate = dateFormat.format(currentDate);

        dateFishing_date = findViewById(R.id.dateFishig_date);
        dateFishing_date.setText(strDate);
    }//end onCreate

    /**
     * Creates a new adapter on each call; callers pair every openDB with closeDB.
     */
    private void openDB() {
        myDB = new DBAdapter(this);
        myDB.open();
    }//end openDB

    private void closeDB() {
        // Exceptions are swallowed, including the NullPointerException raised when openDB never
        // ran and myDB is still null.
        try {
            myDB.close();
        } catch (Exception ignored) {
        }
    }//end closeDB

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes again in case a save failed after openDB and skipped its own closeDB.
        closeDB();
    }

    /**
     * The record is inserted only when at least one fish is checked; it is then put into the
     * result and the activity finishes. With nothing checked, only a hint toast appears.
     */
    public void WriteDataToDB() {
        long res;
        String time = dateFishing_date.getText().toString();
        int[] fishesID = getFishIDs();
        // The float rating is truncated by the cast, so 3.5 stars is stored as 3.
        int vote = (int) ((RatingBar) findViewById(R.id.ratingBar1)).getRating();
        String description = ((EditText) findViewById(R.id.editTextComments)).getText().toString();

        if (fishesID.length > 0) {
            try {
                openDB();
                // The returned row id is passed back to the caller as "id".
                res = myDB.insertData(androidid, lat, lng, time, vote,
                        description, 0, fishesID);
                WriteFishingPlaceToIntent(res, lat, lng, time, selectedFishesNames, vote,
                        description);
                // Reached only on success; after an exception the catch skips it and onDestroy
                // closes instead.
                closeDB();
                showMessageOnScreen(getResources().getString(R.string.activity_fishing_place_info));
                finish();
            } catch (Exception e) {
                // A failure in the insert or in building the result shows code 301 with the
                // message, and the activity stays open for another try.
                Snackbar.make(coordinatorLayoutFishingPlaceActivity,
                        "Error code:301. " + e.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        } else
            showMessageOnScreen(getResources().getString(R.string.activity_fishing_place_info2));
    }//end WriteDataToDB

    /**
     * Returns names in display order and rebuilds fish_ID alongside. In the Russian locale, names
     * come from the resource array sorted with a Russian collator, and ids are 1-based positions
     * in the unsorted resource. Otherwise names and ids come from the database cursor in its
     * order.
     */
    public String[] getAllFishes() {
        String[] allFishes = null;
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru")) {
            String[] fishesArray = getResources().getStringArray(R.array.fishes_array_ru);
            allFishes = getResources().getStringArray(R.array.fishes_array_ru);
            // use russian collator
            Collator rusCollator = Collator.getInstance(new Locale("ru",
                    "RU"));
            //ignores case differences
            rusCollator.setStrength(Collator.SECONDARY);
            // fishesArray keeps the resource order that the id lookup below relies on; only
            // allFishes is sorted.
            Arrays.sort(allFishes, rusCollator);

            fish_ID = new int[fishesArray.length];
            for (int i = 0; i < allFishes.length; i++) {
                for (int j = 0; j < fishesArray.length; j++) {
                    if (allFishes[i].equals(fishesArray[j])) {
                        // Example: the resource order Pike, Carp sorts to Carp, Pike, giving
                        // fish_ID 2, 1. Duplicate names all get the id of the first match.
                        fish_ID[i] = j + 1;
                        break;
                    }
                }
            }
        } else {
            //Gets fish from DB
            openDB();
            Cursor c = myDB.getAllFishes();
            // An empty cursor falls through to the single message row.
            if (c.getCount() > 0) {
                allFishes = new String[c.getCount()];
                fish_ID = new int[c.getCount()];
                if (c.moveToFirst()) {
                    int i = 0;
                    do {
                        allFishes[i] = c.getString(DBAdapter.COL_FISHES_FISHNAME);
                        fish_ID[i] = c.getInt(DBAdapter.COL_FISHES_FISHID);
                        i++;
                    } while (c.moveToNext());
                }
            } else {
                // With no fish in the database, a single message row is shown; its id 0 is no fish.
                allFishes = new String[1];
                fish_ID = new int[1];
                allFishes[0] = getResources().getString(R.string.activity_fishing_place_info3);
            }
            // The cursor is closed before the database.
            c.close();
            closeDB();
        }

        return allFishes;
    }//end getAllFishes

    private FishingPlaceListStructure get(String name) {
        return new FishingPlaceListStructure(name);
    }//end get

    private void displayListView() {
        ArrayList<FishingPlaceListStructure> rows = new ArrayList<>();
        String[] names = getAllFishes();
        if (names != null)
            for (int i = 0; i < names.length; i++) {
                rows.add(get(names[i]));
            }
        fishListView = findViewById(R.id.listView_fishes);
        //create an adapter from the fish list
        dataAdapter = new ListViewAdapter(this, R.layout.listview_template_fishes, rows);
        // assign the list adapter
        fishListView.setAdapter(dataAdapter);
    }//end displayListView

    public void showMessageOnScreen(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }//end showMessageOnScreen

    /**
     * Makes two passes: the first counts checked rows to size the arrays, the second copies ids
     * and names in list order. Example: with rows 0 and 2 checked and fish_ID 2, 1, 3, the result
     * is 2, 3.
     */
    public int[] getFishIDs() {
        ArrayList<FishingPlaceListStructure> rows = dataAdapter.FishesList;
        //Fish count
        int countOfSelectedFish = 0;
        for (int i = 0; i < rows.size(); i++) {
            FishingPlaceListStructure row = rows.get(i);
            if (row.isSelected())
                countOfSelectedFish++;
        }
        //Fish ID
        int[] fishesID = new int[countOfSelectedFish];
        selectedFishesNames = new String[countOfSelectedFish];
        int k = 0;
        for (int i = 0; i < rows.size(); i++) {
            FishingPlaceListStructure row = rows.get(i);
            if (row.isSelected()) {
                // Depends on list position i matching fish_ID index i; checking the empty-database
                // message row yields id 0.
                fishesID[k] = fish_ID[i];
                selectedFishesNames[k] = row.name;
                k++;
            }

        }
        return fishesID;
    }

    /**
     * Joins the names into comma-separated text and puts the record fields on the starting intent
     * as a RESULT_OK result; the caller finishes the activity.
     */
    private void WriteFishingPlaceToIntent(long id, double lat, double lng, String time,
                                           String[] fishes, int vote, String description) {
        String fishString = "";
        for (String s : fishes)
            if (fishString.length() < 2)
                fishString = s;
            else
                fishString += ", " + s;

        // Reuses the launching intent, so its original extras such as currentLat travel back with
        // the new ones.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("id", id);
        returnIntent.putExtra("lat", lat);
        returnIntent.putExtra("lng", lng);
        returnIntent.putExtra("time", time);
        returnIntent.putExtra("fishes", fishString);
        returnIntent.putExtra("description", description);
        returnIntent.putExtra("vote", vote);
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity and returns true. Other items open help when titled
        // "?" and then defer to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        else {
            //Show help activity
            if (item.getTitle().equals("?"))
                ShowHelp();
            return super.onOptionsItemSelected(item);
        }
        return true;
    }//end onOptionsItemSelected

    /**
     * Displays toolbar menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_menu, menu);
        return true;
    }

    public void ShowHelp() {
        Intent myIntent = new Intent(this, MyDialogActivity.class);
        myIntent.putExtra("pictureResourceId", R.drawable.ic_help);
        myIntent.putExtra("title", getResources().getString(R.string.menu_add_fishing_place));
        myIntent.putExtra("text", getResources().getString(R.string.help_fishing_place));
        myIntent.putExtra("styleCode", 0);
        startActivity(myIntent);
    }

    /**
     * FishesList is a separate list over the same row objects, indexed by position in getView and
     * getFishIDs.
     */
    private class ListViewAdapter extends ArrayAdapter<FishingPlaceListStructure> {

        private ArrayList<FishingPlaceListStructure> FishesList = new ArrayList<>();

        public ListViewAdapter(Context context, int textViewResourceId, ArrayList<FishingPlaceListStructure> objects) {
            super(context, textViewResourceId, objects);
            FishesList.addAll(objects);
        }

        private class ViewHolder {
            CheckBox name;
        }//end ViewHolder

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A view is inflated only when none is recycled, and the click listener is attached
            // only then; it finds its row through the checkbox tag, so it follows each rebinding.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.listview_template_fishes, null);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.track_check_box);
                convertView.setTag(holder);

                holder.name.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        FishingPlaceListStructure row = (FishingPlaceListStructure) cb.getTag();
                        // Writes the checkbox state back to the row, so it survives scrolling and
                        // getFishIDs sees it.
                        row.setSelected(cb.isChecked());
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FishingPlaceListStructure row = FishesList.get(position);
            holder.name.setText(row.getName());
            // Restoring the state from the row on every bind keeps a recycled view from showing
            // the previous row's tick.
            holder.name.setChecked(row.isSelected());
            // The tag is refreshed on each bind so the listener updates the row currently shown.
            holder.name.setTag(row);

            return convertView;

        }//end getView
    }//end ListViewAdapter
}//end FishyPlaceActivity
