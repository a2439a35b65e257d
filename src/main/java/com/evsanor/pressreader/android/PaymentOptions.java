/*
 * Shows the purchase options for the issue passed in the launching intent and starts whichever
 * purchase or sign-up flow the user taps. buildPlansObservable loads subscription plans,
 * registration fields and store prices in parallel and zips them into a PlansData. That fills the
 * list, whose adapter reports taps to a Handler as message codes 1 to 5. Codes 1 to 3 are stored
 * in pendingAction before the authorization check, so runPendingAction can replay them after
 * authorization returns under request 2002, or after onNewIntent reloads the products. Price
 * queries wait on the connected latch until the in-app billing service binds, and onActivityResult
 * routes child-screen results by request code.
 */
package com.evsanor.pressreader.android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.Entitlement;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.iap.BillingManager;
import com.evsanor.pressreader.android.iap.IapPurchase;
import com.evsanor.pressreader.android.iap.ProductDetails;
import com.evsanor.pressreader.android.iap.PurchaseRegistry;
import com.evsanor.pressreader.android.registration.ProductsAdapter;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SignInAdapter;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.view.recycler.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity behind the product list. Its fields are written by the Rx callbacks and the message
 * handler, and read later by the start* methods and onActivityResult.
 */
public class PaymentOptions extends BaseActivity {
    /**
     * Plan from message 2. startRegistration reads it, possibly only after an authorization round
     * trip.
     */
    SubscriptionPlan selectedPlan;
    /**
     * Issue and product data from the "get_issues_result" extra. buildPlansObservable removes
     * entries from its products list, and the Google Play branch of the handler iterates that
     * list.
     */
    GetIssuesResponse issues;
    /**
     * Collects every Rx subscription made here so that onDestroy can cancel them all at once.
     */
    CompositeSubscription subscriptions;
    RecyclerView productsView;
    /**
     * Built from the registration profile fields of each PlansData. It is set to null when
     * authorization returns under request 2002.
     */
    RegistrationViewAnalyser.BillingInfoUiData billingInfo;
    /**
     * Stays null until the first zipped emission. startSubscriptionPlans casts its plans list.
     */
    PlansData plansData;
    /**
     * Holds action 1, 2 or 3 until authorization allows it to run. The handler sets -1 for codes 4
     * and 5, and the default 0 exists before any message; runPendingAction ignores both.
     */
    int pendingAction;
    /**
     * Counted down once, on the first service connection. The store-price query in
     * buildPlansObservable blocks on it.
     */
    final CountDownLatch connected = new CountDownLatch(1);
    /**
     * Remote billing interface. It is null before binding completes and after a disconnect.
     */
    IInAppBillingService billingService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Cleared so that onDestroy does not unbind a service that is no longer connected.
            billingService = null;
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The field is written before the latch is released, so a thread waking from
            // connected.await() sees the bound interface.
            billingService = IInAppBillingService.Stub.asInterface(service);
            connected.countDown();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_options);
        setToolbarTitle(getString(R.string.select_product));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        productsView = (RecyclerView) findViewById(R.id.products_items_view);
        // The list's own size does not depend on its items, so adapter changes do not force a full
        // relayout of the RecyclerView.
        productsView.setHasFixedSize(true);
        productsView.setLayoutManager(manager);
        // 15 px gap per item. sizeWindowToContent adds the same 15 per child when it computes the
        // window height.
        productsView.addItemDecoration(new SpaceItemDecoration(15));

        subscriptions = new CompositeSubscription();
        // Required. buildPlansObservable dereferences issues.service and issues.products as soon
        // as it runs, so a missing extra fails here in onCreate.
        issues = getIntent().getParcelableExtra("get_issues_result");

        // The plans stream is built before the billing service is bound further down. This is fine
        // because its price query waits on the latch on an io thread.
        Subscription i1 = buildPlansObservable()
                // Subscriber will receive messages from the ui thread
                .observeOn(AndroidSchedulers.mainThread())
                // Tell the subscriber what to do with the emitted data
                .subscribe(new Action1<PlansData>() {
                    @Override
                    public void call(PlansData plansData) {
                        // Billing info comes from the registration fields in the same emission, so
                        // the two always describe the same load.
                        billingInfo = RegistrationViewAnalyser.buildBillingInfo(plansData.planInfos);
                        PaymentOptions.this.plansData = plansData;
                        // Swaps the loading view for the list once all three sources have
                        // answered.
                        findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                        productsView.setVisibility(View.VISIBLE);
                        // The no-argument Handler binds to the current thread's Looper. Because
                        // this callback runs after observeOn(mainThread), every message the
                        // adapter sends is handled on the UI thread.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Resets the remembered action first, so codes 4 and 5, or an
                                // unknown code, clear any older pending action.
                                pendingAction = -1;
                                switch (msg.what) {
                                    case 1: // choose a subscription plan
                                        // Recorded before the check because ensureAuthorized may
                                        // start authorization and return false. The action is then
                                        // replayed from onActivityResult.
                                        pendingAction = 1;
                                        if (ensureAuthorized()) {
                                            startSubscriptionPlans();
                                        }
                                        break;
                                    case 2: // register to the selected plan
                                        // The adapter sends the chosen plan as msg.obj, and it
                                        // must be stored before any authorization detour.
                                        selectedPlan = (SubscriptionPlan) msg.obj;
                                        pendingAction = 2;
                                        if (ensureAuthorized()) {
                                            startRegistration();
                                        }
                                        break;
                                    case 3: // buy the issue
                                        pendingAction = 3;
                                        if (ensureAuthorized()) {
                                            startPaymentConfirmation();
                                        }
                                        break;
                                    case 4: // buy through Google Play
                                        try {
                                            // Loop for an already-owned item. Each pass asks for a
                                            // buy intent. Code 0 opens the store screen and ends
                                            // the loop. Any code other than 0 or 7 ends it
                                            // silently. Code 7 looks up the owned purchase,
                                            // consumes its token, and tries again only if
                                            // consumePurchase returns 0.
                                            PaymentOptions activity = PaymentOptions.this;
                                            String productId = (String) msg.obj;
                                            String token;
                                            do {
                                                // Defaults to "inapp". A product whose title equals
                                                // the SKU overrides it with the type from its store
                                                // details; if several match, the last one wins.
                                                String type = "inapp";
                                                for (IapProduct p : activity.issues.products) {
                                                    if (productId.equals(p.title)) {
                                                        type = p.details.type;
                                                    }
                                                }
                                                // Billing API version 3 with no developer payload. A
                                                // null billingService throws, and the catch below
                                                // handles it.
                                                Bundle buyIntentBundle = activity.billingService.getBuyIntent(3, activity.getPackageName(), productId, type, null);
                                                if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                                                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                                    // Request code 1001: the completed purchase comes
                                                    // back through onActivityResult, which parses
                                                    // INAPP_PURCHASE_DATA.
                                                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                                                    return;
                                                }
                                                // 7 means the item is already owned: consume it and retry
                                                if (buyIntentBundle.getInt("RESPONSE_CODE") != 7) {
                                                    return;
                                                }
                                                // Owned purchases are keyed by product id, so the
                                                // SKU in msg.obj finds the purchase that blocks the
                                                // new buy.
                                                PurchaseRegistry purchases = activity.queryPurchases();
                                                PurchaseRegistry.Purchase purchase = purchases.purchases.get(productId);
                                                if (purchase == null) {
                                                    return;
                                                }
                                                // Token of the owned copy. The loop condition
                                                // consumes it and repeats the buy request only when
                                                // consumption returns 0.
                                                token = purchase.purchaseToken;
                                            } while (activity.billingService.consumePurchase(3, activity.getPackageName(), token) == 0);
                                        } catch (Exception e) {
                                            // Any remote, parsing or null failure in the purchase
                                            // attempt is only printed, and the message ends with
                                            // no purchase started.
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 5: // sign in
                                        // Opens the sign-in screen and closes this one, so no
                                        // result returns here.
                                        startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
                                        finish();
                                        break;
                                }
                            }
                        };

                        // The app configuration chooses the adapter. Both get the same handler,
                        // the default plan and the issue.
                        ProductsAdapter adapter = PressReaderApplication.instance.getAppConfig().isSignInRequired() ?
                                new SignInAdapter(handler, plansData.selectedPlan, issues) :
                                new ProductsAdapter(handler, plansData.selectedPlan, issues);

                        productsView.setAdapter(adapter);
                        updateWindowSize();
                    }
                });
        subscriptions.add(i1);

        // Binds only when the configuration allows in-app purchases. The explicit package is
        // required because the platform rejects implicit intents in bindService.
        if (PressReaderApplication.instance.getAppConfig().isIapAllowed) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only an intent carrying user_authorized triggers a reload. setIntent is not called, so
        // getIntent still returns the launching intent.
        if (intent.getBooleanExtra("user_authorized", false)) {
            final List<Service> services = ServiceRegistry.getAll();
            // With exactly one registered service, its products load without asking the user.
            if (services.size() == 1) {
                loadServiceProducts(services.get(0));
            } else {
                // Titles are filled in registry order, so the dialog's which index maps straight
                // back into the same services list.
                String[] titles = new String[services.size()];
                int i = 0;
                for (Service s : services) {
                    titles[i++] = s.name;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentOptions.this);
                builder.setTitle(R.string.authorization_select_service).setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        loadServiceProducts(services.get(which));
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Reloads the options after authorization for one service. Its entitlement is fetched on an io
     * thread, then publications for that service are read from the catalog, waiting first for any
     * catalog update in progress. The result decides between rebuilding the product list, starting
     * a purchase session, or sending the user back to authorization.
     */
    private void loadServiceProducts(final Service service) {
        findViewById(R.id.products_loading_view).setVisibility(View.VISIBLE);
        productsView.setVisibility(View.GONE);

        // Emits exactly one Entitlement per subscription, and onCompleted is never called.
        Subscription i1 = Observable.create(new Observable.OnSubscribe() {
            @Override
            public final void call(final Object _subscriber) {
                Subscriber<? super Entitlement> subscriber = (Subscriber<? super Entitlement>) _subscriber;
                // Network call, which runs on the io scheduler set below.
                Entitlement status = WebServiceApi.getSubscriptionStatus(service);
                subscriber.onNext(status);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Entitlement>() {
                    @Override
                    public void call(final Entitlement entitlement) {
                        final List<Publication> publications;
                        // getIfExists returns null when no catalog exists for the service, and
                        // that case takes the immediate-query branch.
                        CatalogManager catalog = CatalogManager.getIfExists(service);
                        // During an update, publications are read only after onItemsUpdated fires,
                        // so the query sees the refreshed items.
                        if (catalog != null && catalog.updating) {
                            CatalogManager.CatalogListener listener = new CatalogManager.CatalogListener() {
                                @Override
                                public void onCatalogUpdated(CatalogManager catalog) {

                                }

                                @Override
                                public void onItemsUpdated(CatalogManager catalog, boolean shouldClearDatabase, List<Publication> updatedPublications) {
                                    // One update is awaited; later ones must not run this flow again.
                                    catalog.removeListener(this);
                                    // Only the cid and date_latest columns are requested. Only the
                                    // size of the list is used below.
                                    NewspaperFilter filter = new NewspaperFilter();
                                    filter.setService(service);
                                    filter.columns = new String[]{"cid", "date_latest"};
                                    final List<Publication> publications = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
                                    // The listener may be called off the UI thread, so the view
                                    // changes and the next screen start are posted to the UI
                                    // thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                                            productsView.setVisibility(View.VISIBLE);
                                            if (service.name.equals("PressDisplay.com")) {

                                                // Plans are shown when the service has no
                                                // publications or the entitlement is not a trial. A
                                                // trial entitlement with at least one publication
                                                // goes straight to a purchase session instead.
                                                if (publications == null || publications.size() <= 0 || !entitlement.trial) {
                                                    // Rebuilding the stream queries the store again and
                                                    // prunes issues.products again against the new
                                                    // details.
                                                    Subscription i1 = buildPlansObservable()
                                                            // Subscriber will receive messages from the ui thread
                                                            .observeOn(AndroidSchedulers.mainThread())
                                                            // Tell the subscriber what to do with the emitted data
                                                            .subscribe(new Action1<PlansData>() {
                                                                @Override
                                                                public void call(PlansData plansData) {
                                                                    billingInfo = RegistrationViewAnalyser.buildBillingInfo(plansData.planInfos);
                                                                    PaymentOptions.this.plansData = plansData;
                                                                    findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                                                                    productsView.setVisibility(View.VISIBLE);
                                                                    Handler handler = new Handler() {
                                                                        @Override
                                                                        public void handleMessage(Message msg) {
                                                                            // Handles the same message codes as the handler
                                                                            // built in onCreate.
                                                                            pendingAction = -1;
                                                                            switch (msg.what) {
                                                                                case 1: // choose a subscription plan
                                                                                    pendingAction = 1;
                                                                                    if (ensureAuthorized()) {
                                                                                        startSubscriptionPlans();
                                                                                    }
                                                                                    break;
                                                                                case 2: // register to the selected plan
                                                                                    selectedPlan = (SubscriptionPlan) msg.obj;
                                                                                    pendingAction = 2;
                                                                                    if (ensureAuthorized()) {
                                                                                        startRegistration();
                                                                                    }
                                                                                    break;
                                                                                case 3: // buy the issue
                                                                                    pendingAction = 3;
                                                                                    if (ensureAuthorized()) {
                                                                                        startPaymentConfirmation();
                                                                                    }
                                                                                    break;
                                                                                case 4: // buy through Google Play
                                                                                    try {
                                                                                        PaymentOptions activity = PaymentOptions.this;
                                                                                        String productId = (String) msg.obj;
                                                                                        String token;
                                                                                        do {
                                                                                            String type = "inapp";
                                                                                            for (IapProduct p : activity.issues.products) {
                                                                                                if (productId.equals(p.title)) {
                                                                                                    type = p.details.type;
                                                                                                }
                                                                                            }
                                                                                            Bundle buyIntentBundle = activity.billingService.getBuyIntent(3, activity.getPackageName(), productId, type, null);
                                                                                            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                                                                                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                                                                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                                                                                                return;
                                                                                            }
                                                                                            // 7 means the item is already owned: consume it and retry
                                                                                            if (buyIntentBundle.getInt("RESPONSE_CODE") != 7) {
                                                                                                return;
                                                                                            }
                                                                                            PurchaseRegistry purchases = activity.queryPurchases();
                                                                                            PurchaseRegistry.Purchase purchase = purchases.purchases.get(productId);
                                                                                            if (purchase == null) {
                                                                                                return;
                                                                                            }
                                                                                            token = purchase.purchaseToken;
                                                                                        } while (activity.billingService.consumePurchase(3, activity.getPackageName(), token) == 0);
                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                    break;
                                                                                case 5: // sign in
                                                                                    startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
                                                                                    finish();
                                                                                    break;
                                                                            }
                                                                        }
                                                                    };

                                                                    ProductsAdapter adapter = PressReaderApplication.instance.getAppConfig().isSignInRequired() ?
                                                                            new SignInAdapter(handler, plansData.selectedPlan, issues) :
                                                                            new ProductsAdapter(handler, plansData.selectedPlan, issues);

                                                                    productsView.setAdapter(adapter);
                                                                    updateWindowSize();
                                                                    // This step differs from the first load in onCreate:
                                                                    // after the list is rebuilt, the action remembered
                                                                    // before authorization runs at once.
                                                                    runPendingAction();
                                                                }
                                                            });
                                                    subscriptions.add(i1);
                                                } else {
                                                    // Starts loading the issue with the service just
                                                    // authorized, then closes this screen without
                                                    // waiting for the result.
                                                    OrderHelper order = createPurchaseSession(service);
                                                    order.loadIssue();
                                                    finish();
                                                }
                                            } else {
                                                // For a service with any other name, authorization
                                                // reopens for the same issue. The flags ask it to
                                                // return to payment and prefer this service.
                                                Intent intent = PressReaderApplication.instance.getSharedState().authorizationIntent(issues)
                                                        .putExtra("return_to_payment", true)
                                                        .putExtra("authorized_on_other_host", true)
                                                        .putExtra("preferred_service", service.name);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            };
                            // Registered after updating was checked. The listener removes itself
                            // on its first onItemsUpdated call.
                            catalog.addListener(listener);
                        } else {
                            // This subscriber runs on the main thread because of observeOn, so the
                            // query runs there. runOnUiThread then executes its runnable
                            // immediately rather than posting it.
                            NewspaperFilter filter = new NewspaperFilter();
                            filter.setService(service);
                            filter.columns = new String[]{"cid", "date_latest"};
                            publications = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                                    productsView.setVisibility(View.VISIBLE);
                                    if (service.name.equals("PressDisplay.com")) {
                                        if (publications == null || publications.size() <= 0 || !entitlement.trial) {
                                            Subscription i1 = buildPlansObservable()
                                                    // Subscriber will receive messages from the ui thread
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    // Tell the subscriber what to do with the emitted data
                                                    .subscribe(new Action1<PlansData>() {
                                                        @Override
                                                        public void call(PlansData plansData) {
                                                            billingInfo = RegistrationViewAnalyser.buildBillingInfo(plansData.planInfos);
                                                            PaymentOptions.this.plansData = plansData;
                                                            findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                                                            productsView.setVisibility(View.VISIBLE);
                                                            Handler handler = new Handler() {
                                                                @Override
                                                                public void handleMessage(Message msg) {
                                                                    // Handles the same message codes as the handler
                                                                    // built in onCreate.
                                                                    pendingAction = -1;
                                                                    switch (msg.what) {
                                                                        case 1: // choose a subscription plan
                                                                            pendingAction = 1;
                                                                            if (ensureAuthorized()) {
                                                                                startSubscriptionPlans();
                                                                            }
                                                                            break;
                                                                        case 2: // register to the selected plan
                                                                            selectedPlan = (SubscriptionPlan) msg.obj;
                                                                            pendingAction = 2;
                                                                            if (ensureAuthorized()) {
                                                                                startRegistration();
                                                                            }
                                                                            break;
                                                                        case 3: // buy the issue
                                                                            pendingAction = 3;
                                                                            if (ensureAuthorized()) {
                                                                                startPaymentConfirmation();
                                                                            }
                                                                            break;
                                                                        case 4: // buy through Google Play
                                                                            try {
                                                                                PaymentOptions activity = PaymentOptions.this;
                                                                                String productId = (String) msg.obj;
                                                                                String token;
                                                                                do {
                                                                                    String type = "inapp";
                                                                                    for (IapProduct p : activity.issues.products) {
                                                                                        if (productId.equals(p.title)) {
                                                                                            type = p.details.type;
                                                                                        }
                                                                                    }
                                                                                    Bundle buyIntentBundle = activity.billingService.getBuyIntent(3, activity.getPackageName(), productId, type, null);
                                                                                    if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                                                                                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                                                                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                                                                                        return;
                                                                                    }
                                                                                    // 7 means the item is already owned: consume it and retry
                                                                                    if (buyIntentBundle.getInt("RESPONSE_CODE") != 7) {
                                                                                        return;
                                                                                    }
                                                                                    PurchaseRegistry purchases = activity.queryPurchases();
                                                                                    PurchaseRegistry.Purchase purchase = purchases.purchases.get(productId);
                                                                                    if (purchase == null) {
                                                                                        return;
                                                                                    }
                                                                                    token = purchase.purchaseToken;
                                                                                } while (activity.billingService.consumePurchase(3, activity.getPackageName(), token) == 0);
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            break;
                                                                        case 5: // sign in
                                                                            startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
                                                                            finish();
                                                                            break;
                                                                    }
                                                                }
                                                            };

                                                            ProductsAdapter adapter = PressReaderApplication.instance.getAppConfig().isSignInRequired() ?
                                                                    new SignInAdapter(handler, plansData.selectedPlan, issues) :
                                                                    new ProductsAdapter(handler, plansData.selectedPlan, issues);

                                                            productsView.setAdapter(adapter);
                                                            updateWindowSize();
                                                            // Replays the remembered action once the rebuilt
                                                            // list is ready, as in the catalog-update branch.
                                                            runPendingAction();
                                                        }
                                                    });
                                            subscriptions.add(i1);
                                        } else {
                                            OrderHelper order = createPurchaseSession(service);
                                            order.loadIssue();
                                            finish();
                                        }
                                    } else {
                                        Intent intent = PressReaderApplication.instance.getSharedState().authorizationIntent(issues)
                                                .putExtra("return_to_payment", true)
                                                .putExtra("authorized_on_other_host", true)
                                                .putExtra("preferred_service", service.name);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                });
        // Only the outer entitlement subscription is added here. The inner plan subscriptions are
        // added where they are created.
        subscriptions.add(i1);
    }

    /**
     * Subscribes to three sources on the io scheduler and zips their single emissions into a
     * PlansData: plans, registration profile fields, and store details for each product SKU. The
     * zip function also writes prices into issues.products and removes products the store did not
     * return. If any source errors, the zipped stream errors.
     */
    final Observable<PlansData> buildPlansObservable() {
        Observable<List<SubscriptionPlan>> plans = SubscriptionPlan.observePlans().subscribeOn(Schedulers.io());
        Observable<SparseArray<RegistrationField>> personalInfoFields = WebServiceApi.getRegistrationProfileObservable(issues.service).subscribeOn(Schedulers.io());
        // Each product title is used as its store SKU, in list order.
        final String[] skus = new String[issues.products.size()];
        for (int i = 0; i < issues.products.size(); ++i) {
            skus[i] = issues.products.get(i).title;
        }
        Observable<Map<String, ProductDetails>> productDetails = Observable.create(new Observable.OnSubscribe() {
            @Override
            public final void call(final Object _subscriber) {
                final Subscriber<? super Map<String, ProductDetails>> subscriber = (Subscriber<? super Map<String, ProductDetails>>) _subscriber;
                try {
                    Map<String, ProductDetails> map = new HashMap<>();
                    // With no SKUs, the map stays empty and the latch is never awaited, so this
                    // works even when billing was never bound.
                    if (skus.length != 0) {
                        // wait until the billing service is bound
                        connected.await();
                        Bundle querySkus = new Bundle();
                        // The same SKU bundle goes to both queries, and each answers only for the
                        // SKUs of its own type.
                        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(skus)));
                        // In-app (one-time) products are queried first. A nonzero response code
                        // leaves them out of the map.
                        Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
                        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                            for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                                ProductDetails product = new ProductDetails(json);
                                map.put(product.productId, product);
                            }
                        }

                        // Subscription products are queried second. A product id returned by both
                        // queries keeps the subscription details, because the later put replaces
                        // the earlier one.
                        Bundle subsDetails = billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);
                        if (subsDetails.getInt("RESPONSE_CODE") == 0) {
                            for (String json : subsDetails.getStringArrayList("DETAILS_LIST")) {
                                ProductDetails product = new ProductDetails(json);
                                map.put(product.productId, product);
                            }
                        }
                    }
                    // Emits one map and completes. Any failure, including an interrupted await,
                    // goes to onError instead.
                    subscriber.onNext(map);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());

        // Zip waits for one value from each of the three sources and then calls the function once.
        Observable<PlansData> result = Observable.zip(plans, personalInfoFields, productDetails, new Func3<List<SubscriptionPlan>, SparseArray<RegistrationField>, Map<String, ProductDetails>, PlansData>() {
            @Override
            public PlansData call(List<SubscriptionPlan> plans, SparseArray<RegistrationField> regFields, Map<String, ProductDetails> details) {
                // drop the products the store knows nothing about
                Iterator<IapProduct> iterator = issues.products.iterator();
                while (iterator.hasNext()) {
                    IapProduct p = iterator.next();
                    // Lookup is by title, because titles were sent as SKUs. With products A and B
                    // and details only for A, A gets its price as description and its details, and
                    // B is removed from issues.products.
                    ProductDetails d = details.get(p.title);
                    if (d != null) {
                        p.description = d.price;
                        p.details = d;
                    } else {
                        iterator.remove();
                    }
                }
                // PlansData picks the default personal plan in its constructor.
                return new PlansData(plans, regFields);
            }
        });

        return result;
    }

    @Override
    public void sizeWindowToContent(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        int contentHeight;
        contentHeight = productsView.getHeight() + getToolbarHeight() +
                (productsView.getLayoutManager().getChildCount() + 2) * 15;

        params.height = metrics.heightPixels > contentHeight + 50 * metrics.density ? contentHeight : WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);
    }

    final void startRegistration() {
        PressReaderApplication.instance.getSharedState();
        // Request code 2000: a successful result finishes this activity in onActivityResult.
        startActivityForResult(IntentFactory.paymentConfirmationIntent(selectedPlan, billingInfo, issues.service), 2000);
    }

    final void startPaymentConfirmation() {
        PressReaderApplication.instance.getSharedState();
        // Single-issue purchase: the issue's cid, title, date, price and service go to the
        // confirmation screen with the current billing info, under request 2000.
        startActivityForResult(new Intent(PressReaderApplication.instance, PaymentConfirmation.class)
                .putExtra("selected_cid", issues.getCid())
                .putExtra("selected_title", issues.getIssueTitle())
                .putExtra("selected_date", issues.getDate())
                .putExtra("selected_price", issues.getPrice())
                .putExtra("extra_service", issues.service)
                .putExtra("billing_info", billingInfo),
                2000);
    }

    final void startSubscriptionPlans() {
        PressReaderApplication.instance.getSharedState();
        // Needs plansData set by an earlier emission and the plans list to be an ArrayList for the
        // parcelable extra. Message 1 only comes from an adapter created after plansData is
        // assigned.
        ArrayList<SubscriptionPlan> plans = (ArrayList<SubscriptionPlan>) plansData.plans;
        // The issue's extra value is passed as the preselected subscription.
        String extra = issues.extra;
        startActivityForResult(new Intent(PressReaderApplication.instance, SubscriptionPlans.class)
                .putExtra("selected_subscription", extra)
                .putParcelableArrayListExtra("subscription_list", plans),
                2001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Once a plan has been chosen, confirmation opens for it under 2000, so its success also
        // closes this screen.
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            PressReaderApplication.instance.getSharedState();
            SubscriptionPlan plan = data.getParcelableExtra("selected_subscription");
            Intent intent = IntentFactory.paymentConfirmationIntent(plan, billingInfo, issues.service);
            startActivityForResult(intent, 2000);
        } else if (requestCode == 2000 && resultCode == RESULT_OK) {
            this.finish();
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            try {
                // Parses the purchase JSON from the store result. A parse failure drops to the
                // catch, and no issue is loaded.
                PurchaseRegistry.Purchase p = new PurchaseRegistry.Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                AppLogger.instance.debug("IAP", "purchased product: " + p.productId + " " + p.purchaseToken);

                // The store purchase's id and token become the billing for an OrderHelper that
                // loads the issue for the issue's service.
                OrderHelper reader = createPurchaseSession(issues.service);
                reader.setBilling(new BillingManager(new IapPurchase(p.productId, p.purchaseToken)));
                reader.loadIssue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2002 && resultCode == RESULT_OK) {
            // Authorization succeeded, so billing info is cleared before the remembered action
            // runs again.
            billingInfo = null;
            runPendingAction();
        }
    }

    /**
     * Runs the action stored by the handler. Any value other than 1, 2 or 3, including -1 and the
     * initial 0, does nothing.
     */
    final void runPendingAction() {
        switch (pendingAction) {
            case 1:
                startSubscriptionPlans();
                break;
            case 2:
                startRegistration();
                break;
            case 3:
                startPaymentConfirmation();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only while a connection is held. The field is null before connection and after a
        // disconnect.
        if (billingService != null) {
            unbindService(serviceConnection);
        }

        // Cancels every stored subscription, so no pending emission touches views after
        // destruction.
        subscriptions.unsubscribe();
    }

    /**
     * Uses the registry's current copy of the issue's service, found by name, and falls back to
     * the issue's own service. If isFirstType is false, authorization starts under request 2002
     * and false is returned, so the caller waits for onActivityResult.
     */
    public final boolean ensureAuthorized() {
        Service nIssueService = ServiceRegistry.getByName(issues.service.name);
        boolean authorized = nIssueService != null ? nIssueService.isFirstType() : issues.service.isFirstType();
        if (authorized) {
            return true;
        }

        startActivityForResult(PressReaderApplication.instance.getSharedState().authorizationIntent(issues), 2002);
        return false;
    }

    final PurchaseRegistry queryPurchases() throws RemoteException, JSONException {
        // A null continuation token requests the first page of owned subscriptions.
        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "subs", (String) null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            PurchaseRegistry purchases = new PurchaseRegistry();
            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (int i = 0; i < ownedSkus.size(); ++i) {
                purchases.addPurchase(ownedSkus.get(i));
            }
        }

        // only the in-app purchases are returned
        ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String) null);
        // Returns the registry built from the in-app list, or null when that query fails.
        if ((ownedItems.getInt("RESPONSE_CODE") == 0)) {
            PurchaseRegistry purchases = new PurchaseRegistry();
            ArrayList<String> ownedSkus =
                    ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (int i = 0; i < ownedSkus.size(); ++i) {
                purchases.addPurchase(ownedSkus.get(i));
            }
            return purchases;
        }

        return null;
    }

    protected final OrderHelper createPurchaseSession(Service service) {
        OrderHelper reader = PressReaderApplication.instance.createReader(this);
        // Issue id is the cid followed by the date with its dashes removed, so a date written as
        // YYYY-MM-DD becomes YYYYMMDD.
        reader.setIssue(issues.getCid() + issues.getDate().replace("-", ""), service);
        reader.setListener(new OrderHelper.CompletionListener() {
            @Override
            public void onFinished(boolean purchased) {
                // Only a completed purchase closes this screen. A false result leaves it open.
                if (purchased) {
                    AppLogger.instance.debug("Payment", "item purchased");
                    finish();
                }
            }
        });
        reader.setCallback(new OrderHelper.OrderCallback() {
            @Override
            public void onSuccess(GetIssuesResponse response) {
                // On success or failure of the order, authorization opens with the order's
                // response. On failure the first argument is false.
                startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(response));
            }

            @Override
            public void onFailure(GetIssuesResponse response) {
                startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, response));
            }
        });
        return reader;
    }

    /**
     * Zipped result of the plan and profile loads, plus the default plan for the adapter.
     */
    final class PlansData {
        public List<SubscriptionPlan> plans;
        public SparseArray<RegistrationField> planInfos;
        public SubscriptionPlan selectedPlan;

        public PlansData(List<SubscriptionPlan> plans, SparseArray<RegistrationField> planInfos) {
            this.plans = plans;
            this.planInfos = planInfos;

            // Observable.from with no scheduler emits synchronously, so selectedPlan is set before
            // the constructor returns. It is the first personal plan in list order, or null when
            // there is none.
            Observable.from(this.plans)
                    .filter(new Func1<SubscriptionPlan, Boolean>() {
                        @Override
                        public Boolean call(SubscriptionPlan subscriptionPlan) {
                            return subscriptionPlan.isPersonalPlan();
                        }
                    })
                    .take(1)
                    .subscribe(new Action1<SubscriptionPlan>() {
                        @Override
                        public void call(SubscriptionPlan subscriptionPlan) {
                            selectedPlan = subscriptionPlan;
                        }
                    });
        }
    }
}
