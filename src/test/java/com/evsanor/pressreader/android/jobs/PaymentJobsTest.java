/*
 * Runs payment jobs end to end against a stub server under Robolectric. Every test starts from an
 * account signed in through the real device-authorization and sign-in screens. After that, the
 * test walks the screens by tapping views that it finds by their text. The framework never
 * launches the next screen here: waitStarted takes the next intent off the application's started
 * queue, and start builds the activity from a parcelled copy, so each started intent must be taken
 * before the next one is awaited. The wait helpers idle the main looper in short steps with a
 * 20-second limit, and on failure they report the showing dialog's texts.
 */
package com.evsanor.pressreader.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.Authorization;
import com.evsanor.pressreader.android.DeviceAuthorization;
import com.evsanor.pressreader.android.PaymentOptions;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.localstore.NewspaperItemView;
import com.evsanor.pressreader.android.se.BundleActivity;
import com.evsanor.pressreader.android.se.Main;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowHostInstrumentation;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * A fresh stub server for each test, started in signIn and stopped in stop.
     */
    private StubServer server;

    /** The payment jobs start from a signed-in account on this device. */
    @Before
    public void signIn() throws Exception {
        server = StubServer.start();
        // Points the HTTP helper at the stub's XML endpoint before any screen sends a request.
        HttpRequestHelper.selectServer(server.xmlUrl());
        // Deletes every registered service so no account is left from an earlier test; the loop
        // walks a copy of the registry's collection rather than the collection itself.
        for (Service s : new ArrayList<>(ServiceRegistry.getAll())) s.delete(false);
        Activity device = Robolectric.buildActivity(DeviceAuthorization.class).setup().get();
        // The device screen finishes by itself once its request is answered; no account exists yet
        // at that point.
        waitFor(device::isFinishing);
        // The stub must know the account before the sign-in form is submitted, or the sign-in
        // below would not finish.
        server.account("reader@example.org", "secret");
        Activity a = Robolectric.buildActivity(Authorization.class).setup().get();
        ((TextView) a.findViewById(R.id.authorization_user_name)).setText("reader@example.org");
        ((TextView) a.findViewById(R.id.authorization_password)).setText("secret");
        a.findViewById(R.id.authorization_btn_authorize).performClick();
        // Blocks until the sign-in screen closes itself, at most 20 seconds.
        waitFor(a::isFinishing);
        // Drops the intents started during sign-in, so a test's first waitStarted returns only a
        // screen that the test itself opened.
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @After
    public void stop() throws ReflectiveOperationException {
        // The server is stopped first; the receiver step below does not depend on it.
        server.stop();
        // NetworkUtils registers its receiver once a process, each test's application unregisters it when it ends
        Field receiver = NetworkUtils.class.getDeclaredField("connectivityReceiver");
        receiver.setAccessible(true);
        // Reads the static receiver (null owner) and registers it on this test's application under
        // an action nothing sends, so it is registered there when the application ends.
        RuntimeEnvironment.getApplication().registerReceiver((BroadcastReceiver) receiver.get(null), new IntentFilter("none"));
    }

    /**
     * Job 17: a paid issue offers its payment options; buying it asks for the card, then the confirmed purchase is
     * refused (the server takes no payment): no receipt shows and the issue stays locked.
     */
    @Test
    public void buyingAnIssueIsConfirmedThenRefusedUnpaid() throws Exception {
        // ISO yyyy-MM-dd with its dashes removed gives eight digits, so the id is "2001" plus
        // today's UTC date as yyyyMMdd, the same whatever the machine's time zone.
        String issue = "2001" + LocalDate.now(ZoneOffset.UTC).toString().replace("-", "");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening an unpaid issue through an order helper on a bare host activity must start the
        // payment options screen, which waitStarted picks up.
        OrderHelper order = PressReaderApplication.instance.createReader(host);
        order.setIssue(issue, ServiceRegistry.getDefault());
        order.loadIssue();
        Activity options = start(waitStarted());
        // Gives the options list a second to fill before its texts are read.
        idle(1000);
        List<String> offers = AppHost.texts(options.getWindow().getDecorView());
        assertTrue(offers.toString(), offers.contains("$5.99") && offers.contains("Premium")); // the issue, and the plan to subscribe and save
        RecyclerView products = (RecyclerView) options.findViewById(R.id.products_items_view);
        // The compare entry is at the end of the list; scrolling there lays it out, and click then
        // waits until its text shows.
        products.scrollToPosition(products.getAdapter().getItemCount() - 1);
        click(products, options.getString(R.string.product_compare));
        Activity plans = start(waitStarted());
        // The plans screen is only checked for both plan names; the test goes on working in the
        // options list.
        waitFor(() -> AppHost.texts(plans.getWindow().getDecorView()).containsAll(Arrays.asList("Basic", "Premium")));
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled back to the top before position 1 is taken.
        products.scrollToPosition(0);
        idle(300);
        products.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity confirm = start(waitStarted());
        // Processing stays disabled until billing details are given.
        assertFalse(confirm.findViewById(R.id.billing_info_process_button).isEnabled());
        confirm.findViewById(R.id.payment_billing_info).performClick();
        // Kept so that the billing result can be matched to this request further down.
        Intent billingIntent = waitStarted();
        Activity billing = start(billingIntent);
        String[] card = {"Ann Reader", "4111111111111111", "123", "1 Main St", "Stockholm", "AB", "11122"};
        int[] ids = {R.id.payment_credit_card_holder, R.id.payment_credit_card_number, R.id.payment_credit_cvv, R.id.payment_credit_card_street,
                R.id.payment_credit_card_city, R.id.payment_credit_card_state, R.id.payment_credit_card_zip};
        // Fills field ids[i] with card[i], so the two arrays must keep the same length and order.
        for (int i = 0; i < ids.length; i++) ((TextView) billing.findViewById(ids[i])).setText(card[i]);
        billing.findViewById(R.id.billing_info_save_button).performClick();
        waitFor(billing::isFinishing);
        // The billing screen was built on its own, so its result never reaches confirm by itself;
        // receiveResult hands over the result code and intent for billingIntent.
        shadowOf(confirm).receiveResult(billingIntent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        // The summary joins the card's last four digits, the holder, the street, the state with
        // the default locale's country name, and the zip, separated by newlines.
        assertTrue(AppHost.texts(confirm.getWindow().getDecorView()).contains("Visa ***1111\nAnn Reader\n1 Main St\nAB " + Locale.getDefault().getDisplayCountry() + "\n11122"));
        confirm.findViewById(R.id.billing_info_process_button).performClick();
        // The refusal shows as a dialog, and no receipt screen appears.
        waitFor(() -> !dialogTexts().isEmpty());
        assertEquals(null, confirm.findViewById(R.id.receipt_done_button));
        // Reopening the same issue must start payment options again, which shows that the issue is
        // still locked.
        order = PressReaderApplication.instance.createReader(host);
        order.setIssue(issue, ServiceRegistry.getDefault());
        order.loadIssue();
        assertEquals(PaymentOptions.class.getName(), waitStarted().getComponent().getClassName());
    }

    /** Job 19: a title subscription made on the order screen is listed on the account page and cancelled there. */
    @Test
    public void unsubscribeFromTheAccountPage() throws Exception {
        // A one-element array, so the anonymous callback can set a flag from inside it.
        final boolean[] subscribed = new boolean[1];
        // onError is left empty, so a refused order surfaces only as the timeout in waitFor below.
        Subscription.createOrder("1001", false, false, true, false, ServiceRegistry.getDefault(), new Subscription.OrderCallback() {
            public void onError(String error) {
            }

            public void onSuccess() {
                subscribed[0] = true;
            }
        });
        waitFor(() -> subscribed[0]);
        Activity accounts = openMyAccount();
        View screen = accounts.getWindow().getDecorView();
        click(screen, "reader@example.org");
        click(screen, accounts.getString(R.string.subscriptions_items));
        click(screen, "Morning Courier");
        // android.R.id.button1 is the positive button of the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> !AppHost.texts(screen).contains("Morning Courier"));
        // Checks the server side too: syncing must return no subscriptions.
        assertTrue(Subscription.syncSubscriptions().isEmpty());
    }

    /**
     * Bundles: the account holding the free sampler orders a Business Daily issue from the store; it is not in the
     * account's subscription, and Subscribe opens the bundle screen with the server's bundles that hold the title. The
     * paid one is not taken (no payment here), and the app says so.
     */
    @Test
    public void issueOutsideTheBundleOpensTheBundleScreenWhosePaidBundleIsRefused() throws Exception {
        // Takes bundle 301 through the web API before the app starts, so the store opens with that
        // bundle already held.
        assertTrue(WebServiceApi.purchaseBundleWithPromo(301, null, null, null).getLabel().startsWith("OK")); // the free sampler, as the sign-up wizard takes it
        AppHost.onWifi();
        AppHost host = new AppHost();
        // The host uses this test's server, which already holds the signed-in account.
        host.server = server;
        Activity store = host.startToFirstScreen(Main.class, 60000);
        // tapCover returns false when no cover with that title is found.
        assertTrue(tapCover(store.getWindow().getDecorView(), "Business Daily"));
        Activity order = start(waitStarted());
        waitFor(() -> order.findViewById(R.id.order_ok).isEnabled()); // today's issue
        order.findViewById(R.id.order_ok).performClick();
        waitFor(() -> dialogTexts().contains(order.getString(R.string.dlg_smart_not_in_subscription)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity bundles = start(waitStarted());
        assertEquals(BundleActivity.class, bundles.getClass());
        View screen = bundles.getWindow().getDecorView();
        waitFor(() -> AppHost.texts(screen).contains("Nordic and British news"));
        assertFalse(AppHost.texts(screen).contains("Free reading sampler")); // it doesn't hold Business Daily
        ListView list = (ListView) bundles.findViewById(R.id.bundle_list);
        // Goes through the laid-out children only and passes the child index as the position; this
        // assumes the list shows its rows from the top.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains("Nordic and British news")) list.performItemClick(list.getChildAt(i), i, i);
        }
        click(screen, bundles.getString(R.string.btn_confirm));
        // The paid bundle is refused, and the refusal shows as a dialog with this error.
        waitFor(() -> dialogTexts().contains(bundles.getString(R.string.error_request_access_result_102)));
        // The account still holds only the sampler.
        assertEquals(Arrays.asList("301"), new ArrayList<>(WebServiceApi.getUserBundles(ServiceRegistry.getDefault()).keySet()));
    }

    /** Opens the account screen as a user does: Settings, then its "My account" row. */
    static Activity openMyAccount() throws Exception {
        Activity settings = start(PressReaderApplication.instance.getSharedState().settingsIntent());
        idle(300);
        // The row's text sits inside a list; the loop climbs the parents from that text up to the
        // ListView.
        View list = find(settings.getWindow().getDecorView(), settings.getString(R.string.my_account));
        while (!(list instanceof ListView)) list = (View) list.getParent();
        ListAdapter rows = ((ListView) list).getAdapter();
        // Builds each row from the adapter rather than taking the list's children, so the row can
        // be clicked even when it is not laid out; only an enabled row with the text is clicked.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, (ListView) list);
            if (rows.isEnabled(i) && AppHost.texts(row).contains(settings.getString(R.string.my_account))) ((ListView) list).performItemClick(row, i, i);
        }
        return start(waitStarted());
    }

    /** Taps the store's cover of a title (a cover draws its title, in no text view). */
    private static boolean tapCover(View view, String title) throws Exception {
        // A cover draws its title, so the title is read from the view's private titleText field.
        if (view instanceof NewspaperItemView && title.equals(ReaderJobsTest.field(view, "titleText"))) {
            while (!view.hasOnClickListeners()) view = (View) view.getParent();
            return view.performClick();
        }
        // Searches the children depth-first; for a leaf view the condition fails at once, so the
        // loop ends immediately.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapCover(((ViewGroup) view).getChildAt(i), title)) return true;
        }
        return false;
    }

    /** Taps the row that shows a text, once it shows. */
    static void click(View root, String text) throws InterruptedException {
        waitFor(() -> AppHost.texts(root).contains(text));
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /**
     * Returns the first view, depth-first, whose trimmed text equals the given text, or null;
     * hidden groups are not searched.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Intent waitStarted() throws InterruptedException {
        // Polls for 20 seconds and idles before each poll, so a start that has been posted gets to
        // run; getNextStartedActivity also removes the intent it returns.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle(50);
            Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
        }
        // The failure message includes the dialog's texts, because an error dialog is the usual
        // reason no screen started.
        throw new AssertionError("no screen started; dialog: " + dialogTexts());
    }

    private static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when there is no dialog or the latest one has been dismissed; callers use
        // emptiness to mean that no dialog is showing.
        return d == null || !d.isShowing() ? new ArrayList<String>() : AppHost.texts(d.getWindow().getDecorView());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(50);
        // Checks the condition once more after the deadline, so a condition met on the last step
        // still passes.
        assertTrue("timed out; dialog: " + dialogTexts(), condition.getAsBoolean());
    }

    static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even idle(0) runs the looper once; the 20 ms sleep lets work on other
        // threads, such as HTTP replies, move on.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts an activity as a device does: its intent crosses to the system as a parcel. */
    static Activity start(Intent intent) throws Exception {
        // The intent goes through a parcel, as it would when crossing to the system, so extras
        // that would not survive the trip show up here too.
        Intent copy = ShadowHostInstrumentation.parcelled(intent);
        // Without the test's class loader, the app's parcelable extras could not be read back from
        // the copy.
        copy.setExtrasClassLoader(PaymentJobsTest.class.getClassLoader());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(copy.getComponent().getClassName());
        // Builds the activity named in the intent's component and gives it the parcelled copy, not
        // the original.
        return Robolectric.buildActivity(type, copy).setup().get();
    }
}
