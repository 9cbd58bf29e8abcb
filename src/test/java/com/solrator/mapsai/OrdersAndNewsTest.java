/*
 * Exercises the orders screen and the news check against a loopback HTTP server that starts before
 * each test on a free port, so every download goes through DownloaderThread over real sockets.
 * Lake tests first write their own lake list into the app's files directory, with URLs pointing at
 * that server. News tests drive DownloaderThread directly with a chosen Handler. After each click
 * or download the test joins the worker thread and then idles the main looper, so the messages the
 * thread posted are handled before anything is asserted.
 */
package com.solrator.mapsai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.solrator.mapsai.ui.bathymetry.BathymetryActivity;
import com.solrator.mapsai.ui.orders.DownloaderThread;
import com.solrator.mapsai.ui.orders.OrdersActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Orders and news: downloads from a loopback server through DownloaderThread. */
public class OrdersAndNewsTest extends AppTest {
    /**
     * Body served for /one.zv; the ordered lake file on disk must equal these bytes exactly.
     */
    private static final byte[] LAKE = "zv bathymetry of lake one".getBytes(StandardCharsets.UTF_8);
    /**
     * Semicolon-separated news line served for /news.txt; the tests expect its first field, 7, to
     * become lastNewsId and its second field to be the dialog text.
     */
    private static final String NEWS = "7;New lakes to order;Nauji ezerai;Novye ozera";
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/one.zv") ? LAKE
                    : path.equals("/news.txt") ? NEWS.getBytes(StandardCharsets.UTF_8) : null;
            // The 10 ms sleeps stretch the transfer long enough to cancel it part way. The write
            // error raised when the client closes is swallowed, so the handler still reaches
            // close.
            if (path.equals("/slow.zv")) { // 2 MB in 8 KB chunks over ~2.5 s; ends by itself
                exchange.sendResponseHeaders(200, 256 * 8192);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (int i = 0; i < 256; i++) {
                        out.write(new byte[8192]);
                        out.flush();
                        Thread.sleep(10);
                    }
                } catch (Exception closedByClient) {
                }
            } else if (body == null) {
                // Any other path gets 404 with length -1, meaning no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            // Closing the exchange ends the response on every branch.
            exchange.close();
        });
        server.start();
        // Ends with a slash so the tests can append file names directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void orderedLakeIsDownloadedAndListedInBathymetry() throws Exception {
        writeLakeList();
        MainActivity activity = startMain();
        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_orders));
        OrdersActivity orders = open(activity, OrdersActivity.class);
        // Orders is expected to be opened for a result with request code 2.
        assertEquals(2, requestCode());
        ListView list = orders.findViewById(R.id.orders_list);
        assertEquals(3, list.getAdapter().getCount()); // the 5-field line is left out
        // Each row joins name, description and size on separate lines; the size field 5000 is
        // expected to show as "5 KB".
        assertEquals("Lake One\nTest lake\n5 KB", list.getAdapter().getItem(0));

        // Position 0 is Lake One, whose URL is base plus one.zv.
        clickLake(orders, 0);
        assertEquals(app.getString(R.string.orders_downloaded, "Lake One"), status(orders));
        assertArrayEquals(LAKE, Files.readAllBytes(lakeFile("one.zv").toPath()));

        // Going back hands the result to MainActivity; Bathymetry should then list the new file by
        // its name.
        orders.onBackPressed();
        handBack(activity, orders);
        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_bathymetry));
        BathymetryActivity bathymetry = open(activity, BathymetryActivity.class);
        ListView lakes = bathymetry.findViewById(R.id.bathymetry_list);
        assertEquals(1, lakes.getAdapter().getCount());
        assertEquals("one.zv", lakes.getAdapter().getItem(0));
    }

    @Test
    public void failedOrCancelledDownloadLeavesNoFile() throws Exception {
        writeLakeList();
        OrdersActivity orders = startOrders();
        // Position 1 is Missing, because the five-field line is not listed; the server answers
        // 404.
        clickLake(orders, 1); // 404
        assertTrue(status(orders), status(orders).startsWith("Download failed") && status(orders).contains("404"));
        // A failed download must leave no partial or empty file.
        assertFalse(lakeFile("missing.zv").exists());

        // cancel from the progress dialog once the first progress arrived
        ListView list = orders.findViewById(R.id.orders_list);
        // Position 2 is Slow, the 2097152-byte transfer.
        list.performItemClick(null, 2, 2);
        ProgressDialog dialog = ReflectionHelpers.getField(orders, "progressDialog");
        // Waiting for the first progress makes the cancel hit a transfer already under way, not
        // one that has not started.
        waitFor(() -> dialog.getProgress() > 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's posted work before the worker thread is joined.
        idle();
        Thread thread = ReflectionHelpers.getField(orders, "downloaderThread");
        thread.join(10000);
        // This second idle delivers the messages the thread posted while it stopped.
        idle();
        assertEquals(app.getString(R.string.orders_canceled), status(orders));
        assertFalse(lakeFile("slow.zv").exists());
    }

    @Test
    public void withoutDownloadedListOrdersShowShippedList() throws Exception {
        // Counts the shipped raw list's lines that have exactly seven fields, the same rule that
        // drops the Broken line elsewhere. With no list written to the files directory, the screen
        // is expected to show that many rows.
        int lines = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                app.getResources().openRawResource(R.raw.bat_sarasas_new), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines += line.split(";").length == 7 ? 1 : 0;
            }
        }
        // Keeps the test from passing trivially on an empty resource.
        assertTrue(lines > 0);
        ListView list = startOrders().findViewById(R.id.orders_list);
        assertEquals(lines, list.getAdapter().getCount());
    }

    @Test
    public void newNewsShownOnceInLocaleLanguage() throws Exception {
        MainActivity activity = startMain();
        // Drains the activities started while the main screen opened, so the next one seen comes
        // from the news download.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the start opened
        }
        download(activity.activityHandler, base + "news.txt");
        Intent news = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyDialogActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("New lakes to order", news.getStringExtra("text"));
        // The shown news id is persisted so it can be compared after a restart.
        assertEquals("7", config().readConfigValue("lastNewsId"));

        // Tearing down and starting again gives a fresh MainActivity that must read lastNewsId
        // back from config; the same id 7 then opens no dialog.
        controller.pause().stop().destroy();
        activity = startMain();
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        assertEquals("7", activity.lastNewsId);
        download(activity.activityHandler, base + "news.txt");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingNewsOrClosedPortGiveErrorAndNoDialog() throws Exception {
        MainActivity activity = startMain();
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        int closedPort;
        // The socket closes when this block ends, leaving a loopback port with no listener for the
        // second URL.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The first URL gets 404 from the server and the second cannot connect; both must end with
        // an error message.
        for (String url : new String[] {base + "missing.txt", "http://127.0.0.1:" + closedPort + "/news.txt"}) {
            List<Integer> messages = new ArrayList<>();
            // Records each message code, then passes the message to MainActivity's handler so its
            // error handling runs as well.
            Handler recorder = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    messages.add(msg.what);
                    activity.activityHandler.handleMessage(msg);
                }
            };
            download(recorder, url);
            assertEquals(url, Constants.MESSAGE_ENCOUNTERED_ERROR, (int) messages.get(messages.size() - 1));
            assertFalse(messages.contains(Constants.MESSAGE_DOWNLOAD_COMPLETE));
            assertFalse(new File(app.getFilesDir(), "news.txt").exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // lastNewsId stays empty because no news was read in either case.
        assertEquals("", config().readConfigValue("lastNewsId"));
    }

    /**
     * Waits up to 10 s for the thread, then idles the main looper so the messages posted to the
     * handler arrive before the caller checks them.
     */
    private void download(Handler handler, String url) throws InterruptedException {
        DownloaderThread thread = new DownloaderThread(handler, url, app.getFilesDir().toString(), "news.txt");
        thread.start();
        thread.join(10000);
        idle();
    }

    private OrdersActivity startOrders() {
        MainActivity activity = startMain();
        activity.onNavigationItemSelected(drawerItem(activity, R.id.menu_orders));
        return open(activity, OrdersActivity.class);
    }

    /**
     * Clicks a row and waits up to 10 s for the download thread, read from the activity's private
     * field; a thread still alive fails the test.
     */
    private void clickLake(OrdersActivity orders, int position) throws InterruptedException {
        ListView list = orders.findViewById(R.id.orders_list);
        list.performItemClick(null, position, position);
        Thread thread = ReflectionHelpers.getField(orders, "downloaderThread");
        thread.join(10000);
        assertFalse(thread.isAlive());
        idle();
    }

    private void writeLakeList() throws Exception {
        // Four lines. Seven fields give name, description, file name, URL, size and two more
        // numbers. The second line has only five fields, so 3 rows are expected. Slow's size
        // 2097152 equals the bytes the server sends.
        String list = "Lake One;Test lake;one.zv;" + base + "one.zv;5000;55.1;25.1\n"
                + "Broken;five;fields;only;1000\n"
                + "Missing;Not served;missing.zv;" + base + "missing.zv;1000;55.2;25.2\n"
                + "Slow;Big lake;slow.zv;" + base + "slow.zv;2097152;55.3;25.3\n";
        // Uses the same name as the shipped raw resource, which the orders screen is expected to
        // prefer when this file exists.
        Files.write(new File(app.getFilesDir(), "bat_sarasas_new.txt").toPath(), list.getBytes(StandardCharsets.UTF_8));
    }

    private File lakeFile(String name) {
        // The directory where downloaded lake files are expected to land.
        return new File(app.getFilesDir(), Constants.CONFIG_BATHYMETRY_DIRECTORY + "/" + name);
    }

    private static String status(OrdersActivity orders) {
        return ((TextView) orders.findViewById(R.id.orders_status)).getText().toString();
    }
}
