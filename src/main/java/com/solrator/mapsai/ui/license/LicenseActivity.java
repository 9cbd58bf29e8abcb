package com.solrator.mapsai.ui.license;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.mapsai.Config;
import com.solrator.mapsai.Constants;
import com.solrator.mapsai.MainActivity;
import com.solrator.mapsai.PhoneAccount;
import com.solrator.mapsai.R;

/**
 * Asks for the licence key of a lake. A typed key is kept in config "licenses" only when
 * PhoneAccount.CheckLicense then accepts the lake; the "licenses" extra (the expected key) is
 * deliberately never read here.
 */
public class LicenseActivity extends AppCompatActivity {
    EditText keyEdit;
    TextView message;
    String bathymetryPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        setTitle(R.string.license_title);
        bathymetryPath = getIntent().getStringExtra("BATHYMETRY_PATH");
        if (bathymetryPath == null) {
            bathymetryPath = ""; // CheckLicense then answers "not ok"
        }
        String lake = getIntent().getStringExtra(Constants.CONFIG_SELECTED_BATHYMETRY);
        // The screen shows a placeholder when there is no androidId, but CheckLicense still
        // receives the raw value.
        String account = TextUtils.isEmpty(MainActivity.androidId) ? getString(R.string.license_no_account) : MainActivity.androidId;
        ((TextView) findViewById(R.id.license_lake)).setText(getString(R.string.license_lake, lake == null ? "" : lake));
        ((TextView) findViewById(R.id.license_account)).setText(getString(R.string.license_account, account));
        keyEdit = findViewById(R.id.license_key);
        message = findViewById(R.id.license_message);
        findViewById(R.id.license_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckKey();
            }
        });
    }

    private void CheckKey() {
        // Trimmed, so a key of only spaces counts as empty.
        String key = keyEdit.getText().toString().trim();
        if (key.isEmpty()) {
            keyEdit.setError(getString(R.string.license_empty_key));
            message.setText(R.string.license_empty_key);
            return;
        }
        // the store is a list of keys; CheckLicense looks for the lake's key in it
        Config config = new Config(this);
        String oldLicenses = config.readConfigValue(Constants.CONFIG_LICENSES);
        // The key is stored before the check because CheckLicense reads keys from config. With
        // nothing stored before, "" + ";" + "K1" gives ";K1".
        config.changeConfigValue(Constants.CONFIG_LICENSES, oldLicenses + ";" + key);
        String[] result = new PhoneAccount(this).CheckLicense(bathymetryPath, MainActivity.androidId);
        // Any answer other than "ok" in result[0] counts as a wrong key.
        if (result[0].equals("ok")) {
            Intent intent = new Intent();
            // Only an accepted key closes the screen. A wrong key keeps it open for another try.
            intent.putExtra("license_status", 1);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            config.changeConfigValue(Constants.CONFIG_LICENSES, oldLicenses); // a wrong key is not kept
            keyEdit.setError(getString(R.string.license_wrong_key));
            message.setText(R.string.license_wrong_key);
        }
    }
}
