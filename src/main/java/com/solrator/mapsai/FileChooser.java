package com.solrator.mapsai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Android 10 and older: browses external storage from its root. Extras: title, help,
 * path_type ("file" or "directory"), file_filter (comma-separated endings), buttonImageId.
 * Returns RESULT_OK with GetPath, the chosen file or, in directory mode, the current folder.
 */
public class FileChooser extends AppCompatActivity {
    private static final String UP = "..";

    private File root;
    private File current;
    private boolean directoryMode;
    private String[] filters;
    private final List<File> entries = new ArrayList<>(); // null entry = ".."
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        TextView helpView = findViewById(R.id.file_chooser_help);
        String help = intent.getStringExtra("help");
        if (help != null) {
            helpView.setText(help);
        } else {
            helpView.setVisibility(View.GONE);
        }

        directoryMode = "directory".equals(intent.getStringExtra("path_type"));
        String filter = intent.getStringExtra("file_filter");
        // A missing or blank filter shows every file. "kml, kmz" splits into endings that
        // matchesFilter trims and lower-cases.
        filters = filter == null || filter.trim().isEmpty() ? new String[0] : filter.split(",");

        ImageButton confirm = findViewById(R.id.file_chooser_confirm);
        if (directoryMode) {
            int buttonImageId = intent.getIntExtra("buttonImageId", 0);
            if (buttonImageId != 0) {
                confirm.setImageResource(buttonImageId);
            }
            confirm.setVisibility(View.VISIBLE);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Directory mode returns the folder on screen, so the storage root itself can
                    // be chosen.
                    returnPath(current);
                }
            });
        } else {
            confirm.setVisibility(View.GONE);
        }

        pathView = findViewById(R.id.file_chooser_path);
        ListView list = findViewById(R.id.file_chooser_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // entries and the adapter rows are filled in the same order, so a row position
                // indexes entries directly.
                File file = entries.get(position);
                if (file == null) {
                    // At a folder with no parent, showFolder falls back to the root.
                    showFolder(current.getParentFile());
                } else if (file.isDirectory()) {
                    showFolder(file);
                } else if (!directoryMode) {
                    returnPath(file);
                }
            }
        });

        root = Environment.getExternalStorageDirectory();
        showFolder(root);
    }

    /** Lists ".." (not at the root), then the folders, then the matching files, each sorted. */
    private void showFolder(File folder) {
        // Browsing stays under root: a null folder, or one whose path does not start with root's
        // path, shows the root instead.
        if (folder == null || !folder.getAbsolutePath().startsWith(root.getAbsolutePath())) {
            folder = root;
        }
        current = folder;
        pathView.setText(current.getAbsolutePath());

        List<File> folders = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles gives null for a folder that cannot be read. The list then holds only "..", or
        // nothing at the root.
        File[] children = current.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    folders.add(child);
                } else if (!directoryMode && matchesFilter(child.getName())) {
                    files.add(child);
                }
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(folders, byName);
        Collections.sort(files, byName);

        entries.clear();
        List<String> names = new ArrayList<>();
        // ".." is left out at the root, so the user cannot climb above it.
        if (!current.equals(root)) {
            entries.add(null);
            names.add(UP);
        }
        for (File f : folders) {
            entries.add(f);
            names.add(f.getName() + "/");
        }
        for (File f : files) {
            entries.add(f);
            names.add(f.getName());
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private boolean matchesFilter(String name) {
        // With no filter, every file is accepted.
        if (filters.length == 0) {
            return true;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ending : filters) {
            // Matching ignores case, so "Lake.KML" matches the ending "kml".
            String e = ending.trim().toLowerCase(Locale.ROOT);
            // Blank endings, as in "kml,,kmz", are skipped; an empty ending would otherwise match
            // every name.
            if (!e.isEmpty() && lower.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    private void returnPath(File file) {
        Intent result = new Intent();
        result.putExtra("GetPath", file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
