package com.solrator.mapsai;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.OutputStream;

/**
 * Android 11+ twin of SaveFileAsync: params are the document Uri, the text and the message
 * reported back when the text is written.
 */
public class SaveFileAsyncFromUri extends AsyncTask<String, Void, String> {

    public AsyncResponse delegate = null;
    private final Context context;

    public SaveFileAsyncFromUri(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String processResult;
        // "w" truncates what the document held before
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(Uri.parse(params[0]), "w")) {
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            outputStream.write(params[1].getBytes());
            processResult = params[2]; // grąžinam echo žinutę
        } catch (Exception e) {
            // Every failure, including a null stream from the resolver, becomes this string rather
            // than an exception.
            processResult = "Error code 012: " + e.toString();
        }
        return processResult;
    }

    @Override
    protected void onPostExecute(String returned_message) {
        // delegate is null unless a caller sets it before execute. This runs on the main thread.
        delegate.processFinish(returned_message);
    }
}
