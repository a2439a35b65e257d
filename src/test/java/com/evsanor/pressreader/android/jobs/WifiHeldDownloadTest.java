/*
 * Orders an issue through OrderJobsTest's helper, confirms the Wi-Fi-only prompt with its box left
 * ticked, and checks that the download is created but loads no pages until Wi-Fi arrives. The
 * network change is made by switching AppHost to Wi-Fi and broadcasting CONNECTIVITY_ACTION, after
 * which idleUntil waits for the item to finish.
 */
package com.evsanor.pressreader.android.jobs;

import static com.evsanor.pressreader.android.jobs.OrderJobsTest.dialog;
import static com.evsanor.pressreader.android.jobs.OrderJobsTest.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.NewOrder;

/**
 * Job 6's download held for Wi-Fi. A class of its own: the app's connectivity receiver is registered once in a
 * JVM, by its first run, so the network's broadcast reaches the app only in a class's first test.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiHeldDownloadTest {
    /**
     * A host per test instance, released by stop after the test.
     */
    private final AppHost host = new AppHost();
    private final PressReaderApplication app = PressReaderApplication.instance;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void downloadHeldForWifiOnlyCompletesWhenWifiComes() throws Exception {
        NewOrder screen = OrderJobsTest.order(host, "1001", "Morning Courier");
        // on a mobile network the app asks first; Wi-Fi only stays ticked and the download waits for Wi-Fi
        screen.findViewById(R.id.order_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) dialog().findViewById(R.id.checkbox)).isChecked());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> app.getMyLibrary().getItemCount() == 1 && app.getMyLibrary().getItems().get(0).isDownloading()));
        final MyLibraryItem item = app.getMyLibrary().getItems().get(0);
        // Three seconds of idling would have given an unheld download time to load pages, so zero
        // loaded pages shows the download is waiting.
        AppHost.idleFor(3000);
        assertFalse(item.isDownloaded());
        assertEquals(0, item.loadedPageCount.get());

        // the network turns to Wi-Fi: the held download goes on to the end
        AppHost.onWifi();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(idleUntil(item::isDownloaded));
        // Issue.load reads the downloaded item back, so four pages there show that the content was
        // stored, not only that the counter moved.
        assertEquals(100, item.loadedPageCount.get());
        assertEquals(4, Issue.load(item).getPages().size());
    }
}
