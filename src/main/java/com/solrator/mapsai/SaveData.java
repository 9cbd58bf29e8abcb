/*
 * Stores track points as text files and appends timestamped error lines to a log file on external
 * storage. Points are written as "lat;lng;" pairs with no line breaks. SaveTrackTmp appends them
 * on one AsyncTask, and ReadFile runs another and blocks on get() for the parsed list. Failures go
 * to SaveError, which uses the same directory and file_name fields resolved under the external
 * storage root.
 */
package com.solrator.mapsai;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Time;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SaveData {

    /**
     * Defaults used by the no-argument constructor, so such an instance only serves as an error
     * log.
     */
    String file_name = "errors.txt";
    String directory = "zvejys_errors";

    /**
     * Returns the method name depth+1 frames into the current thread's stack trace; every caller
     * here passes 2.
     */
    public String getMethodName(final int depth)
    {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();

        return ste[depth + 1].getMethodName();
    }

    public SaveData(String add_directory, String filename){
        directory = add_directory;
        file_name = filename;
    }
    public SaveData(){
    }

    /**
     * Example: points (54.6, 25.3) and (54.7, 25.4) become "54.6;25.3;54.7;25.4;". The text is
     * appended without a newline, so repeated saves extend one line.
     */
    public void SaveTrackTmp(List<LatLng> save_LatLng){
        String ll_array = "";
        for (LatLng ll : save_LatLng) {
            ll_array += String.valueOf(ll.latitude) + ";" + String.valueOf(ll.longitude) + ";";
        }
        SaveFileThread save_file = new SaveFileThread();
        // Parameter order read by SaveFileThread: directory, file name, text to write, message to
        // log on success.
        String return_txt[] = {this.directory, this.file_name, ll_array, "Data saved to temp file!"};
        save_file.execute(return_txt);
    }

    public String GetTime(){
        Time time = new Time();
        time.setToNow();
        return time.format("%Y-%m-%d %H:%M:%S");
    }

    public List<LatLng> ReadFile(){
        try {
            String read_txt[] = {this.directory, this.file_name};
            // get() blocks the calling thread until parsing finishes. It returns null if the task
            // throws or is interrupted, which callers must handle.
            return new ReadFileThread().execute(read_txt).get();
        }catch (Exception e){
            SaveError(this.getClass().getSimpleName() + " " + getMethodName(2) + " " + e.getMessage());
            return null;
        }
    }

    public void DeleteFile(){
        try {
            File file = new File(this.directory, this.file_name);

            if (file.exists()) {
                file.delete();
            }
        }catch (Exception e){
            SaveError(this.getClass().getSimpleName() + " " + getMethodName(2) + " " + e.getMessage());
        }
    }

    private class ReadFileThread extends AsyncTask<String, Void, List<LatLng>>
    {

        @Override
        protected void onPreExecute(){}

        @Override
        protected List<LatLng> doInBackground(String... params) {
            // Never returns null; a parse error logs and returns the points read so far.
            List<LatLng> ll_array = new ArrayList<LatLng>();
            try {
                File file = new File(directory, file_name);
                if(file.exists())
                {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] rec_array = line.split(";");
                        int rowLength = rec_array.length;
                        int nr = 0;
                        // Stops at rowLength-1 so an unpaired last value is skipped; split drops
                        // the trailing empty field, so "a;b;c;d;" yields pairs at 0 and 2.
                        while (nr < rowLength-1){
                            double latitude = Double.parseDouble(rec_array[nr]);
                            double longitude = Double.parseDouble(rec_array[nr+1]);
                            ll_array.add(new LatLng(latitude, longitude));
                            nr += 2;
                        }
                    }
                    br.close();
                }
            }catch (Exception e){
                SaveError(getClass().getSimpleName() + " " + getMethodName(2) + " " + e.getMessage());
            }
            return ll_array;
        }

        @Override
        protected void onPostExecute(List<LatLng> returned_latlng){
            super.onPostExecute(returned_latlng);
        }
    }

    private class SaveFileThread extends AsyncTask<String, Void, String>
    {

        @Override
        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... params) {
            String return_message = "";

            // A directory longer than one character is used as given; otherwise the file goes to a
            // tracks folder on external storage, if it is mounted.
            if(directory.length() > 1){
                File file = new File(directory, file_name);
                try
                {
                    // Opened in append mode, so new text goes after any existing contents.
                    FileWriter fileWriter = new FileWriter(file, true);
                    fileWriter.write(params[2]);
                    fileWriter.close();
                    return_message = params[3];
                }
                catch(IOException e)
                {
                    return_message = e.getMessage();
                }
            }
            else{
                String state = Environment.getExternalStorageState();
                if(Environment.MEDIA_MOUNTED.equals(state))
                {
                    File dir = new File(Environment.getExternalStorageDirectory(), "tracks");

                    if(!dir.isDirectory())
                    {
                        dir.mkdirs();
                    }
                    File file = new File(dir.toString(), file_name);
                    try
                    {
                        FileWriter fileWriter = new FileWriter(file, true);
                        fileWriter.write(params[2]);
                        fileWriter.close();
                        return_message = params[3];
                    }
                    catch(IOException e)
                    {
                        return_message = e.getMessage();
                    }
                }
            }
            return return_message;
        }

        @Override
        protected void onPostExecute(String returned_message){
            // Runs on the main thread and logs both the success message and any IO error text
            // through SaveError.
            SaveError(this.getClass().getSimpleName() + " " + getMethodName(2) + " "+ returned_message);
        }

    }

    /**
     * Writes nothing when external storage is not mounted, and IO errors are ignored.
     */
    public void SaveError(String errorLog){
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            // Creates the log directory on first use.
            File dir = new File(Environment.getExternalStorageDirectory(), directory);
            if(!dir.isDirectory())
            {
                dir.mkdirs();
            }
            try
            {
                File file = new File(dir.toString(), file_name);
                if(file.length() < 300 * 1000){ // stabdom failų perpildymui. (~0,3 MB)
                    FileWriter fileWriter = new FileWriter(file, true);
                    fileWriter.write(GetTime() + " " + errorLog + "\n");
                    fileWriter.close();
                }

            }
            catch(IOException e)
            {

            }
        }
    }

}
