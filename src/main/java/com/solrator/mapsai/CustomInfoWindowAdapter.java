/*
 * Supplies the Google Maps info window for markers, showing the marker's title row, a delete
 * button when the marker carries a tag, and its snippet. One view is inflated once and refilled
 * for every marker the map asks about.
 */
package com.solrator.mapsai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * вывод информации о марке или геообъекте
 */

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Shared by every marker, so each render must reset every field it touches.
     */
    private final View mWindow;

    public CustomInfoWindowAdapter(Context context) {
        mWindow = LayoutInflater.from(context).inflate(R.layout.info_marker_template2, null);

    }

    private void renderWindowText(Marker marker, View view) {
        String title = marker.getTitle();
        LinearLayout layTitle = view.findViewById(R.id.titleLayout);

        if (title != null) {
            TextView tvTitle = view.findViewById(R.id.title);
            layTitle.setVisibility(View.VISIBLE);
            tvTitle.setText( title);
            ImageButton imBnDelete = view.findViewById(R.id.ImageButtonDelete);
            // Both branches set the visibility because the shared view still holds the previous
            // marker's state.
            if (marker.getTag() != null) {
                imBnDelete.setVisibility(View.VISIBLE);
            }
            else imBnDelete.setVisibility(View.GONE);

        } else {
            // no title: hide the title row
            layTitle.setVisibility(View.GONE);
        }

        String snippet = marker.getSnippet();
        TextView tvSnippet = view.findViewById(R.id.snippet);
        tvSnippet.setText(snippet);
    }

    /**
     * Returning a non-null view here makes the map use it as the whole window, frame included.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        renderWindowText(marker, mWindow);
        return mWindow;
    }

    @Override
    public View getInfoContents(Marker marker) {
        renderWindowText(marker, mWindow);
        return mWindow;
    }
}
