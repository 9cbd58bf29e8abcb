package com.solrator.mapsai.ui.tracks;

import android.os.Bundle;
import android.widget.TextView;

import com.solrator.mapsai.R;
import com.solrator.mapsai.ui.routes.RoutesActivity;

/**
 * Android 10 and older: the saved track files (.tr in config "tracks_dir"), returned as
 * "selected_tracks"; the list itself is RoutesActivity's.
 */
public class TracksActivity extends RoutesActivity {

    /**
     * RoutesActivity.onCreate reads these three overrides, so they apply before the list is built.
     */
    @Override
    protected String getDirectoryConfigKey() {
        return "tracks_dir";
    }

    @Override
    protected String getFileEnding() {
        return ".tr";
    }

    @Override
    protected String getResultExtraName() {
        return "selected_tracks";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs after super.onCreate so that these values replace the routes title and empty text
        // set there.
        super.onCreate(savedInstanceState);
        setTitle(R.string.tracks_title);
        ((TextView) findViewById(R.id.routes_empty)).setText(R.string.tracks_empty);
    }
}
