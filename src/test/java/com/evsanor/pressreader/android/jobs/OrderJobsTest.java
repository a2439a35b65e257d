/*
 * Robolectric tests of ordering from the order screen. A free issue ordered on a mobile network
 * goes through the Wi-Fi-only confirmation and downloads fully with progress, while a paid issue
 * ordered on Wi-Fi goes straight to payment options. order starts the app, opens the order screen
 * for a title and waits until its dates are loaded. idleUntil and dialog are package-level so
 * other tests can reuse them, while dayCell finds a calendar day by its Date tag.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evsanor.pressreader.android.PaymentOptions;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.Main;
import com.evsanor.pressreader.android.se.NewOrder;

/** Jobs 5 (order screen), 6 (issue download with progress) and 27's Wi-Fi-only download confirmation. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host, which stop
     * ends.
     */
    private final AppHost host = new AppHost();
    private final PressReaderApplication app = PressReaderApplication.instance;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Idles the main looper before each check and waits up to 60 s, which leaves room for a full
     * issue download.
     */
    static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** The order screen of a title, as the store opens it, once its dates are loaded. */
    static NewOrder order(AppHost host, String cid, String title) throws Exception {
        // The app has to be registered, at its first screen, before the order screen can load a
        // title's dates.
        host.startToFirstScreen(Main.class, 60000);
        PressReaderApplication app = PressReaderApplication.instance;
        // The shared state's intent is sent explicitly to NewOrder and carries the title shown on
        // the screen.
        final NewOrder screen = Robolectric.buildActivity(NewOrder.class,
                app.getSharedState().newOrderIntentForCid(cid).setClass(app, NewOrder.class).putExtra("title", title)).setup().get();
        // The OK button only counts as loaded once it is enabled, that is, once the dates are in.
        assertTrue(idleUntil(() -> screen.findViewById(R.id.order_ok).isEnabled()));
        return screen;
    }

    /**
     * Looks only at the latest dialog and returns it if it is a showing AlertDialog, or null
     * otherwise.
     */
    static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** The enabled cell of a day on the calendar's shown month, or null. */
    private static View dayCell(View v, Calendar day) {
        // A day cell is a shown, enabled TextView whose tag is a Date. Matching on year and day of
        // year ignores the time of day.
        if (v instanceof TextView && v.isShown() && v.isEnabled() && v.getTag() instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v.getTag());
            if (c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = dayCell(((ViewGroup) v).getChildAt(i), day);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void freeIssueOrderedOnMobileAfterConfirmDownloadsFullyWithProgress() throws Exception {
        NewOrder screen = order(host, "1001", "Morning Courier");
        List<String> texts = AppHost.texts(screen.getWindow().getDecorView());
        // the calendar of issue dates, the choices, and the related titles
        assertTrue(texts.toString(), texts.contains("Morning Courier") && texts.contains("Auto delivery")
                && texts.contains(screen.getString(R.string.related_issues)) && texts.contains("Business Daily"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.order_calendar).getVisibility());
        // the issue of two days ago, picked by its day on the calendar (a month back when it is there)
        Calendar day = Calendar.getInstance();
        // Two days before today.
        day.add(Calendar.DAY_OF_MONTH, -2);
        // If that day is not on the shown month, as when today is the 1st or the 2nd, the calendar
        // steps back one month.
        if (dayCell(screen.findViewById(R.id.order_calendar), day) == null) screen.findViewById(R.id.order_but_prev).performClick();
        dayCell(screen.findViewById(R.id.order_calendar), day).performClick();
        ((CompoundButton) screen.findViewById(R.id.order_favorite)).setChecked(true);
        ((CompoundButton) screen.findViewById(R.id.order_auto_delivery)).setChecked(true);
        final List<Long> progress = new ArrayList<Long>();
        // Records each id the downloader reports, so the test can count progress updates.
        app.downloader.service = id -> progress.add(id);

        // the host is on a mobile network and Wi-Fi only is on: the app asks first
        screen.findViewById(R.id.order_ok).performClick();
        // Idles the looper so the confirmation dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = dialog();
        CheckBox wifiOnly = (CheckBox) confirm.findViewById(R.id.checkbox);
        // The Wi-Fi-only box starts checked. Unchecking it and confirming must turn the setting
        // off.
        assertTrue(wifiOnly.isChecked());
        wifiOnly.setChecked(false);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getSettings().isDataAccessWifi());

        // Waits for the library to hold exactly one item, and for that item to be downloaded.
        assertTrue(idleUntil(() -> app.getMyLibrary().getItemCount() == 1 && app.getMyLibrary().getItems().get(0).isDownloaded()));
        MyLibraryItem item = app.getMyLibrary().getItems().get(0);
        // The issue id starts with the title id followed by the picked day as yyyyMMdd.
        assertTrue(item.getIssueId().startsWith("1001" + new SimpleDateFormat("yyyyMMdd").format(day.getTime())));
        assertTrue(item.getLayoutDir().length() > 0 && item.getPagesDir().length() > 0 && item.getIndexDir().length() > 0);
        assertTrue(item.isReadyToOpen());
        assertEquals(4, Issue.load(item).getPages().size());
        // More than one progress report shows progress was given during the download and not only
        // at its end.
        assertTrue(progress.size() > 1);
        assertEquals(100, item.loadedPageCount.get());
        // The favorite flag is stored in the catalog for the current service's row id.
        assertTrue(app.getCatalogRepository().getNewspaper(ServiceRegistry.getDefault().rowId, "1001").favorite);
        // Auto delivery leaves a subscription to the title for the current service.
        assertNotNull(Subscription.findByCid("1001", ServiceRegistry.getDefault()));
    }

    @Test
    public void paidIssueWithoutAccessIsRefusedOnWifiWithoutConfirm() throws Exception {
        // On Wi-Fi the order skips the confirmation and goes straight to the server.
        AppHost.onWifi();
        NewOrder screen = order(host, "1002", "Business Daily");
        screen.findViewById(R.id.order_ok).performClick();
        // on Wi-Fi no confirmation; the server asks for a purchase, which opens the payment options
        assertTrue(idleUntil(() -> {
            // The server asks for a purchase, so the app must start PaymentOptions.
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && PaymentOptions.class.getName().equals(next.getComponent().getClassName());
        }));
        // No dialog that was shown has the Wi-Fi-only checkbox, so no confirmation was ever asked
        // for.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNull(d.findViewById(R.id.checkbox));
        // A refused order adds nothing to My Library.
        assertEquals(0, app.getMyLibrary().getItemCount());
    }
}
