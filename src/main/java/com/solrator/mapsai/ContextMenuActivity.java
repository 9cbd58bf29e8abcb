/*
 * Shows a list of context-menu choices and returns the tapped one to the activity that started it,
 * as a four-character code in the "ContextMenuCode" extra. It closes itself after a choice or as
 * soon as it is paused.
 */
package com.solrator.mapsai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class ContextMenuActivity extends Activity {
    ListView lv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_context_menu);
        this.lv = findViewById(R.id.context_menu_activity_listView);
        // The switch below maps list positions to codes, so the order of this resource array
        // decides which label sends which code.
        String[] array = getResources().getStringArray(R.array.activity_contextmenu_array) ;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, array);
        this.lv.setAdapter(adapter);
        this.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Position n gives a code with a single "1" at index n; for example, position 2 gives
            // "0010". Positions past 3 match no case, so nothing is returned and the activity
            // stays open.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // return the selected item as a code to the caller
                switch (position){
                    case 0:
                        // The launching intent itself is reused as the result data, so any extras
                        // it carried go back to the caller along with the code.
                        Intent intent = getIntent();
                        intent.putExtra("ContextMenuCode", "1000");
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 1:
                        Intent intent1 = getIntent();
                        intent1.putExtra("ContextMenuCode", "0100");
                        setResult(RESULT_OK, intent1);
                        finish();
                        break;
                    case 2:
                        Intent  intent2 = getIntent();
                        intent2.putExtra("ContextMenuCode", "0010");
                        setResult(RESULT_OK, intent2);
                        finish();
                        break;
                    case 3:
                        Intent  intent3 = getIntent();
                        intent3.putExtra("ContextMenuCode", "0001");
                        setResult(RESULT_OK, intent3);
                        finish();
                        break;
                }
            }
        });
    }
    /**
     * Leaving the screen without a choice finishes with no result set, which Android reports to
     * the caller as RESULT_CANCELED.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}
