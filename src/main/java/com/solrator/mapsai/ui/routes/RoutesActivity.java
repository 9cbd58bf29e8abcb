/*
 * Lists one configured folder's files that end in a given suffix as name-sorted check boxes and,
 * on OK, returns the checked files' absolute paths. onCreate reads the folder from Config and
 * fills the shared files list. Box clicks store each choice in its list item, and the OK handler
 * reads the choices back from that list. The folder key, suffix and result extra come from three
 * overridable methods.
 */
package com.solrator.mapsai.ui.routes;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.mapsai.Config;
import com.solrator.mapsai.R;
import com.solrator.mapsai.ui.fishingPlace.FishingPlaceListStructure;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Android 10 and older: lists the saved route files (.rt in config "routes_dir") with check boxes
 * and returns the absolute paths of the checked ones joined by ";" as "selected_routes".
 * TracksActivity reuses it for tracks through the three protected methods.
 */
public class RoutesActivity extends AppCompatActivity {
    /**
     * One entry per listed file, in display order; the adapter and the OK handler both work on
     * these same objects.
     */
    final List<FishingPlaceListStructure> files = new ArrayList<>();
    /**
     * Kept after onCreate because the OK handler rebuilds each selected file's absolute path from
     * it.
     */
    String directory;

    protected String getDirectoryConfigKey() {
        return "routes_dir";
    }

    protected String getFileEnding() {
        return ".rt";
    }

    protected String getResultExtraName() {
        return "selected_routes";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);
        setTitle(R.string.routes_title);
        directory = new Config(this).readConfigValue(getDirectoryConfigKey());
        // An empty config value skips the listing, and listFiles gives null when the folder is
        // missing or unreadable; both cases leave the list empty, so the empty view shows.
        File[] found = directory.isEmpty() ? null : new File(directory).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isFile() && f.getName().endsWith(getFileEnding());
            }
        });
        List<String> names = new ArrayList<>();
        if (found != null) {
            for (File f : found) {
                names.add(f.getName());
            }
        }
        // Plain String order, so it is case-sensitive: "B.rt" sorts before "a.rt".
        Collections.sort(names);
        for (String name : names) {
            files.add(new FishingPlaceListStructure(name));
        }

        ListView list = findViewById(R.id.routes_list);
        list.setEmptyView(findViewById(R.id.routes_empty));
        list.setAdapter(new ArrayAdapter<FishingPlaceListStructure>(this, R.layout.listview_template_fishes, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are reused while scrolling, so every field below is reset from the item
                // rather than left over from the row's previous file.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.listview_template_fishes, parent, false);
                }
                CheckBox box = convertView.findViewById(R.id.track_check_box);
                FishingPlaceListStructure item = getItem(position);
                box.setText(item.getName());
                box.setChecked(item.isSelected());
                // The tag links the box to its current item, so the click listener updates the
                // right entry even after the row is recycled.
                box.setTag(item);
                box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((FishingPlaceListStructure) v.getTag()).setSelected(((CheckBox) v).isChecked());
                    }
                });
                return convertView;
            }
        });

        findViewById(R.id.routes_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps list order; with nothing checked the extra is an empty string, but the
                // result is still RESULT_OK.
                List<String> selected = new ArrayList<>();
                for (FishingPlaceListStructure item : files) {
                    if (item.isSelected()) {
                        selected.add(new File(directory, item.getName()).getAbsolutePath());
                    }
                }
                Intent intent = new Intent();
                intent.putExtra(getResultExtraName(), TextUtils.join(";", selected));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
