/*
 * Drives the settings screen, the drawer, the profile menu, the web viewer and the trial and rate
 * prompts under Robolectric, against a StubServer that HttpRequestHelper is pointed at. Each test
 * builds its activity from an intent the app itself produces, then acts as a user would through
 * tap, which finds a row by its text in a ListView located by findList. Background work is waited
 * for by polling: idle runs the main looper's queued tasks, and waitStarted and waitFor repeat
 * that with short sleeps until a result appears or a deadline passes. stop resets the static
 * debugMode flag and stops the server after every test.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.Dialog;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.evsanor.pressreader.android.IntentFactory;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.DeviceAuthorization;
import com.evsanor.pressreader.android.view.ProfileMenuItem;
import com.evsanor.pressreader.android.core.resource.OnlineResource;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.settings.GeneralSettingsFragment;
import com.evsanor.pressreader.android.view.AppRatingPrompt;
import com.evsanor.pressreader.android.view.WebViewDialog;

import server.StubServer;

/** Jobs 20 (settings), 21 (drawer, profile menu, sign out), 28 (web viewer, trial and rate prompts). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Set only by tests that start a server and stopped after each test; it stays null in tests
     * that start none, which stop checks for.
     */
    private StubServer server;

    @After
    public void stop() {
        // debugMode is static and versionTapsShowDebugModeWhichSelectsItsServer turns it on, so it
        // is reset here to keep it from carrying into later tests in the same JVM.
        GeneralSettingsFragment.debugMode = false;
        if (server != null) server.stop();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs only the tasks already queued on the main looper; work posted later from other threads
     * needs another call, which is why the polling loops below call it every round.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to ms milliseconds, idling the looper before each check so queued work can
     * start the activity, and returns the first started intent, or null on timeout; for example,
     * 3000 ms at 20 ms sleeps gives at most about 150 checks.
     */
    private static Intent waitStarted(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * Builds the activity class named by the intent's component and runs it from create through
     * resume with that intent; an intent with no component makes getComponent() return null and
     * this throw.
     */
    private static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /**
     * Depth-first search of the view tree that returns the first ListView met, or null when there
     * is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Asks the adapter for a fresh view at every position, so rows that are not on screen are
     * counted too.
     */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) out.addAll(AppHost.texts(adapter.getView(i, null, list)));
        return out;
    }

    /** Taps the row of the list that shows the given text, as the user does. */
    static void tap(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            boolean found = false;
            // A row matches when any of its texts begins with the given text, so a prefix such as
            // "Publishers who want" is enough to pick a longer row.
            for (String t : AppHost.texts(adapter.getView(i, null, list))) found |= t.startsWith(text);
            if (found) {
                View row = adapter.getView(i, null, list);
                // a row with its own click listener takes the tap before the list does
                if (row.hasOnClickListeners()) row.performClick();
                else list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row matched; the message lists every row text to show what the list
        // held instead.
        fail("no row " + text + " in " + rows(list));
    }

    /**
     * The server is started and selected before the activity starts, so anything the screen loads
     * comes from it.
     */
    private Activity openSettings() throws Exception {
        server = StubServer.start();
        HttpRequestHelper.selectServer(server.xmlUrl());
        return start(PressReaderApplication.instance.getSharedState().settingsIntent());
    }

    @Test
    public void settingsCategoriesCleanupChoiceAndAutoTranslate() throws Exception {
        Activity settings = openSettings();
        ListView list = findList(settings.getWindow().getDecorView());
        List<String> rows = rows(list);
        for (String s : new String[] {"General", "Reading", "For publishers", "For hotspot sponsors", "Information"})
            assertTrue(s + " in " + rows, rows.contains(s));
        tap(list, "Publishers who want");
        // The started intent carries the mail intent in EXTRA_INTENT, and that mail's first
        // recipient must be the publishing_email string.
        Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.publishing_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(list, "Delete old issues");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks position 2 (id 2), the third choice; the checks below expect it to set auto
        // cleanup to 7 and the row summary to keep_back_issues formatted with 7.
        choice.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(7, PressReaderApplication.instance.getSettings().getAutoCleanup());
        assertTrue(rows(list).contains(settings.getString(R.string.keep_back_issues, 7)));

        tap(list, "Text Auto-translate");
        Dialog translate = ShadowDialog.getLatestDialog();
        CheckBox enabled = (CheckBox) translate.findViewById(R.id.chEnabled);
        assertEquals("Translate articles automatically", enabled.getText().toString());
        // Ticking the box must show translateLayout, and dismissing the dialog must refresh the
        // list so that no row reads "Off" any more.
        enabled.setChecked(true);
        assertEquals(View.VISIBLE, translate.findViewById(R.id.translateLayout).getVisibility());
        translate.dismiss();
        idle();
        assertFalse(rows(list).contains("Off"));
    }

    @Test
    public void feedbackExportsLogIntoEmail() throws Exception {
        // Granted before the screen opens so that exporting the log is not held up by a permission
        // check.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity settings = openSettings();
        tap(findList(settings.getWindow().getDecorView()), "Send feedback");
        // The mail may be started only after queued or background work, so this waits up to 10 s
        // rather than reading the next started activity at once.
        Intent mail = waitStarted(10000);
        assertNotNull("no feedback email", mail);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // File.length() also gives 0 for a missing file, so this check proves both that the
        // attachment exists and that it is not empty.
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void versionTapsShowDebugModeWhichSelectsItsServer() throws Exception {
        Activity settings = openSettings();
        // Three taps on Version must switch debugMode on; the list is searched again for each tap.
        for (int i = 0; i < 3; i++) tap(findList(settings.getWindow().getDecorView()), "Version");
        assertTrue(GeneralSettingsFragment.debugMode);
        // A second activity is built from the same intent so that the list is laid out after the
        // flag changed and can show the DEBUG MODE category.
        settings = Robolectric.buildActivity(settings.getClass(), settings.getIntent()).setup().get();
        idle();
        ListView list = findList(settings.getWindow().getDecorView());
        assertTrue(rows(list).contains("DEBUG MODE"));
        // The debug server is set to the server's URL and the selected server cleared, so the URL
        // checked below can come only from enabling debug mode.
        PressReaderApplication.instance.getSettings().setDebugServerMode(server.xmlUrl());
        HttpRequestHelper.resetServer();
        tap(list, "Enable debug mode");
        assertTrue(PressReaderApplication.instance.getSettings().isDebugMode());
        assertEquals(server.xmlUrl(), HttpRequestHelper.getServerUrl(null));
    }

    @Test
    public void webViewerLoadsPage() throws Exception {
        server = StubServer.start();
        String url = server.baseUrl() + "about.html";
        Activity viewer = start(IntentFactory.webViewerIntent(url));
        WebView web = (WebView) findWeb(viewer.getWindow().getDecorView());
        // Robolectric's WebView fetches nothing; getLastLoadedUrl shows which URL the viewer asked
        // to load.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Same search as findList, but for the first WebView, which is returned as a plain View.
     */
    private static View findWeb(View v) {
        if (v instanceof WebView) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View w = findWeb(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Test
    public void ratePromptOpensStore() {
        Activity reader = Robolectric.setupActivity(Activity.class);
        // Calls the rate listener directly, with a null dialog and 0 as the button, so no prompt
        // has to be shown first.
        new AppRatingPrompt.RateClickListener(new AppRatingPrompt(reader)).onClick(null, 0);
        Intent store = shadowOf(reader).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
    }

    /** The trial/offer page talks to its dialog through the jwindow bridge (as RegistrationFragment shows it). */
    @Test
    public void trialDialogRunsPageCommands() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        String first = OnlineResource.dialogs.getRegConfirmationFile().getAbsolutePath();
        WebViewDialog dialog = new WebViewDialog(host, first);
        dialog.show();
        WebView web = (WebView) dialog.findViewById(R.id.webView);
        // The page's bridge is looked up by its JavaScript name and its call method invoked
        // through reflection, as page script would invoke it; setAccessible lets the call go
        // through even when the bridge's class is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("jwindow");
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(bridge, "call?cmd=learnMore");
        idle();
        assertEquals("file://" + OnlineResource.dialogs.getLearnMoreFile().getAbsolutePath(), shadowOf(web).getLastLoadedUrl());
        // Back must return the WebView from the learn-more page to the first page rather than
        // close the dialog.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("file://" + first, shadowOf(web).getLastLoadedUrl());
        // register must start an activity with apply_discount_promocode set to true and close the
        // dialog.
        call.invoke(bridge, "call?cmd=register");
        idle();
        Intent register = shadowOf(host).getNextStartedActivity();
        assertTrue(register.getBooleanExtra("apply_discount_promocode", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void profileMenuSignsOut() throws Exception {
        server = StubServer.start();
        HttpRequestHelper.selectServer(server.xmlUrl());
        // Creates on the server the account that the sign-in form below is filled with.
        server.account("reader@example.org", "secret");
        // The registry's list is copied first because delete may change that list while the loop
        // walks over it.
        for (Service s : new ArrayList<Service>(ServiceRegistry.getAll())) s.delete(false); // left by an earlier test
        Activity device = Robolectric.buildActivity(DeviceAuthorization.class).setup().get();
        // Waits until the device authorization activity finishes, so that the sign-in that follows
        // runs after it.
        waitFor(device::isFinishing);
        Activity auth = start(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
        ((TextView) auth.findViewById(R.id.authorization_user_name)).setText("reader@example.org");
        ((TextView) auth.findViewById(R.id.authorization_password)).setText("secret");
        auth.findViewById(R.id.authorization_btn_authorize).performClick();
        waitFor(auth::isFinishing);
        // A successful sign-in must make the default service report isFirstType; after the
        // sign-out it must not.
        assertTrue(ServiceRegistry.getDefault().isFirstType());

        Activity library = start(PressReaderApplication.instance.getSharedState().myLibraryIntent());
        ProfileMenuItem profile = new ProfileMenuItem(library);
        TextView name = (TextView) profile.findViewById(R.id.title);
        String signedIn = name.getText().toString();
        // The menu title must already show the signed-in state, not the upper-cased sign-in label,
        // before the menu is used.
        assertNotEquals(library.getString(R.string.sing_in).toUpperCase(), signedIn);
        profile.performClick();
        idle();
        // The profile menu opens as a popup window, so its list is searched for in the popup's
        // content view.
        ListView menu = findList(shadowOf(app()).getLatestPopupWindow().getContentView());
        tap(menu, library.getString(R.string.sign_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !name.getText().toString().equals(signedIn)); // refreshed after the sign-out
        assertFalse(ServiceRegistry.getDefault().isFirstType());
    }

    /**
     * Checks the condition every 20 ms, idling the main looper each round, for at most 20 s, then
     * asserts it, so a timeout fails the test instead of returning quietly.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void drawerSettingsRowOpensSettings() throws Exception {
        server = StubServer.start();
        HttpRequestHelper.selectServer(server.xmlUrl());
        Activity screen = start(PressReaderApplication.instance.getSharedState().myLibraryIntent());
        ListView drawer = (ListView) screen.findViewById(R.id.drawer_list);
        List<String> rows = rows(drawer);
        assertTrue(rows.toString(), rows.contains("Publications") && !rows.contains("Bookmarks")); // the edition's menu
        tap(drawer, "Settings");
        // Only the components are compared, so the extras of the started intent play no part in
        // the check.
        Intent next = waitStarted(3000);
        assertEquals(PressReaderApplication.instance.getSharedState().settingsIntent().getComponent(), next.getComponent());
    }
}
