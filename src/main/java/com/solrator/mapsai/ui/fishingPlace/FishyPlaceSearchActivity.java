/*
 * Collects search criteria for fishing places and returns them to the caller as the activity
 * result. The criteria are the filter flag from the radio buttons, a time cutoff in epoch
 * milliseconds from the spinner, and the ids of the checked fish. getAllFishes builds the list
 * rows and fish_ID together, so list position i maps to fish_ID[i]; getFishIDs relies on that when
 * the floating button calls SearchData. Nothing is written; the database is only read to load fish
 * names outside the Russian locale.
 */
package com.solrator.mapsai.ui.fishingPlace;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrator.mapsai.DBAdapter;
import com.solrator.mapsai.MyDialogActivity;
import com.solrator.mapsai.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class FishyPlaceSearchActivity extends AppCompatActivity {

    ListView fishListView;
    ListViewAdapter dataAdapter = null;
    int[] fish_ID;
    /**
     * Stays false until the filter radio button is checked; returned as "filteredSearch".
     */
    boolean filteredSearch = false;
    /**
     * Its selected position picks the time window in getDateInMilliseconds.
     */
    Spinner timeSpinner;

    DBAdapter myDB;

    String[] selectedFishesNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fishy_place_search);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        //Floating button
        FloatingActionButton fab = findViewById(R.id.floatingButtonFindFishyPlace);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SearchData();
            }
        });

        //Time Spinner
        String[] spinnerArray = getResources().getStringArray(
                R.array.activity_fishing_place_search_time_array);
        timeSpinner = findViewById(R.id.spinner_Time);
        // The spinner gets its adapter before the list is built; both must exist before SearchData
        // reads them.
        displaySpinner(timeSpinner, spinnerArray);

        displayListView();
    }

    /**
     * Puts the criteria on the launching intent and finishes. The fish ids are sent whether or not
     * filtering is on.
     */
    public void SearchData() {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("filteredSearch", filteredSearch);
        // 0 here means the spinner selection fell to the unlimited-time branch.
        returnIntent.putExtra("timeBefore", getDateInMilliseconds());
        returnIntent.putExtra("selectedFishesID", getFishIDs());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Only a checked button changes the flag; clicks from views with other ids leave it as it was.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.radioButtonAll:
                if (checked)
                    filteredSearch = false;
                break;
            case R.id.radioButtonFilter:
                if (checked)
                    filteredSearch = true;
                break;
            default:
                break;
        }
    }

    /**
     * The same item layout serves both the closed spinner and its dropdown rows.
     */
    private void displaySpinner(Spinner spinner, String[] spinnerArray) {
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, R.layout.spinner_item, spinnerArray);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(spinnerArrayAdapter);
    }

    private void displayListView() {
        ArrayList<FishingPlaceListStructure> rows = new ArrayList<>();
        String[] names = getAllFishes();
        if (names != null)
            for (int i = 0; i < names.length; i++) {
                rows.add(get(names[i]));
            }
        fishListView = findViewById(R.id.listView_fishes);
        //create an adapter from the fish list
        dataAdapter = new ListViewAdapter(this, R.layout.listview_template_fishes_find, rows);
        // assign the list adapter
        fishListView.setAdapter(dataAdapter);
    }//end displayListView

    /**
     * Returns names in display order and rebuilds fish_ID alongside. In the Russian locale, names
     * are the resource array sorted with a Russian collator, and ids are 1-based positions in the
     * unsorted resource. Otherwise both come from the database cursor in its order.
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
            // fishesArray keeps the resource order used by the id lookup below; only allFishes is
            // sorted.
            Arrays.sort(allFishes, rusCollator);

            fish_ID = new int[fishesArray.length];
            for (int i = 0; i < allFishes.length; i++) {
                for (int j = 0; j < fishesArray.length; j++) {
                    if (allFishes[i].equals(fishesArray[j])) {
                        // Example: the resource order Pike, Carp sorts to Carp, Pike, giving
                        // fish_ID 2, 1. Duplicate names all get the first match's id.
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

    /**
     * Counts the checked rows to size the arrays, then copies ids and names in list order.
     * Example: rows 0 and 2 checked with fish_ID 2, 1, 3 gives 2, 3.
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
                // Depends on list position i matching fish_ID index i; the empty-database message
                // row maps to id 0.
                fishesID[k] = fish_ID[i];
                selectedFishesNames[k] = row.name;
                k++;
            }

        }
        return fishesID;
    }

    /**
     * Returns the current time minus the chosen period, in milliseconds. The case number is the
     * spinner's selected item id, which for an ArrayAdapter equals the position; for example,
     * position 1 goes back seven days.
     */
    private long getDateInMilliseconds() {
        long dateResult;
        Time currentTime = new Time();
        currentTime.setToNow();
        currentTime.normalize(true);
        switch ((int) timeSpinner.getSelectedItemId()) {
            case 0:
                //Last Day
                currentTime.monthDay -= 1;
                dateResult = currentTime.toMillis(true);
                break;
            case 1:
                //Last week
                currentTime.monthDay -= 7;
                dateResult = currentTime.toMillis(true);
                break;
            case 2:
                //Last month
                currentTime.month -= 1;
                dateResult = currentTime.toMillis(true);
                break;
            case 3:
                //Last year
                currentTime.year -= 1;
                dateResult = currentTime.toMillis(true);
                break;
            case 4:
                //2 years
                currentTime.year -= 2;
                dateResult = currentTime.toMillis(true);
                break;
            case 5:
                //3 years
                currentTime.year -= 3;
                dateResult = currentTime.toMillis(true);
                break;
            default:
                //unlimited time
                dateResult = 0;
        }
        return dateResult;
    }

    private void openDB() {
        myDB = new DBAdapter(this);
        myDB.open();
    }

    /**
     * Exceptions are swallowed, including the NullPointerException raised when openDB never ran
     * and myDB is still null.
     */
    private void closeDB() {
        try {
            myDB.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database if it is still held; a null myDB is absorbed by closeDB.
        closeDB();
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
        myIntent.putExtra("title", getResources().getString(R.string.menu_fishing_place_search));
        myIntent.putExtra("text", getResources().getString(R.string.help_search_fish));
        myIntent.putExtra("styleCode", 0);
        startActivity(myIntent);
    }

    /**
     * FishesList is a separate list over the same row objects that getFishIDs reads by position.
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
            // A view is inflated only when none is recycled; the listener finds its row through
            // the checkbox tag, so it follows each rebinding.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.listview_template_fishes_find, null);

                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.track_check_box);
                convertView.setTag(holder);

                holder.name.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        FishingPlaceListStructure row = (FishingPlaceListStructure) cb.getTag();
                        // Writes the tick back to the row so getFishIDs and later rebinds see it.
                        row.setSelected(cb.isChecked());
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            FishingPlaceListStructure row = FishesList.get(position);
            holder.name.setText(row.getName());
            // Restoring the state on every bind keeps a recycled view from showing the previous
            // row's tick.
            holder.name.setChecked(row.isSelected());
            holder.name.setTag(row);

            return convertView;

        }//end getView
    }//end ListViewAdapter
}//end FishyPlaceSearchActivity
