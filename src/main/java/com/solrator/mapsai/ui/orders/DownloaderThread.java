package com.solrator.mapsai.ui.orders;

import android.os.Handler;
import android.os.Message;

import com.solrator.mapsai.Constants;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one address into directory/fileName and reports to the handler with the
 * Constants.MESSAGE_* codes: 1004 connecting, 1000 started (arg1 = size or -1), 1002 progress
 * (arg1 = bytes), 1001 done (obj = the File), 1003 cancelled, 1005 error (obj = the message).
 * Interrupting the thread cancels the download; a cancelled or failed download leaves no file.
 */
public class DownloaderThread extends Thread {
    private static final int BUFFER_SIZE = 4096;
    /**
     * Progress is reported at most every 65536 bytes rather than for each 4096-byte buffer, which
     * keeps the handler queue short.
     */
    private static final int PROGRESS_STEP = 64 * 1024;
    private static final int TIMEOUT = 15000;
    private final Handler handler;
    private final String url;
    private final String directory;
    private final String fileName;

    public DownloaderThread(Handler handler, String url, String directory, String fileName) {
        this.handler = handler;
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        File file = new File(directory, fileName);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        Send(Constants.MESSAGE_CONNECTING_STARTED, 0, null);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Connects here. Any code other than 200 becomes an error before any folder or file is
            // created.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // -1 when the server sends no length or the length does not fit in an int. The
            // receiver then shows an indeterminate bar.
            int length = connection.getContentLength();
            Send(Constants.MESSAGE_DOWNLOAD_STARTED, length, null);
            File dir = new File(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(file); // from here on a failure removes the file
            byte[] buffer = new byte[BUFFER_SIZE];
            int total = 0;
            int reported = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked only after each read returns. A stalled read ends by timeout and is
                // reported as an error, not as a cancel.
                if (isInterrupted()) {
                    Close(in);
                    Close(out);
                    file.delete();
                    Send(Constants.MESSAGE_DOWNLOAD_CANCELED, total, null);
                    return;
                }
                out.write(buffer, 0, read);
                total += read;
                // With full 4096-byte reads, reports come at totals of 65536, 131072 and so on.
                if (total - reported >= PROGRESS_STEP) {
                    reported = total;
                    Send(Constants.MESSAGE_UPDATE_PROGRESS_BAR, total, null);
                }
            }
            Close(in);
            // Closed without Close, so a failed final write reaches the catch, which removes the
            // file.
            out.close();
            // With a known length, a short body is an error. With -1, any length is accepted.
            if (length > 0 && total < length) {
                throw new IOException("incomplete download: " + total + " of " + length + " bytes");
            }
            // The final total is sent so the bar ends full even when the last step was under 65536
            // bytes.
            Send(Constants.MESSAGE_UPDATE_PROGRESS_BAR, total, null);
            Send(Constants.MESSAGE_DOWNLOAD_COMPLETE, total, file);
        } catch (Exception e) { // IOException, a bad code or address, a non-HTTP address
            Close(in);
            // out is set only once the file is opened, so a failure before that never deletes an
            // existing file of the same name.
            if (out != null) {
                Close(out);
                file.delete();
            }
            Send(Constants.MESSAGE_ENCOUNTERED_ERROR, 0, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void Send(int what, int arg1, Object obj) {
        // arg2 is always 0; only arg1 and obj carry data.
        handler.sendMessage(Message.obtain(handler, what, arg1, 0, obj));
    }

    private static void Close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
