/*
 * Account tests run each scenario against a StubServer of their own. Before each test, the setup
 * points HttpRequestHelper at that server and clears services and static caches left by earlier
 * tests. It then runs DeviceAuthorization until it finishes with RESULT_OK, so a default service
 * always exists. Each test opens a screen from the app's own intents, types into fields by id and
 * clicks buttons. It then drives the main looper until a dialog text, a finishing activity or a
 * registry change shows the outcome. The server field links setup, the tests and teardown; waitFor
 * and waitDialogText both give up after 20 seconds.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;
import android.widget.TextView;

import com.evsanor.pressreader.android.DeviceAuthorization;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.bundles.BundleCatalog;
import com.evsanor.pressreader.android.core.DeviceRegistrar;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.se.Main;
import com.evsanor.pressreader.android.se.RegistrationActivity;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Jobs 13-16: sign in, password recovery and device authorization; social sign-in; registration; accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Started in authorizeDevice and stopped in stop; tests add accounts to it before opening any
     * screen.
     */
    private StubServer server;

    /** Device authorization (job 13) registers this device with the server, as every account job needs. */
    @Before
    public void authorizeDevice() throws Exception {
        server = StubServer.start();
        // The server is selected before any screen is built, so every request this test makes
        // reaches this run's server.
        HttpRequestHelper.selectServer(server.xmlUrl());
        // A copy is walked because each delete may remove the service from the collection getAll
        // returns.
        for (Service s : new ArrayList<>(ServiceRegistry.getAll())) s.delete(false); // left by an earlier test's server
        // a new process has no cached bundle catalog, and its schedulers run on this run's app (an earlier one shut its pool)
        Field bundleCatalogs = BundleCatalog.class.getDeclaredField("dateRanges");
        bundleCatalogs.setAccessible(true);
        // The first null stands for the missing instance, as the field is static; the second is
        // the value written, which drops any cached catalog.
        bundleCatalogs.set(null, null);
        rx.schedulers.Schedulers.reset();
        // setup() takes the activity through create, start and resume; the authorization then
        // proceeds only as waitFor runs the main looper.
        Activity device = Robolectric.buildActivity(DeviceAuthorization.class).setup().get();
        waitFor(device::isFinishing);
        // A default service must exist afterwards, because every account test signs into it.
        assertEquals(Activity.RESULT_OK, shadowOf(device).getResultCode());
        assertTrue(ServiceRegistry.getDefault() != null);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void signInAfterPasswordRecovery() throws Exception {
        // Adds the only account the server accepts in this test; the recovery and sign-in steps
        // below depend on it.
        server.account("reader@example.org", "secret");
        Activity a = start(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
        a.findViewById(R.id.authorization_btn_authorize).performClick();
        // The empty name is refused without a server round trip: the error is read straight after
        // the click, with no looper idling in between.
        assertEquals(a.getString(R.string.error_empty_username), String.valueOf(((TextView) a.findViewById(R.id.authorization_user_name)).getError()));
        a.findViewById(R.id.authorization_btn_recovery).performClick();
        type(a, R.id.recovery_user_name, "nobody@example.org");
        a.findViewById(R.id.recovery_btn_recovery).performClick();
        // The message argument prints the showing dialog's texts if the wait times out, which
        // shows what the server answered instead.
        assertTrue(dialogTexts().toString(), waitDialogText("No account"));
        type(a, R.id.recovery_user_name, "reader@example.org");
        a.findViewById(R.id.recovery_btn_recovery).performClick();
        assertTrue(waitDialogText(a.getString(R.string.password_recovery_success)));
        // A successful recovery carries the address back into the sign-in form, so only the
        // password is typed next.
        assertEquals("reader@example.org", text(a, R.id.authorization_user_name));

        type(a, R.id.authorization_password, "wrong");
        a.findViewById(R.id.authorization_btn_authorize).performClick();
        assertTrue(waitDialogText(a.getString(R.string.error_user_authorization)));
        // A refused password leaves the screen open for another try rather than finishing it.
        assertFalse(a.isFinishing());
        type(a, R.id.authorization_password, "secret");
        a.findViewById(R.id.authorization_btn_authorize).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The account that signed in becomes the registry's default service account.
        assertEquals("reader@example.org", ServiceRegistry.getDefault().accountName);
    }

    @Test
    public void socialSignInWithFacebookAndGoogle() throws Exception {
        Activity a = start(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
        // With a null result the next login ends with nothing, and the screen must stay open.
        LoginManager.getInstance().setResultForTest(null);
        a.getWindow().getDecorView().findViewWithTag("facebook").performClick();
        idle(500);
        assertFalse(a.isFinishing()); // cancelled in the stand-in
        // A login result with an access token leads to an account whose name joins the provider
        // name and the token, as the check below shows.
        LoginManager.getInstance().setResultForTest(new LoginResult(new AccessToken("fb-token-7")));
        a.getWindow().getDecorView().findViewWithTag("facebook").performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Facebook:fb-token-7", ServiceRegistry.getDefault().accountName);

        shadowOf(PressReaderApplication.instance).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        Auth.GoogleSignInApi.setAccountForTest(new GoogleSignInAccount("g-1", "gina@example.org", "Gina", "Ro", "Gina Ro", null));
        // A second authorization screen is needed because the first one finished with the Facebook
        // sign-in.
        Activity g = start(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
        g.getWindow().getDecorView().findViewWithTag("google").performClick();
        waitFor(g::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(g).getResultCode());
        assertEquals("gina@example.org", ServiceRegistry.getDefault().accountName);
    }

    /**
     * Job 15: a user not signed in opens the sign-up wizard from the drawer's row; an empty required field, passwords that
     * differ and an unknown promotion code are refused; the free bundle is taken and the wizard makes the account with it.
     */
    @Test
    public void registrationWizardFromTheDrawerTakesTheFreeBundle() throws Exception {
        AppHost host = new AppHost();
        // The host shares the server started in setup, so the app and the device authorized there
        // talk to the same server.
        host.server = server;
        Activity store = host.startToFirstScreen(Main.class, 60000);
        SettingsJobsTest.tap((ListView) store.findViewById(R.id.drawer_list), "Sign up");
        // The drawer row only fires an intent; the registration screen is built from that intent
        // here.
        Activity a = PaymentJobsTest.start(PaymentJobsTest.waitStarted());
        assertEquals(RegistrationActivity.class, a.getClass());
        idle(300);
        type(a, R.id.user_email, "new@example.org");
        type(a, R.id.user_pwd, "pw1");
        // The mismatched passwords are typed now but reported only after the empty first name: the
        // first Next reports the required field, the second the mismatch.
        type(a, R.id.user_confrim_pwd, "pw2");
        type(a, R.id.user_last_name, "Lee");
        a.findViewById(R.id.registration_next_button).performClick();
        assertEquals(a.getString(R.string.error_empty_required), String.valueOf(((TextView) a.findViewById(R.id.user_first_name)).getError()));
        type(a, R.id.user_first_name, "Ann");
        a.findViewById(R.id.registration_next_button).performClick();
        assertEquals(a.getString(R.string.error_passwords_not_match), String.valueOf(((TextView) a.findViewById(R.id.user_confrim_pwd)).getError()));
        type(a, R.id.user_confrim_pwd, "pw1");
        type(a, R.id.user_promo, "SPRING");
        a.findViewById(R.id.registration_validate_promo_button).performClick();
        assertTrue(waitDialogText(a.getString(R.string.error_wrong_promo_code)));
        // Clearing the refused code lets Next move on without one.
        type(a, R.id.user_promo, "");
        a.findViewById(R.id.registration_next_button).performClick();
        idle(500);
        // the bundles page lists the server's bundles; the account is made once a bundle is picked (then card and summary pages)
        ViewFlipper switcher = (ViewFlipper) a.findViewById(R.id.registration_switcher);
        View bundles = switcher.getCurrentView();
        assertTrue(bundles.findViewById(R.id.reg_bundle_list) != null);
        // The process button stays hidden on the bundles page; it is used only on the summary
        // page.
        assertEquals(View.GONE, a.findViewById(R.id.registration_process_button).getVisibility());
        // Bundle names arrive from the server later, so the rows are read only once both names
        // show.
        waitFor(() -> AppHost.texts(bundles).containsAll(Arrays.asList("Free reading sampler", "Nordic and British news")));
        ListView list = (ListView) bundles.findViewById(R.id.bundle_list);
        // Only rows laid out on screen are children; the free bundle's row is found by its text
        // and clicked with its index as both position and id.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains("Free reading sampler")) list.performItemClick(list.getChildAt(i), i, i);
        }
        PaymentJobsTest.click(bundles, a.getString(R.string.btn_confirm));
        // Confirm is done only when the flipper has moved away from the bundles page.
        waitFor(() -> switcher.getCurrentView() != bundles);
        // the card page (a free bundle still asks for a card; nothing is charged), then the summary page
        waitFor(() -> ((Spinner) a.findViewById(R.id.payment_credit_card_type)).getSelectedItem() != null); // the server's card types
        // Parallel arrays: the field ids[i] receives card[i].
        int[] ids = {R.id.payment_credit_card_holder, R.id.payment_credit_card_number, R.id.payment_credit_cvv};
        String[] card = {"Ann Lee", "4111111111111111", "123"};
        for (int i = 0; i < ids.length; i++) type(a, ids[i], card[i]);
        ((Spinner) a.findViewById(R.id.payment_credit_card_expire_year)).setSelection(1);
        // Next from the card page reaches the summary page, where the process button makes the
        // account.
        a.findViewById(R.id.registration_next_button).performClick();
        a.findViewById(R.id.registration_process_button).performClick(); // on the summary page
        assertTrue(waitDialogText(a.getString(R.string.account_created)));
        // The toast is checked after the dialog, as both come from the same finished registration.
        assertEquals(a.getString(R.string.bundles_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals("new@example.org", ServiceRegistry.getDefault().accountName);
        // The server's bundle list for the new account must hold exactly one id, the free
        // bundle's.
        assertEquals(Arrays.asList("301"), new ArrayList<>(WebServiceApi.getUserBundles(ServiceRegistry.getDefault()).keySet()));
    }

    @Test
    public void createAccountRefusesTakenNameThenSignsIn() throws Exception {
        server.account("taken@example.org", "pw");
        // The screen from this intent accepts the process button straight after the profile
        // fields, with no bundle or card pages in between.
        Activity a = start(PressReaderApplication.instance.getSharedState().issuesCreateAccountIntent(null));
        type(a, R.id.user_email, "taken@example.org");
        type(a, R.id.user_pwd, "pw");
        type(a, R.id.user_first_name, "Bo");
        type(a, R.id.user_last_name, "Ek");
        a.findViewById(R.id.registration_process_button).performClick();
        assertTrue(waitDialogText("already registered"));
        // Only the email changes before the retry; the other fields keep what was typed.
        type(a, R.id.user_email, "fresh@example.org");
        a.findViewById(R.id.registration_process_button).performClick();
        assertTrue(waitDialogText(a.getString(R.string.account_created)));
        assertEquals("fresh@example.org", ServiceRegistry.getDefault().accountName);
    }

    @Test
    public void accountsScreenShowsAccountAndOpensPlanUpdate() throws Exception {
        server.account("acc@example.org", "pw");
        // Registers the account with the download manager under the default service's name, so the
        // accounts screen has a row to show.
        PressReaderApplication.instance.getDownloadManager().registerUniversal(null, ServiceRegistry.getDefault().name, "acc@example.org", "pw", "Robo");
        Activity a = PaymentJobsTest.openMyAccount();
        assertEquals(com.evsanor.pressreader.android.se.Accounts.class, a.getClass());
        ListView list = (ListView) a.findViewById(R.id.accounts_list);
        idle(300);
        assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).contains("acc@example.org"));
        // A click on the first row fills accounts_page with a detail list.
        list.getChildAt(0).performClick();
        ViewGroup container = (ViewGroup) a.findViewById(R.id.accounts_page);
        // At least three rows are needed: the two checked below and one more after them.
        waitFor(() -> container.getChildCount() > 0 && ((ListView) container.getChildAt(0)).getChildCount() >= 3);
        ListView page = (ListView) container.getChildAt(0);
        assertEquals(Arrays.asList(a.getString(R.string.my_account), "acc@example.org"), AppHost.texts(page.getChildAt(0)));
        assertEquals(Arrays.asList(a.getString(R.string.subscription_plan), "Basic"), AppHost.texts(page.getChildAt(1)));
        // The update row is found by its text rather than by a fixed position; every matching row
        // is clicked.
        for (int i = 0; i < page.getChildCount(); i++) {
            if (AppHost.texts(page.getChildAt(i)).contains(a.getString(R.string.update_account))) page.getChildAt(i).performClick();
        }
        Intent update = PaymentJobsTest.waitStarted();
        assertEquals(RegistrationActivity.class.getName(), update.getComponent().getClassName());
        // The update screen is the registration activity with update_mode set, not a separate
        // screen.
        assertTrue(update.getBooleanExtra("update_mode", false));
        // the update screen fills in the account's profile and leaves "Processing..." (this edition sells bundles, so it shows no plan list)
        Activity updating = start(update);
        waitFor(() -> !dialogTexts().contains(a.getString(R.string.dlg_processing)) && AppHost.texts(updating.getWindow().getDecorView()).contains("acc@example.org"));
    }

    // ---- helpers

    /** Starts the screen of one of the app's own intents (se.IntentFactory), as the system would. */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The activity class is read from the intent's component, so the intent must name one; a
        // class that is not an Activity fails in asSubclass.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * An id missing from the layout fails with NullPointerException here, which points at the
     * wrong id.
     */
    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives an empty list when no dialog was shown or the latest one is closed, so callers never
     * get null.
     */
    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? new ArrayList<String>() : AppHost.texts(d.getWindow().getDecorView());
    }

    /**
     * Each round runs the looper for at least 50 ms, then matches substrings of every dialog text;
     * after 20 seconds it returns false, leaving the failure to the caller.
     */
    private static boolean waitDialogText(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle(50);
            for (String t : dialogTexts()) if (t.contains(part)) return true;
        }
        return false;
    }

    /**
     * Unlike waitDialogText it fails the test itself on timeout and lists the dialog's texts in
     * the message; the final check also lets a condition met right at the deadline pass.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
        assertTrue("timed out; dialog: " + dialogTexts(), condition.getAsBoolean());
    }

    /**
     * The do-while runs the looper at least once even for idle(0); each pass runs the tasks due on
     * the main looper, then sleeps 20 ms so background threads can post their results.
     */
    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
