/*
 * Shows the screen's title fragment and a list of every registered service, and swaps the list for
 * a fragment page when one service is picked. The page runs a background task that fetches the
 * user profile and subscription status. It then builds rows for the user, the plan, an optional
 * plan update and the title subscriptions. Pages sit on the support fragment back stack, and
 * onBackPressed uses the stack depth to decide between keeping a page, going back to the list, or
 * finishing with RESULT_OK. When there are no services, the screen finishes at once.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Account;
import com.evsanor.pressreader.android.core.Entitlement;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.Subscription;
import com.evsanor.pressreader.android.settings.SubscriptionsFragment;
import com.evsanor.pressreader.android.view.MenuListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts screen: a title, the list of the signed-in services, and for the one picked a page with
 * its account and subscription plan, from where the plan can be updated. With single service mode
 * on, a subclass may open the only service's page directly.
 */
public class Accounts extends AuthBaseActivity {
    /**
     * Read once from the app config in onCreate; this class only hands it out through
     * isSingleServiceMode.
     */
    protected boolean singleServiceMode;
    /**
     * accountsList and pageContainer share the screen; showPage keeps exactly one of them visible.
     */
    private ListView accountsList;
    private View pageContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts);
        singleServiceMode = PressReaderApplication.instance.getAppConfig().isSingleServiceMode();
        accountsList = (ListView) findViewById(R.id.accounts_list);
        pageContainer = findViewById(R.id.accounts_page);
        // The title is added only on a fresh start. On restore, the fragment manager brings back
        // the title and any page on its own, so adding the title again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.accounts_title, createTitle()).commit();
            loadAccounts();
        } else if (getSupportFragmentManager().findFragmentById(R.id.accounts_page) != null) {
            showPage(true);
        } else {
            loadAccounts();
        }
    }

    public boolean isSingleServiceMode() {
        return singleServiceMode;
    }

    protected AccountsTitle createTitle() {
        return new AccountsTitle();
    }

    protected AccountsPage createPage(Service service) {
        return AccountsPage.newInstance(service);
    }

    /**
     * Lists every service with its account name; a tap opens that service's page.
     */
    protected void loadAccounts() {
        // With no services there is nothing to pick, so the screen finishes right away with
        // RESULT_OK.
        List<Service> services = ServiceRegistry.getAll();
        if (services.isEmpty()) {
            onAccountsFinished();
            return;
        }
        List<MenuListItem> items = new ArrayList<MenuListItem>();
        for (final Service service : services) {
            // Each listener captures its own final service, so tapping row n opens the nth service
            // of the list read here.
            items.add(new MenuListItem(0, 0, service.getDisplayName(), service.accountName, new MenuListItem.ItemClickListener() {
                @Override
                public void onItemClick(MenuListItem item, int position) {
                    openServiceAccount(service);
                }
            }));
        }
        accountsList.setAdapter(new MenuListItem.MenuAdapter(this, items));
        // Every call to loadAccounts that gets this far ends on the list, even if a page was
        // visible before.
        showPage(false);
    }

    /**
     * Shows the page of one service; back returns to the list.
     */
    protected void openServiceAccount(Service service) {
        // replace drops any page that is already showing, and the back stack entry lets back undo
        // the swap; onBackPressed reads the stack depth to know what is on screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.accounts_page, createPage(service))
                .addToBackStack(null)
                .commit();
        showPage(true);
    }

    /**
     * true shows the page container and hides the list, false does the reverse.
     */
    private void showPage(boolean page) {
        pageContainer.setVisibility(page ? View.VISIBLE : View.GONE);
        accountsList.setVisibility(page ? View.GONE : View.VISIBLE);
    }

    /**
     * The user leaves the screen.
     */
    protected void onAccountsFinished() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // Example: list, then a page (depth 1), then that page's subscriptions (depth 2). Back
        // pops to depth 1 and the page stays. Back again pops to depth 0 and the list returns.
        // Back on the list finishes the screen.
        if (manager.getBackStackEntryCount() > 0) {
            // The immediate pop runs synchronously, so the count read on the next line already
            // reflects it.
            manager.popBackStackImmediate();
            if (manager.getBackStackEntryCount() > 0) {
                showPage(true);
            } else if (accountsList.getAdapter() == null) {
                loadAccounts();
            } else {
                showPage(false);
            }
        } else {
            onAccountsFinished();
        }
    }

    /**
     * The screen's heading.
     */
    public static class AccountsTitle extends Fragment {
        protected boolean useDefaultTitle() {
            return true;
        }

        protected String getTitle() {
            return getString(R.string.pressreader_account);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView title = new TextView(getActivity());
            // 16 dp in pixels; at a density of 2.0 this gives 32 px on each side.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            title.setPadding(padding, padding, padding, padding);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // By default the text is always my_account; getTitle is used only when a subclass
            // makes useDefaultTitle return false.
            title.setText(useDefaultTitle() ? getString(R.string.my_account) : getTitle());
            return title;
        }
    }

    /**
     * One row of a page: a label and its value.
     */
    public static class AccountRow extends MenuListItem {
        public AccountRow(String label, String value, boolean checked, MenuListItem.ItemClickListener listener) {
            super(0, label, value, checked, listener);
        }
    }

    /**
     * The account of one service (argument "service_id", its rowId): the user, the subscription
     * plan and, where allowed, a row that updates the plan.
     */
    public static class AccountsPage extends Fragment {
        protected Subscription account;
        private ListView list;

        public static AccountsPage newInstance(Service service) {
            AccountsPage page = new AccountsPage();
            Bundle args = new Bundle();
            // Only the rowId goes into the arguments, which survive fragment recreation;
            // onCreateView looks the service up again by that id.
            args.putLong("service_id", service.rowId);
            page.setArguments(args);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            list = new ListView(getActivity());
            final Service service = ServiceRegistry.getById(getArguments().getLong("service_id"));
            // When no service has that id, no load starts and the list stays empty.
            if (service != null) {
                load(service);
            }
            return list;
        }

        private void load(final Service service) {
            // THREAD_POOL_EXECUTOR runs this task in parallel, instead of queueing it behind other
            // AsyncTasks on the default serial executor.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Account profile = WebServiceApi.getUserProfile(service, false);
                    Entitlement status = WebServiceApi.getSubscriptionStatus(service);
                    // account is set only when the status has a code, so with no status it stays
                    // null and showRows falls back to the no-subscriptions text. With no expiry
                    // date the plan counts as Active, and a date already past counts as Finished.
                    if (status != null && status.code != null) {
                        boolean expired = status.expiryDate != null && status.expiryDate.getTime() < System.currentTimeMillis();
                        account = new Subscription(status.code, expired ? "Finished" : "Active");
                        account.productName = status.title;
                    }
                    // The profile email is shown when it is non-empty; otherwise the service's
                    // stored account name is shown.
                    return profile != null && !TextUtils.isEmpty(profile.email) ? profile.email : service.accountName;
                }

                @Override
                protected void onPostExecute(String user) {
                    Activity activity = getActivity();
                    // The fragment may have been detached while the request ran, in which case
                    // getActivity is null and there is no UI to fill.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    showRows(user, service);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void showRows(String user, Service service) {
            List<MenuListItem> rows = new ArrayList<MenuListItem>();
            rows.add(createRow(getString(R.string.my_account), user));
            // Falls back to the no-subscriptions string when there is no account or it has no
            // product name.
            String plan = account != null && account.productName != null ? account.productName
                    : getString(R.string.subscriptions_no_subscriptions_title);
            rows.add(createRow(getString(R.string.subscription_plan), plan));
            if (shouldShowUpdate()) {
                // Read once when the rows are built; with no account the update screen gets a null
                // plan id.
                final String productId = account != null ? account.productId : null;
                rows.add(createRow(service.getDisplayName(), getString(R.string.update_account), new MenuListItem.ItemClickListener() {
                    @Override
                    public void onItemClick(MenuListItem item, int position) {
                        onSubscriptionUpdate(productId);
                    }
                }));
            }
            // the service's title subscriptions (auto-delivery), where each can be cancelled
            rows.add(createRow(service.getDisplayName(), getString(R.string.subscriptions_items), new MenuListItem.ItemClickListener() {
                @Override
                public void onItemClick(MenuListItem item, int position) {
                    // The subscriptions fragment gets the page's own arguments, so it sees the
                    // same service_id.
                    SubscriptionsFragment subscriptions = new SubscriptionsFragment();
                    subscriptions.setArguments(getArguments());
                    // It replaces this page in accounts_page and adds another back stack entry, so
                    // back returns to this page and not to the list.
                    getFragmentManager().beginTransaction().replace(R.id.accounts_page, subscriptions).addToBackStack(null).commit();
                }
            }));
            list.setAdapter(new MenuListItem.MenuAdapter(getActivity(), rows));
        }

        protected boolean shouldShowUpdate() {
            return true;
        }

        /**
         * Opens the registration screen in plan update mode on the current plan.
         */
        protected void onSubscriptionUpdate(String pid) {
            // pid may be null when no subscription was found.
            startActivity(PressReaderApplication.instance.getSharedState().registrationIntent()
                    .putExtra("update_mode", true)
                    .putExtra("mode", 2)
                    .putExtra("subscription_plan_id", pid));
        }

        protected AccountRow createRow(String value, String label, MenuListItem.ItemClickListener listener) {
            return new AccountRow(label, value, false, listener);
        }

        /**
         * Callers pass the label first, as the edition's page (se.Accounts) takes it; its override
         * hands the two on to this form value first.
         */
        protected AccountRow createRow(String value, String label) {
            return new AccountRow(label, value, false, null);
        }
    }
}
