/*
 * Runs the reader on an extra-large landscape configuration. After starting the app on Wi-Fi, the
 * test orders an issue with auto delivery and waits for the library to hold one complete item. It
 * opens that item from the library card and switches to the double spread. It then taps a headline
 * into SmartFlow and drives SmartFlow's web view through its JavaScript bridge. The shown helper
 * reads the page view on display, and action picks an entry from the reader's actions popup. Each
 * step idles the main looper for a set time or until a condition holds, so the next step sees the
 * previous one's work.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;
import com.evsanor.pressreader.android.se.NewOrder;
import com.evsanor.pressreader.android.se.NewspaperView;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.MenuListItem;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 9 on a large screen: the reader from the library card, its "2" double spread, and SmartFlow from a headline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class LargeScreenReaderTest {
    private final AppHost host = new AppHost();
    private final PressReaderApplication app = PressReaderApplication.instance;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The switcher holds one view per page mode; the current child belongs to whichever mode the
     * reader shows.
     */
    private static BaseRenderView shown(Activity reader) {
        return (BaseRenderView) ((ViewSwitcher) reader.findViewById(R.id.newspaper_view_switcher)).getCurrentView();
    }

    /**
     * Opens the actions popup, reads it by reflection, and clicks a newly made row view from the
     * adapter for every entry whose title equals the given one.
     */
    private static void action(NewspaperView reader, String title) throws Exception {
        shadowOf(reader).clickMenuItem(R.id.menu_actions);
        ListView list = ((ListPopupWindow) ReaderJobsTest.field(reader, "popupMenu")).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuListItem) list.getAdapter().getItem(i)).getTitle())) list.getAdapter().getView(i, null, list).performClick();
        }
        // Gives the chosen action 300 ms of looper time before the caller checks its effect.
        AppHost.idleFor(300);
    }

    @Test
    public void readerFromLibraryCardShowsDoubleSpreadAndSmartFlow() throws Exception {
        AppHost.onWifi();
        host.startToFirstScreen(com.evsanor.pressreader.android.se.Main.class, 30000);
        // today's Morning Courier with Auto delivery: the download and a subscription (title markers need one)
        final NewOrder order = Robolectric.buildActivity(NewOrder.class,
                app.getSharedState().newOrderIntentForCid("1001").setClass(app, NewOrder.class).putExtra("title", "Morning Courier")).setup().get();
        // The OK button is polled until enabled before anything on the order screen is changed.
        assertTrue(ReaderJobsTest.idleUntil(() -> order.findViewById(R.id.order_ok).isEnabled(), 30000));
        ((CompoundButton) order.findViewById(R.id.order_auto_delivery)).setChecked(true);
        order.findViewById(R.id.order_ok).performClick();
        // The library must hold exactly one item, and that item must report isComplete, before it
        // is opened.
        assertTrue(ReaderJobsTest.idleUntil(() -> app.getMyLibrary().getItemCount() == 1 && app.getMyLibrary().getItems().get(0).isComplete(), 30000));

        Activity library = Robolectric.buildActivity(com.evsanor.pressreader.android.se.MyLibrary.class, app.getSharedState().myLibraryIntent()).setup().get();
        AppHost.idleFor(1500);
        library.findViewById(R.id.viewItem).performClick();
        // The library starts the reader for a result; that intent is taken from the shadow, and
        // the controller is kept for the recreate at the end.
        ActivityController<NewspaperView> screen = Robolectric.buildActivity(NewspaperView.class, shadowOf(library).getNextStartedActivityForResult().intent).setup();
        final NewspaperView reader = screen.get();
        // Pages count as shown once the display box has layers.
        assertTrue(ReaderJobsTest.idleUntil(() -> shown(reader).getDisplayBox().getLayers().size() > 0, 20000));
        assertTrue(shown(reader) instanceof SinglePageNewspaperView);
        assertTrue(AppHost.texts(reader.getWindow().getDecorView()).contains("Page 1 of 4"));

        // "2": the double spread, page 1 alone, then pages 2 and 3 from the footer link
        shadowOf(reader).clickMenuItem(R.id.menu_mode);
        AppHost.idleFor(500);
        BaseRenderView view = shown(reader);
        assertTrue(view instanceof DoublePageNewspaperView);
        ReaderJobsTest.tap(view, 300, 780);
        // After the footer tap the spread holds two layers, the second for page 3.
        assertEquals(2, view.getDisplayBox().getLayers().size());
        assertEquals(3, view.getDisplayBox().getLayers().get(1).page.pageNumber);

        // a tap on the headline of page 3 (the right page) opens it in SmartFlow
        Article article = app.getMyLibrary().currentItem.articleList.getPage(3).articles.get(0);
        Rect headline = article.title.rects.get(0).toRect();
        // The tap aims at the centre of the first rectangle of the headline's title, shifted onto
        // the right page.
        ReaderJobsTest.tap(view, 600 + headline.exactCenterX(), headline.exactCenterY());
        ArticleHtmlWebViewRoot smartFlow = (ArticleHtmlWebViewRoot) reader.findViewById(R.id.articleViewHTMLRoot);
        assertEquals(View.VISIBLE, smartFlow.getVisibility());
        // the text view's web front end reports itself loaded and showing text, as its script does
        WebView web = MediaJobsTest.find(smartFlow, WebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("jwindow");
        // The bridge's type is not known to the test, so call is looked up by reflection;
        // setAccessible allows the call even if the bridge's class is not public.
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        // The page's messages are sent in the order ready, then textviewupdate, each followed by a
        // second of looper time.
        call.invoke(bridge, "call?cmd=ready");
        AppHost.idleFor(1000);
        call.invoke(bridge, "call?cmd=textviewupdate");
        AppHost.idleFor(1000);
        assertSame(article, smartFlow.getArticleController().currentArticle);

        action(reader, "Font size");
        // These actions change no native view; their only trace is the last script run in the web
        // view.
        assertEquals("TextViewAPI.ShowFontsMenu()", shadowOf(web).getLastEvaluatedJavascript());
        action(reader, "Translate");
        assertEquals("TextViewAPI.ShowIssueMenu()", shadowOf(web).getLastEvaluatedJavascript());
        // Earlier starts are cleared so the next started activity is the share chooser.
        shadowOf(reader).clearNextStartedActivities();
        call.invoke(bridge, "call?cmd=share&artid=" + article.getKey() + "&page=3");
        AppHost.idleFor(300);
        Intent share = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps a text intent whose text starts with the headline.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(article.title.text));
        call.invoke(bridge, "call?cmd=bookmarked&artid=" + article.getKey() + "&action=added&bookmarkId=77");
        // After a bookmark is added, the article's summaryText holds the bookmark id from the
        // command.
        assertEquals("77", article.summaryText);

        // Back closes SmartFlow (its fade starts 300 ms later); the device turns at once, which makes the reader anew
        reader.onBackPressed();
        // No assertion follows: the test requires only that the rebuild, with the fade still
        // pending, and a second of idling throw nothing.
        screen.recreate();
        AppHost.idleFor(1000);
    }
}
