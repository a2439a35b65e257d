/*
 * Checks the reader's search in a large landscape configuration, because the search box only shows
 * on large screens. The test downloads today's issue of title 1001 and waits for an extra status
 * bit as well as completion. It then opens the reader, types into the search box and picks the
 * offered suggestion from the dropdown. Since no script runs in the web view, the test plays the
 * text view's page itself: it calls the page's Java bridge and waits for each script the app
 * evaluates in reply.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.widget.Adapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.webkit.WebView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.NewspaperView;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 11: search in the reader (large screens only in this edition), over the native search library's stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class SearchJobTest {
    /**
     * One host per test instance, stopped after each test.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Today's issue of the free title 1001 is downloaded (its articles are indexed as it arrives) and opened; typing
     * "festiv" in the reader's search box offers "festival", and picking it lists, in the text view's search, the
     * article whose headline holds it first.
     */
    @Test
    public void searchBoxFindsArticleOfDownloadedIssue() throws Exception {
        AppHost.onWifi();
        host.startToFirstScreen(com.evsanor.pressreader.android.se.Main.class, 30000);
        final String issueId = "1001" + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "") + "00000000";
        // The reader is created on the last activity the host started.
        OrderHelper order = PressReaderApplication.instance.createReader(host.started.get(host.started.size() - 1));
        order.setIssue(issueId, ServiceRegistry.getDefault());
        order.loadIssue();
        assertTrue("downloaded and indexed", ReaderJobsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().getItem(issueId);
                // Besides completion and download, status bit 0x400 must also be set; the limit is
                // 60 seconds.
                return item != null && item.isComplete() && item.isDownloaded() && (item.getStatusFlags() & 0x400) != 0;
            }
        }, 60000));
        PressReaderApplication.instance.getMyLibrary().getItem(issueId).selectAsCurrent();
        NewspaperView reader = Robolectric.buildActivity(NewspaperView.class,
                PressReaderApplication.instance.getSharedState().newspaperViewIntent()).setup().get();
        // The search box is the action view of the options menu's search item.
        final SearchLayout box = (SearchLayout) MenuItemCompat.getActionView(shadowOf(reader).getOptionsMenu().findItem(R.id.menu_search));
        // Expanded, so the text field takes input and offers suggestions.
        box.setIconified(false);
        box.autoComplete.setText("festiv");
        assertTrue("suggestion offered", ReaderJobsTest.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return row(box, "festival") >= 0;
            }
        }, 10000));
        // a tap on it in the box's dropdown (Robolectric's window reports itself gone, where AutoCompleteTextView
        // leaves its dropdown hidden; a device's front window is visible)
        box.autoComplete.showDropDown();
        // mPopup is AutoCompleteTextView's private dropdown; the row index is looked up again
        // after the dropdown is shown.
        ListView list = ((ListPopupWindow) ReaderJobsTest.field(box.autoComplete, "mPopup")).getListView();
        int at = row(box, "festival");
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        // Picking the row must put the suggestion into the query.
        assertEquals("festival", box.getQuery().toString());

        // the test plays the text view's web page (no script runs here): it is ready, is shown the search, asks for
        // the query's results and then for their list
        WebView page = ((ArticleHtmlWebViewRoot) reader.findViewById(R.id.articleViewHTMLRoot)).getArticleHtmlWebView().getWebView();
        // The page's bridge is the object registered under "jwindow"; its call method is found and
        // invoked by reflection.
        Object bridge = shadowOf(page).getJavascriptInterface("jwindow");
        Method call = bridge.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(bridge, "call?cmd=ready");
        script(page, "TextViewAPI.showFtsView({\"query\":\"festival\"");
        call.invoke(bridge, "call?cmd=ftsquery&searchText=festival");
        // The first digit after totalCount is 1 to 9, so the count must be above zero.
        assertTrue(script(page, "TextViewAPI.ftsPutStatistics(").matches(".*totalCount:[1-9].*"));
        call.invoke(bridge, "call?cmd=getftsresults");
        String first = script(page, "TextViewAPI.ftsPut(");
        // Takes the text between the first '(' and the final character of the script as JSON; for
        // example, TextViewAPI.ftsPut({...}) gives {...}.
        assertEquals("Harbour festival draws record crowds", new JSONObject(first.substring(first.indexOf('(') + 1, first.length() - 1)).getString("Title"));
    }

    /** Runs the main looper task by task (its clock moving on) until the web page is handed a script with the prefix. */
    static String script(WebView page, String prefix) throws Exception {
        // Runs one task at a time for up to ten seconds, and sleeps when the looper is idle so
        // that other threads can post work.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String before = shadowOf(page).getLastEvaluatedJavascript();
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).runOneTask();
            String after = shadowOf(page).getLastEvaluatedJavascript();
            // Compares references, not text, so a script counts only once a new one has been
            // evaluated since this task started.
            if (after != before && after != null && after.startsWith(prefix)) return after;
        }
        throw new AssertionError("no " + prefix + " script");
    }

    /** The row of the search box's dropdown that shows the text, or -1. */
    static int row(SearchLayout box, String text) {
        // The adapter can be null before any suggestions exist; each row is built with a null
        // parent only so that its texts can be read.
        Adapter rows = box.getSuggestionsAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            if (AppHost.texts(rows.getView(i, null, null)).contains(text)) return i;
        }
        return -1;
    }
}
