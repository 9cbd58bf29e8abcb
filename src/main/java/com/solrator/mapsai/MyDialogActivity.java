package com.solrator.mapsai;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Message screen. Extras: pictureResourceId (optional icon), title, text, styleCode.
 * Style 0: message + OK. Style 2: yes / no, yes returns the launching intent so the caller's
 * extras come back. Style 3: the clean-layers check boxes, returned as clean_* booleans.
 */
public class MyDialogActivity extends AppCompatActivity {
    private int styleCode;
    private CheckBox checkBathymetry;
    private CheckBox checkFish;
    private CheckBox checkEquipment;
    private CheckBox checkTrack;
    private CheckBox checkRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_dialog);
        Intent intent = getIntent();
        // Any code other than 2 or 3 behaves as style 0, with OK only.
        styleCode = intent.getIntExtra("styleCode", 0);

        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_text)).setText(intent.getStringExtra("text"));

        ImageView picture = findViewById(R.id.dialog_picture);
        int pictureResourceId = intent.getIntExtra("pictureResourceId", 0);
        if (pictureResourceId != 0) {
            picture.setImageResource(pictureResourceId);
        } else {
            picture.setVisibility(View.GONE);
        }

        // The check boxes are looked up for every style, but their values are read only in style
        // 3, where their container is shown.
        checkBathymetry = findViewById(R.id.check_clean_bathymetry);
        checkFish = findViewById(R.id.check_clean_fish);
        checkEquipment = findViewById(R.id.check_clean_equipment);
        checkTrack = findViewById(R.id.check_clean_track);
        checkRoute = findViewById(R.id.check_clean_route);

        Button ok = findViewById(R.id.dialog_ok);
        Button yes = findViewById(R.id.dialog_yes);
        Button no = findViewById(R.id.dialog_no);
        Button cancel = findViewById(R.id.dialog_cancel);

        // Only VISIBLE is set here, so the buttons not named keep the visibility the layout gives
        // them.
        if (styleCode == 2) {
            yes.setVisibility(View.VISIBLE);
            no.setVisibility(View.VISIBLE);
        } else {
            ok.setVisibility(View.VISIBLE);
            if (styleCode == 3) {
                findViewById(R.id.dialog_clean_layers).setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
            }
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Style 3 returns the five clean_* flags. Every other style returns RESULT_OK with
                // no data.
                if (styleCode == 3) {
                    Intent result = new Intent();
                    result.putExtra("clean_bathymetry", checkBathymetry.isChecked());
                    result.putExtra("clean_fish", checkFish.isChecked());
                    result.putExtra("clean_equipment", checkEquipment.isChecked());
                    result.putExtra("clean_track", checkTrack.isChecked());
                    result.putExtra("clean_route", checkRoute.isChecked());
                    setResult(RESULT_OK, result);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the launching intent carries the caller's extras back
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
        // No and Cancel share one handler: RESULT_CANCELED with no data, the same result the back
        // button gives.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        no.setOnClickListener(close);
        cancel.setOnClickListener(close);
    }
}
