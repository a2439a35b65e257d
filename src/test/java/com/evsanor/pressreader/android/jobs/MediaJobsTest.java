/*
 * Robolectric tests that start the app against an AppHost server and drive four features: streamed
 * article audio, reading a downloaded issue aloud with text to speech, the tablet RSS column, the
 * news feed web page, and push messages that post notifications. Each test builds its screens,
 * then waits on the main looper through idleUntil until the expected state appears or a timeout
 * fails the assertion. The host is the only shared state and is stopped after every test. The find
 * helper locates a view of a given type inside a screen's view tree.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.IntentFactory;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.push.GcmBroadcastReceiver;
import com.evsanor.pressreader.android.push.GcmIntentService;
import com.evsanor.pressreader.android.radio.RemoteControlReceiver;
import com.evsanor.pressreader.android.se.Main;
import com.evsanor.pressreader.android.se.Radio;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 12 listen, 24 RSS latest news, 29 news feed, 22 push messages. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Checks done until it returns true or ms of wall-clock time pass, and returns false on
     * timeout instead of throwing. Callers either assert on the result or pass a condition that is
     * always false, such as () -> false with 300, to pause about 300 ms while the looper keeps
     * running.
     */
    static boolean idleUntil(Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            // The timeout is checked only after a failed check, so done runs at least once, and a
            // condition already true returns true without idling.
            if (System.currentTimeMillis() > end) return false;
            // the main looper's clock moves on with the time that passes, as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives worker threads time to post their results to the main looper.
            Thread.sleep(20);
        }
        return true;
    }

    /** Listen to today's issue of the free title 1001 streamed from the server; next button, notification and its keys. */
    @Test
    public void listen() throws Exception {
        host.startToFirstScreen(Main.class, 30000);
        // The host's media player: the server's article audio plays for 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ReflectionHelpers.<String>getField(ds, "dataSource").startsWith(host.server.baseUrl() + "audio/")
                ? new ShadowMediaPlayer.MediaInfo(4000, 0) : null);
        // Today's UTC date in ISO form with the hyphens removed, giving eight digits as yyyyMMdd.
        String today = LocalDate.now(ZoneOffset.UTC).toString().replace("-", "");
        Intent intent = PressReaderApplication.instance.getSharedState().radioIntent("Morning Courier", "1001", today, null, false);
        ActivityController<Radio> c = Robolectric.buildActivity(Radio.class, intent).setup();
        final Radio radio = c.get();
        final TextView title = radio.findViewById(R.id.article_title);
        // The seek bar's maximum reaches 4000 only after the player is prepared with the 4000 ms
        // duration from the media info provider above.
        assertTrue("prepared", idleUntil(() -> ((SeekBar) radio.findViewById(R.id.radio_progress)).getMax() == 4000, 20000));
        String first = title.getText().toString();
        assertFalse(first.isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The playback notification must exist under id 10001 once preparation is done.
        assertNotNull("notification", shadowOf(nm).getNotification(10001));

        radio.findViewById(R.id.playback_control_next).performClick();
        // A 300 ms pause with the looper running, so the next article can load before the title is
        // read.
        idleUntil(() -> false, 300);
        String second = title.getText().toString();
        assertNotEquals(first, second);
        // The notification's "previous" button: the receiver hands the key to the screen.
        new RemoteControlReceiver().onReceive(app, new Intent(RemoteControlReceiver.ACTION_PREVIOUS));
        // The receiver does not act on the key itself; it starts the Radio screen with an intent.
        Intent key = shadowOf(app).getNextStartedActivity();
        assertEquals(Radio.class.getName(), key.getComponent().getClassName());
        // The intent is delivered to the running screen through newIntent, as the system would
        // hand it to an existing activity.
        c.newIntent(key);
        idleUntil(() -> false, 300);
        // Previous must bring back the first article's title.
        assertEquals(first, title.getText().toString());
    }

    /** With text to speech on, a downloaded issue is read aloud from its own text, the article's title first. */
    @Test
    public void readAloud() throws Exception {
        AppHost.onWifi();
        Activity first = host.startToFirstScreen(Main.class, 30000);
        String today = LocalDate.now(ZoneOffset.UTC).toString().replace("-", "");
        // Title id, date, then eight zeros: "1001", eight date digits and "00000000" make a
        // 20-character issue id.
        final String issueId = "1001" + today + "00000000";
        OrderHelper order = PressReaderApplication.instance.createReader(first);
        order.setIssue(issueId, ServiceRegistry.getDefault());
        order.loadIssue();
        // getItem returns null until the order registers the issue, hence the null check before
        // the completeness and download checks, with a limit of 30 s.
        assertTrue("downloaded", idleUntil(() -> {
            MyLibraryItem item = PressReaderApplication.instance.getMyLibrary().getItem(issueId);
            return item != null && item.isComplete() && item.isDownloaded();
        }, 30000));
        // The shadow engine reports the issue's language as available only once it has been added
        // here.
        ShadowTextToSpeech.addLanguageAvailability(new Locale(PressReaderApplication.instance.getMyLibrary().getItem(issueId).getLanguage()));
        // This is set before the Radio screen is built below.
        PressReaderApplication.instance.getSettings().setUseLocalTts(true);
        Radio radio = Robolectric.buildActivity(Radio.class,
                PressReaderApplication.instance.getSharedState().radioIntent("Morning Courier", "1001", today, null, false)).setup().get();
        // Waits up to 20 s for the screen to create its engine.
        assertTrue("engine", idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null, 20000));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The device's engine: ready, then done with each utterance (the pause before the article).
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Up to three utterances are completed, stopping as soon as any text has been spoken.
        for (int i = 0; i < 3 && tts.getLastSpokenText() == null; i++) {
            tts.getUtteranceProgressListener().onDone("done");
        }
        assertEquals(((TextView) radio.findViewById(R.id.article_title)).getText().toString(), tts.getLastSpokenText());
        // The seek bar must be hidden while the issue is read aloud.
        assertEquals(View.GONE, radio.findViewById(R.id.radio_progress).getVisibility());
    }

    /** On a tablet the store shows the server's RSS latest news beside the catalog. */
    @Test
    // Its own sandbox: a fresh process on a tablet (DisplayUtils reads the screen size once a process).
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "com.evsanor.pressreader.android.se.view.rss")
    public void rssLatestNews() throws Exception {
        // The device's clock shows the time of day (the host's starts near 1970, so a missing feed file looked fresh).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Activity store = host.startToFirstScreen(Main.class, 30000);
        // Reads the server's feed directly as UTF-8 to learn which title the column should show.
        String rss = new String(new URL(host.server.baseUrl() + "rss").openStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-greedy capture of the first item's title; it matches only when <item> and <title>
        // are adjacent with no whitespace between them.
        Matcher first = Pattern.compile("<item><title>(.*?)</title>").matcher(rss);
        assertTrue(first.find());
        final RecyclerView list = store.findViewById(R.id.rss_items_view);
        assertNotNull("rss column", list);
        // Waits up to 20 s for an adapter that has at least one row.
        assertTrue("rss rows", idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000));
        RecyclerView.Adapter rows = list.getAdapter();
        // Row 0 is created with view type 0 and bound directly, so its texts can be read without
        // depending on the list's own layout pass.
        RecyclerView.ViewHolder row = rows.createViewHolder(list, 0);
        rows.bindViewHolder(row, 0);
        assertTrue(AppHost.texts(row.itemView).contains(first.group(1)));
    }

    /** The news feed screen hands the server's top news to its page once the page has started. */
    @Test
    public void newsFeed() throws Exception {
        host.startToFirstScreen(Main.class, 30000);
        Newsfeed feed = Robolectric.buildActivity(Newsfeed.class, IntentFactory.newsfeedIntent(ArticleHtmlController.ViewMode.TopNews)).setup().get();
        // The first WebView found depth-first under the decor view.
        ShadowWebView web = shadowOf(find(feed.getWindow().getDecorView(), WebView.class));
        // The page's bridge object is registered under "jwindow". setAccessible lets invoke
        // succeed even if the bridge's class is not public.
        Object page = web.getJavascriptInterface("jwindow");
        Method call = page.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        // Sends init, then ready, in the order a starting page sends them.
        call.invoke(page, "cmd=init");
        call.invoke(page, "cmd=ready");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        String script = "";
        // Runs the main looper one task at a time, sleeping 10 ms whenever it is idle, until the
        // last script starts a putHomeFeedData call with a non-empty Items array or 20 s pass.
        while (!script.startsWith("TextViewAPI.putHomeFeedData({\"Items\":[{") && System.currentTimeMillis() < end) {
            if (main.isIdle()) Thread.sleep(10);
            else main.runOneTask();
            // String.valueOf turns a null script into "null", so startsWith never throws.
            script = String.valueOf(web.getLastEvaluatedJavascript());
        }
        // The script is the failure message, so a timeout shows the last script that was
        // evaluated.
        assertTrue(script, script.contains("\"Publication\":\"Morning Courier\""));
    }

    /**
     * Pre-order depth-first search: returns the view itself if it matches, otherwise the first
     * match among its children in index order, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A push with a command of the app's scheme shows a notification that opens it; another scheme shows nothing. */
    @Test
    public void pushMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The http command must post no notification and the app-scheme command must post one. The
        // http command comes first so that its check cannot be satisfied by the second command's
        // notification.
        String[] commands = { "http://127.0.0.1/x", "pressreader://open/sign-in" };
        for (String command : commands) {
            // Delivers a C2DM RECEIVE broadcast with the command, title and text extras.
            new GcmBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("command", command)
                    .putExtra("content_title", "Today").putExtra("content_text", command));
            // Drains every service the receiver started. Each one must be in the foreground right
            // after create and is then started with flags 0 and start id 1.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                ServiceController<GcmIntentService> service = Robolectric.buildService(GcmIntentService.class, started).create();
                assertNotNull("in the foreground", shadowOf(service.get()).getLastForegroundNotification());
                service.startCommand(0, 1);
            }
            // The expected value is true only for the second array element, compared by reference.
            // For the http command the 3 s wait must time out and return false.
            assertEquals(command, command == commands[1], idleUntil(() -> shadowOf(nm).getNotification(11031982) != null, 3000));
        }
        Notification shown = shadowOf(nm).getNotification(11031982);
        // The command appears both as the notification's text and as the data of the intent the
        // notification opens.
        assertEquals("pressreader://open/sign-in", shadowOf(shown).getContentText().toString());
        assertEquals("pressreader://open/sign-in", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
    }
}
