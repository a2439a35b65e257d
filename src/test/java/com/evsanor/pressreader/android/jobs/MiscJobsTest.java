/*
 * Robolectric tests, run in name order, for the offline start and activation reset, deep links,
 * offline reading statistics, and the Wi-Fi hotzone item. Tests either start the app through
 * AppHost or start their own StubServer and register with it through a register-offline-server
 * link. The app's connectivity is switched by setting the shadow's active network to null and back
 * to the info captured at construction. The helpers launch an activity from a link and follow
 * started activities until the app is past Main, find the showing alert dialog, and find the
 * toolbar.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.analytics.readingmap.ReadingMapService;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.LocalStore;
import com.evsanor.pressreader.android.se.Main;
import com.evsanor.pressreader.android.se.NewOrder;
import com.evsanor.pressreader.android.view.WebViewDialog;

import server.StubServer;

/** Jobs 27 (offline dialog, reset activation), 23 (deep links), 26 (reading statistics), 25 (Wi-Fi hotzone). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first one starts with no device registered yet
public class MiscJobsTest {
    /**
     * The application's static instance, shared by every test in the process.
     */
    private final PressReaderApplication app = PressReaderApplication.instance;
    private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * The network info that is active when the test object is built. Tests that go offline by
     * setting null use it to go back online.
     */
    private final NetworkInfo online = cm.getActiveNetworkInfo();
    /**
     * Set only by the tests that start their own stub server, so stop checks it for null.
     */
    private StubServer server;
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        if (server != null) server.stop();
        host.stop();
    }

    /**
     * Unlike MediaJobsTest's helper, this one idles the main looper before each check and always
     * waits up to a fixed 30 s.
     */
    private static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the launcher with this link, then each activity the app asks for, until one past the splash shows. */
    private Activity open(String link) throws Exception {
        // The link is sent explicitly to Main, the launcher screen.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, Main.class);
        // Held in a one-element array so the lambda below can replace it.
        final Activity[] current = {Robolectric.buildActivity(Main.class, intent).setup().get()};
        assertTrue(idleUntil(() -> {
            // Robolectric records started activities without running them. Each one is built and
            // set up here, in turn, as the current screen.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) current[0] = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Done once the current screen is no longer Main, that is, once it is past the splash.
            return !(current[0] instanceof Main);
        }));
        return current[0];
    }

    /**
     * Returns the last shown alert dialog that is still showing, or null when none is showing,
     * which is what the reset check waits for.
     */
    private static AlertDialog dialog() {
        AlertDialog shown = null; // the splash may show its cached page over it
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog && d.isShowing()) shown = (AlertDialog) d;
        return shown;
    }

    /**
     * A depth-first search for the first Toolbar under v, or null.
     */
    private static Toolbar toolbar(View v) {
        if (v instanceof Toolbar) return (Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void a_offlineStartWaitsForTheNetworkThenResetActivationRegistersAgain() throws Exception {
        // This test uses its own stub server and not the host's.
        server = StubServer.start();
        // A null active network makes the app see itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The server's XML address goes into the link as a URL-encoded query parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("pressreader://open/register-offline-server?server="
                + URLEncoder.encode(server.xmlUrl(), "UTF-8"))).setClass(app, Main.class);
        Robolectric.buildActivity(Main.class, intent).setup();
        // offline with no device registered: the splash shows the connection page, and goes on once online
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog && ShadowDialog.getLatestDialog().isShowing()));
        // Going back online takes both the restored network info and the connectivity broadcast
        // the app listens for.
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Waits until the app asks for LocalStore, which shows registration went ahead once
        // online.
        assertTrue(idleUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && LocalStore.class.getName().equals(next.getComponent().getClassName());
        }));
        final Service first = ServiceRegistry.getDefault();
        assertNotNull(first);
        // The requested LocalStore is not started by Robolectric, so the test builds one itself.
        LocalStore store = Robolectric.buildActivity(LocalStore.class).setup().get();

        // offline: the connectivity item tells so
        shadowOf(cm).setActiveNetworkInfo(null);
        // Selecting the connectivity item while offline must show the internet connection problem
        // text.
        store.onOptionsItemSelected(new RoboMenuItem(R.id.menu_connectivity));
        assertTrue(AppHost.texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.error_problem_internet_connection)));
        dialog().dismiss();

        // online with an activation the server no longer takes: reset it
        shadowOf(cm).setActiveNetworkInfo(online);
        // Marks the registered service as invalid, so the same item now offers a reset.
        first.valid = false;
        store.onOptionsItemSelected(new RoboMenuItem(R.id.menu_connectivity));
        assertTrue(AppHost.texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.error_please_reset_activation)));
        // Confirming the reset must register again. The wait below asks for a new, valid default
        // service and no alert dialog still showing.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> ServiceRegistry.getDefault() != null && ServiceRegistry.getDefault() != first
                && ServiceRegistry.getDefault().valid && dialog() == null));
        assertTrue(ServiceRegistry.getDefault().isSecondType());
    }

    @Test
    public void b_deepLinksOpenTheOrderScreenAndTheStoreFiltered() throws Exception {
        host.startToFirstScreen(Main.class, 60000); // registered with the server replacement
        // Locale.US keeps the date digits in ASCII whatever the default locale is.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // An order link with a title id and a date opens NewOrder with both values as extras.
        Activity order = open("pressreader://open/order?cid=1001&date=" + today);
        assertEquals(NewOrder.class, order.getClass());
        assertEquals("1001", order.getIntent().getStringExtra("new_order_cid"));
        assertEquals(today, order.getIntent().getStringExtra("new_order_date"));

        // The web link uses the deep link host from the app's resources.
        Activity store = open("https://" + app.getString(R.string.deeplink_host) + "/publications?country=se&category=news");
        assertEquals(LocalStore.class, store.getClass());
        assertEquals("se", store.getIntent().getStringExtra("countrycode"));
        // The sequence extra keeps the filters in the order they appear in the link: country, then
        // category.
        assertArrayEquals(new String[] {"countrycode", "category"}, store.getIntent().getStringArrayExtra("sequence"));
    }

    @Test
    public void c_readingStatisticsKeptOfflineAreUploadedAtTheNextStart() throws Exception {
        host.startToFirstScreen(Main.class, 60000);
        ReadingMapService stats = app.getSubscriptionManager();
        // One reading frame: an article, its issue and a duration of 60000 ms.
        String frame = "[{\"articleId\":\"281500\",\"issueId\":\"100120260101\",\"duration\":\"60000\"}]";
        stats.addFrames(frame); // as the text view's reading report does offline
        // Storing the frame uploads nothing, so any reading the server gets later comes from the
        // task below.
        assertTrue(host.server.readings().isEmpty());
        // The upload task runs directly on the test thread.
        new ReadingMapService.UploadStoredEventsTask(stats, "ReadingMapService").run(); // as the splash does once online
        // Exactly one reading must reach the server, and it must name the article.
        assertTrue(idleUntil(() -> host.server.readings().size() == 1));
        assertTrue(host.server.readings().get(0), host.server.readings().get(0).contains("281500"));
    }
    @Test
    public void d_hotzoneStatusOfTheCurrentWifiShowsTheHotzoneItem() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The device is on a Wi-Fi network with this BSSID, which the server's hotspot table
        // knows.
        shadowOf(info).setBSSID("00:1a:2b:3c:4d:5e");
        shadowOf(wifi).setConnectionInfo(info);
        server = StubServer.start();
        // The server reports value 1 for this BSSID. The checks below expect the Active status and
        // a visible hotzone item.
        server.hotspot("00:1a:2b:3c:4d:5e", 1);
        // the start loads the status; the first screen's menu then shows it (and the hotzone dialog)
        Activity store = open("pressreader://open/register-offline-server?server=" + URLEncoder.encode(server.xmlUrl(), "UTF-8"));
        // The hotzone item is looked up in the menu of the first Toolbar in the store's window.
        final Menu menu = toolbar(store.getWindow().getDecorView()).getMenu();
        assertTrue(idleUntil(() -> app.getResourceCache().status == HotzoneController.Status.Active
                && menu.findItem(R.id.menu_hotzone).isVisible()));
        // With value 0 on the server, the item must hide once the status has been loaded again.
        server.hotspot("00:1a:2b:3c:4d:5e", 0);
        assertTrue(idleUntil(() -> {
            app.getResourceCache().reload(); // skipped while the last one still runs
            return !menu.findItem(R.id.menu_hotzone).isVisible();
        }));
    }
}
