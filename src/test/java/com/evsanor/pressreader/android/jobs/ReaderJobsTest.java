package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.ListPopupWindow;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.NewOrder;
import com.evsanor.pressreader.android.se.NewspaperView;
import com.evsanor.pressreader.android.view.MenuListItem;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 9 and 10: the page reader and the article text view, on an issue the app downloads itself. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    static boolean idleUntil(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** Starts the app, orders today's issue of the free title 1001 and waits for its download; then opens the reader. */
    private NewspaperView openReader() throws Exception {
        AppHost.onWifi();
        Activity first = host.startToFirstScreen(com.evsanor.pressreader.android.se.Main.class, 30000);
        final String issueId = "1001" + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "") + "00000000";
        OrderHelper order = PressReaderApplication.instance.createReader(first);
        order.setIssue(issueId, ServiceRegistry.getDefault());
        order.loadIssue();
        assertTrue("downloaded", idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().getItem(issueId);
                return item != null && item.isComplete() && item.isDownloaded();
            }
        }, 30000));
        PressReaderApplication.instance.getMyLibrary().getItem(issueId).selectAsCurrent();
        final NewspaperView reader = Robolectric.buildActivity(NewspaperView.class,
                PressReaderApplication.instance.getSharedState().newspaperViewIntent()).setup().get();
        assertTrue("issue shown", idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return render(reader).getDisplayBox().getLayers().size() > 0;
            }
        }, 20000));
        return reader;
    }

    static BaseRenderView render(Activity reader) {
        return (BaseRenderView) reader.findViewById(R.id.newspaper_view_single);
    }

    /** A tap on the shown page(s) at a point in page units (pages are 600 x 800, side by side, fitted between the bars). */
    static void tap(BaseRenderView view, float px, float py) {
        // the frame a device draws before the user taps (it places the shown pages)
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        int top = view.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + 2;
        int bottom = view.getResources().getDimensionPixelSize(R.dimen.slider_sections_height) + 2;
        int width = 600 * view.getDisplayBox().getLayers().size();
        float scale = Math.min(view.getWidth() / (float) width, (view.getHeight() - top - bottom) / 800f);
        float x = (view.getWidth() - width * scale) / 2 + px * scale, y = top + (view.getHeight() - top - bottom - 800 * scale) / 2 + py * scale;
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Jobs 9 and 10 in one reader session (statics of the app outlive a test, so each test class downloads once):
     * the issue's first page shows; its footer link, the action menu's contents and a double tap (zoom) work; a tap
     * on a headline opens nothing without a subscription, and with one it opens the article in the article screen
     * (SmartFlow is off on phones in this edition), which shows its text. (Job 11, the reader's search box, shows on
     * large screens only: SearchJobTest.)
     */
    @Test
    public void pageReaderAndArticle() throws Exception {
        NewspaperView reader = openReader();
        BaseRenderView view = render(reader);
        MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().currentItem;
        assertTrue(String.valueOf(reader.getSupportActionBar().getSubtitle()).endsWith("Page 1 of 4"));
        tap(view, 300, 780);
        assertEquals(2, item.getCurrentPage());
        assertEquals(2, view.getDisplayBox().getLayers().get(0).page.pageNumber);
        assertTrue(String.valueOf(reader.getSupportActionBar().getSubtitle()).endsWith("Page 2 of 4"));
        shadowOf(reader).clickMenuItem(R.id.menu_actions);
        ListView list = ((ListPopupWindow) field(reader, "popupMenu")).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Front page".equals(((MenuListItem) list.getAdapter().getItem(i)).getTitle())) list.getAdapter().getView(i, null, list).performClick();
        }
        assertEquals(1, item.getCurrentPage());
        assertTrue(String.valueOf(reader.getSupportActionBar().getSubtitle()).endsWith("Page 1 of 4"));
        // a headline's title marker needs a subscription: without one a tap on it opens nothing
        Article article = item.articleList.getPage(1).articles.get(0);
        Rect headline = article.title.rects.get(0).toRect();
        shadowOf(reader).clearNextStartedActivities();
        tap(view, headline.exactCenterX(), headline.exactCenterY());
        assertNull(shadowOf(reader).getNextStartedActivityForResult());
        // Auto delivery on the order screen makes one; then the tap opens the article (SmartFlow is off on phones)
        final NewOrder order = Robolectric.buildActivity(NewOrder.class, PressReaderApplication.instance.getSharedState()
                .newOrderIntentForCid("1001").setClass(reader, NewOrder.class).putExtra("title", "Morning Courier")).setup().get();
        assertTrue(idleUntil(() -> order.findViewById(R.id.order_ok).isEnabled(), 20000));
        ((CompoundButton) order.findViewById(R.id.order_auto_delivery)).setChecked(true);
        order.findViewById(R.id.order_ok).performClick();
        assertTrue(idleUntil(() -> PressReaderApplication.instance.getSettings().hasSubscriptions(), 20000));
        shadowOf(reader).clearNextStartedActivities();
        tap(view, headline.exactCenterX(), headline.exactCenterY());
        Intent open = shadowOf(reader).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(com.evsanor.pressreader.android.se.ArticleView.class, open).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> texts = AppHost.texts(screen.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(article.title.text));
        // and its text (the server's first paragraph names the headline again)
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> !t.equals(article.title.text) && t.contains(article.title.text + ".")));
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < 2; k++) {
            view.onTouchEvent(MotionEvent.obtain(t + k * 100, t + k * 100, MotionEvent.ACTION_DOWN, 200, 300, 0));
            view.onTouchEvent(MotionEvent.obtain(t + k * 100, t + k * 100 + 30, MotionEvent.ACTION_UP, 200, 300, 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(view.getRenderViewState().zoom > 1);
        // restored after the app's process was gone, the article screen finds no issue and closes
        PressReaderApplication.instance.getMyLibrary().currentItem = null;
        assertTrue(Robolectric.buildActivity(com.evsanor.pressreader.android.se.ArticleView.class, open).setup().get().isFinishing());
    }

    static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw e;
            }
        }
    }
}
