package com.solrator.mapsai.ui.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.solrator.mapsai.Constants;
import com.solrator.mapsai.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the lakes of the bathymetry list and downloads the chosen lake's file into the
 * bathymetry folder, where BathymetryActivity finds it.
 */
public class OrdersActivity extends AppCompatActivity {
    final List<String[]> lakes = new ArrayList<>(); // name;description;file;address;size;lat;lng
    TextView status;
    ProgressDialog progressDialog;
    DownloaderThread downloaderThread;
    String downloadingLake;

    // receives the DownloaderThread messages
    Handler activityHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the activity is destroyed, or before any download starts,
            // are dropped.
            if (isDestroyed() || progressDialog == null) {
                return;
            }
            switch (msg.what) {
                case Constants.MESSAGE_CONNECTING_STARTED:
                    progressDialog.setMessage(getString(R.string.orders_connecting));
                    break;
                case Constants.MESSAGE_DOWNLOAD_STARTED:
                    // arg1 is the content length; -1 means the size is unknown.
                    if (msg.arg1 > 0) {
                        progressDialog.setMax(msg.arg1);
                    } else {
                        progressDialog.setIndeterminate(true); // size unknown
                    }
                    progressDialog.setMessage(getString(R.string.orders_downloading, downloadingLake));
                    break;
                case Constants.MESSAGE_UPDATE_PROGRESS_BAR:
                    // Max is the length in bytes, so the byte count sets the progress directly.
                    progressDialog.setProgress(msg.arg1);
                    break;
                case Constants.MESSAGE_DOWNLOAD_COMPLETE:
                    ShowResult(getString(R.string.orders_downloaded, downloadingLake));
                    break;
                case Constants.MESSAGE_DOWNLOAD_CANCELED:
                    ShowResult(getString(R.string.orders_canceled));
                    break;
                case Constants.MESSAGE_ENCOUNTERED_ERROR:
                    ShowResult(getString(R.string.orders_error, String.valueOf(msg.obj)));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        setTitle(R.string.orders_title);
        status = findViewById(R.id.orders_status);
        try {
            // A read error leaves the list empty and shows the reason in the status line.
            lakes.addAll(ReadLakes(this));
        } catch (IOException e) {
            status.setText(getString(R.string.orders_list_error, e.getMessage()));
        }
        List<String> rows = new ArrayList<>();
        for (String[] lake : lakes) {
            rows.add(getString(R.string.orders_row, lake[0], lake[1], SizeInKb(lake[4])));
        }
        ListView list = findViewById(R.id.orders_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Download(lakes.get(position));
            }
        });
    }

    /**
     * The lakes of the bathymetry list, each as its 7 fields: the downloaded list if there is
     * one, else the list shipped with the app. MainActivity.ShowBathymetryLocations reads it too.
     */
    public static List<String[]> ReadLakes(Context context) throws IOException {
        List<String[]> lakes = new ArrayList<>();
        File file = new File(context.getFilesDir(), "bat_sarasas_new.txt");
        // A downloaded list in the files folder takes precedence over the one shipped in raw
        // resources.
        InputStream stream = file.isFile() ? new FileInputStream(file) : context.getResources().openRawResource(R.raw.bat_sarasas_new);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // split drops trailing empty strings, so a line whose last field is empty yields
                // fewer than 7 fields and is skipped.
                String[] fields = line.split(";");
                // Lines with any other field count, such as headers or blank lines, are skipped.
                if (fields.length == 7) {
                    lakes.add(fields);
                }
            }
        }
        return lakes;
    }

    // the list gives the size in bytes
    private static String SizeInKb(String bytes) {
        try {
            // Rounds up: 1 byte gives 1, 1024 gives 1, and 1025 gives 2. A value that is not a
            // number is shown as it is.
            return String.valueOf((Long.parseLong(bytes.trim()) + 1023) / 1024);
        } catch (NumberFormatException e) {
            return bytes;
        }
    }

    private void Download(String[] lake) {
        // One download at a time; taps during a running download are ignored.
        if (downloaderThread != null && downloaderThread.isAlive()) {
            return;
        }
        downloadingLake = lake[0];
        status.setText("");
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(lake[0]);
        progressDialog.setMessage(getString(R.string.orders_connecting));
        // Back and outside touches do not close the dialog. Only the Cancel button interrupts the
        // download.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloaderThread.interrupt();
            }
        });
        progressDialog.show();
        // lake[3] is the address and lake[2] the file name. The file lands in the folder that
        // BathymetryActivity lists.
        downloaderThread = new DownloaderThread(activityHandler, lake[3], new File(getFilesDir(), Constants.CONFIG_BATHYMETRY_DIRECTORY).toString(), lake[2]);
        downloaderThread.start();
    }

    private void ShowResult(String text) {
        progressDialog.dismiss();
        status.setText(text);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        if (downloaderThread != null) {
            // Interrupting makes the thread delete its partial file. Its later messages are
            // dropped by the isDestroyed check.
            downloaderThread.interrupt();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
