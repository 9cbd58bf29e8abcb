/*
 * Writes a string to a file on a background thread, replacing any previous contents, then hands a
 * message to delegate on the main thread. The parameters are directory, file name, content and an
 * echo message. The echo message is passed on success and an "Error code 011" text on failure.
 */
package com.solrator.mapsai;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveFileAsync extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        String processResult = "";
        File file = new File(params[0], params[1]);

        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            // Bytes are taken in the platform default charset.
            outputStream.write(params[2].getBytes());
            outputStream.close();
            processResult = params[3]; // grąžinam echo žinutę
        }
        catch (IOException e) {
            processResult = "Error code 011: " + e.toString();
        }
        return processResult;
    }

    @Override
    protected void onPostExecute(String returned_message) {
        // delegate must be set before execute, or this line throws a NullPointerException.
        delegate.processFinish(returned_message);
    }
}
