package com.solrator.mapsai.ui.bathymetry;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.mapsai.Constants;
import com.solrator.mapsai.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the downloaded bathymetry files (.zv, .zv3d) and returns the chosen file name as
 * "checked_lake"; the licence is checked by the caller.
 */
public class BathymetryActivity extends AppCompatActivity {
    final List<String> lakes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bathymetry);
        setTitle(R.string.bathymetry_title);
        // Only plain files with these endings count. Subfolders and other files are not listed.
        File[] files = new File(getFilesDir(), Constants.CONFIG_BATHYMETRY_DIRECTORY).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && (f.getName().endsWith(".zv") || f.getName().endsWith(".zv3d"));
            }
        });
        if (files != null) { // null when the folder is missing
            for (File f : files) {
                lakes.add(f.getName());
            }
        }
        // Sorted because listFiles gives no fixed order. List positions index lakes directly.
        Collections.sort(lakes);

        ListView list = findViewById(R.id.bathymetry_list);
        list.setEmptyView(findViewById(R.id.bathymetry_empty));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, lakes));
        // The previously selected lake starts checked if it is still present. A missing extra
        // gives -1, and no row is checked.
        int checked = lakes.indexOf(getIntent().getStringExtra(Constants.CONFIG_SELECTED_BATHYMETRY));
        if (checked >= 0) {
            list.setItemChecked(checked, true);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(Constants.CONFIG_SELECTED_BATHYMETRY, lakes.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
