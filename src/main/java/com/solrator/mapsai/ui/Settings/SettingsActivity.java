package com.solrator.mapsai.ui.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.mapsai.Config;
import com.solrator.mapsai.Constants;
import com.solrator.mapsai.PhoneAccount;
import com.solrator.mapsai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current settings and returns them as "1"/"0" strings (the account as its name, ""
 * when the phone has none); MainActivity stores and applies them.
 */
public class SettingsActivity extends AppCompatActivity {
    CheckBox hybrid;
    CheckBox depthAlarm;
    CheckBox bathymetryMarkers;
    Spinner account;
    List<String> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        Config config = new Config(this);
        hybrid = findViewById(R.id.settings_hybrid);
        depthAlarm = findViewById(R.id.settings_depth_alarm);
        bathymetryMarkers = findViewById(R.id.settings_bathymetry_markers);
        account = findViewById(R.id.settings_account);
        // Only "1" means on. Both "0" and "", from a key never set, show the box unchecked.
        hybrid.setChecked(config.readConfigValue(Constants.CONFIG_MAP_TYPE).equals("1"));
        depthAlarm.setChecked(config.readConfigValue(Constants.CONFIG_DEPTH_ALARM).equals("1"));
        bathymetryMarkers.setChecked(config.readConfigValue(Constants.CONFIG_BATHYMETRY_MARKERS).equals("1"));

        accounts = new PhoneAccount(this).getPhoneAccounts();
        // rows is a copy, so the placeholder row never enters accounts, which Save indexes by
        // spinner position.
        List<String> rows = new ArrayList<>(accounts);
        if (rows.isEmpty()) {
            rows.add(getString(R.string.settings_no_account));
        }
        account.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_item, rows));
        // Without accounts, the spinner shows only the placeholder and cannot be changed.
        account.setEnabled(!accounts.isEmpty());
        // A stored account that is no longer on the phone gives -1, and the first row stays
        // selected.
        int active = accounts.indexOf(config.readConfigValue(Constants.CONFIG_ACTIVE_ACCOUNT));
        if (active >= 0) {
            account.setSelection(active);
        }

        findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });
    }

    private void Save() {
        Intent intent = new Intent();
        intent.putExtra(Constants.CONFIG_MAP_TYPE, hybrid.isChecked() ? "1" : "0");
        // Spinner positions match accounts indices because rows equals accounts whenever accounts
        // is not empty.
        intent.putExtra(Constants.CONFIG_ACTIVE_ACCOUNT, accounts.isEmpty() ? "" : accounts.get(account.getSelectedItemPosition()));
        intent.putExtra(Constants.CONFIG_DEPTH_ALARM, depthAlarm.isChecked() ? "1" : "0");
        intent.putExtra(Constants.CONFIG_BATHYMETRY_MARKERS, bathymetryMarkers.isChecked() ? "1" : "0");
        setResult(RESULT_OK, intent);
        finish();
    }
}
