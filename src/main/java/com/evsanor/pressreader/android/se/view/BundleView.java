/*
 * Shows the bundle purchase flow as a single compound view: it loads subscription bundles off the
 * main thread, filters them and fills the list, then moves a chosen bundle to the items view and
 * the invoice view. Choosing a bundle binds it to the items view and hides the invoice; a
 * non-empty items change runs a SubscribeTask whose callbacks fill the invoice; confirming the
 * invoice either submits again with submitToFirst set or hands the purchase to the
 * BundleViewListener, depending on the default service. Loading starts from the constructor, and
 * the Rx subscriptions are dropped when the view is detached.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.catalog.TitledItem;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.bundles.BundleCatalog;
import com.evsanor.pressreader.android.bundles.SubscribeTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BundleView extends LinearLayout {
    /**
     * Holds the loading subscription so that onDetachedFromWindow can cancel it in one call.
     */
    protected CompositeSubscription subscriptions;
    /**
     * Filled by populateBundles on the first call that finds it null, then reused, so later loads
     * only refresh dates and redisplay the same list.
     */
    protected ArrayList<SubscriptionProduct> bundles;
    /**
     * Cutoff in epoch milliseconds; with a category set, a periodic bundle is listed only if its
     * offset date falls before this value.
     */
    public long cutoffTime;
    /**
     * Null means every bundle of the default service is loaded and the catalog id for a purchase
     * comes from the first publication.
     */
    public String category = null;
    BundleListView bundleList;
    private BundleItemsView itemsView;
    private BundleInvoiceView invoiceView;
    private Handler mainHandler;
    private View rootView;
    private BundleViewListener listener;
    /**
     * Never reset, so a missing catalog triggers at most three reloads over the life of this view.
     */
    private int retryCount;

    public BundleView(Context context) {
        super(context);
        initViews(context);
    }

    public BundleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cancels the pending load, although work already blocked on the latch inside the
        // subscribe body is not interrupted by this.
        subscriptions.unsubscribe();
    }

    /**
     * Inflates the layout and wires the three child views so each stage of the flow feeds the
     * next, then begins loading; runs from both constructors.
     */
    private void initViews(Context context) {
        subscriptions = new CompositeSubscription();
        LayoutInflater.from(context).inflate(R.layout.bundle_view, this);

        bundleList = (BundleListView) findViewById(R.id.bundle_list_view);
        itemsView = (BundleItemsView) findViewById(R.id.bundle_items_view);
        invoiceView = (BundleInvoiceView) findViewById(R.id.bundle_invoice_view);
        mainHandler = new Handler(Looper.getMainLooper());
        rootView = findViewById(R.id.root_view);

        bundleList.setOnBundleSelectedListener(new BundleListView.BundleSelectionListener() {
            @Override
            public final void onBundleSelected(final SubscriptionProduct bundle) {
                itemsView.bindBundle(bundle, category, cutoffTime);
                invoiceView.setVisibility(View.GONE);
                if (rootView instanceof ScrollView) {
                    // Posted so the scroll happens after the current event finishes, reading
                    // itemsView's top after the bundle is bound.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            rootView.scrollTo(0, itemsView.getTop());
                        }
                    });
                }
            }
        });

        itemsView.setOnBundleItemsListener(new BundleItemsView.BundleItemsListener() {
            @Override
            public final void onItemsChanged(SubscriptionProduct bundle, List<Publication> items) {
                // A null or empty selection submits nothing, which also guarantees submitPurchase
                // gets at least one publication from this path.
                if (items == null || items.size() == 0) {
                    return;
                }

                submitPurchase(bundle, items, false);
            }
        });

        invoiceView.setOnPurchaseConfirmListener(new BundleInvoiceView.PurchaseConfirmListener() {
            @Override
            public final void onPurchaseConfirm(SubscriptionProduct bundle, List<Publication> publications) {
                // Services of the first type submit again with submitToFirst true; others pass the
                // purchase to the listener from setBundleViewListener.
                if (ServiceRegistry.getDefault().isFirstType()) {
                    submitPurchase(bundle, publications, true);
                } else {
                    listener.onPurchase(bundle, publications);
                }
            }
        });

        loadBundles();
    }

    /**
     * Shows the loading indicator in place of the list, then on an io thread waits for any catalog
     * update and fills the list through populateBundles.
     */
    private void loadBundles() {
        bundleList.findViewById(R.id.bundle_categories_loading).setVisibility(View.VISIBLE);
        bundleList.findViewById(R.id.bundle_list).setVisibility(View.GONE);
        subscriptions.add(Observable.create(new Observable.OnSubscribe() {
            @Override
            public final void call(Object o) {
                Subscriber l = (Subscriber) o;
                CatalogManager catalogManager = CatalogManager.getIfExists(ServiceRegistry.getDefault());
                if (catalogManager.updating) {
                    // block until the catalog manager releases the latch
                    CountDownLatch latch = catalogManager.syncLatch = new CountDownLatch(1);
                    try {
                        latch.await();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final BundleCatalog catalog = BundleCatalog.getInstance(ServiceRegistry.getDefault());
                // Without a catalog the retry is posted to the main thread and this subscriber is
                // left without onCompleted.
                if (catalog == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            retryLoadBundles();
                        }
                    });
                    return;
                }

                // A stale catalog defers population to the update callback, which clears itself
                // first so it fires only once; onCompleted below is still signalled at once,
                // before the list is filled.
                if (catalog.needsUpdate()) {
                    catalog.setListener(new BundleCatalog.UpdateListener() {
                        @Override
                        public final void onCatalogUpdated() {
                            catalog.clearListener();
                            populateBundles(BundleView.this);
                        }
                    });
                } else {
                    populateBundles(BundleView.this);
                }
                l.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                // the list is shown by populateBundles
            }
        }));
    }

    public void setBundleViewListener(BundleViewListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads while fewer than three retries have run and returns false in every case.
     */
    boolean retryLoadBundles() {
        if (retryCount < 3) {
            retryCount++;
            loadBundles();
        }
        return false;
    }

    /**
     * Runs the subscription task on the shared thread pool, so several submissions can run at
     * once; with no category the list must hold at least one publication because its first entry
     * supplies the catalog id.
     */
    void submitPurchase(SubscriptionProduct bundle, List<Publication> publications, boolean submitToFirst) {
        SubscribeTask task = new SubscribeTask(invoiceCallback,
                bundle,
                publications,
                category == null ? publications.get(0).catalogId : category,
                submitToFirst);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static and handed the view explicitly; it runs on whichever thread calls it, and the
     * synchronous Rx chain fills bundles before dates are updated and the list is posted to the
     * main thread.
     */
    private static void populateBundles(final BundleView view) {

        if (view.bundles == null) {
            final Service service = ServiceRegistry.getDefault();
            ArrayList<SubscriptionProduct> allBundleItems;

            if (view.category == null) {
                allBundleItems = SubscriptionProduct.loadByServiceId(service.rowId);
            } else {
                allBundleItems = SubscriptionProduct.loadByServiceAndProduct(service.rowId, view.category);
            }

            if (view.bundles == null) {
                view.bundles = new ArrayList<SubscriptionProduct>();
            } else {
                view.bundles.clear();
            }

            if (allBundleItems == null) {
                allBundleItems = new ArrayList<SubscriptionProduct>();
            }
            Observable.from(allBundleItems).filter(new Func1() {
                @Override
                public Object call(Object o) {
                    SubscriptionProduct bundle = (SubscriptionProduct) o;

                    // A bundle with no catalog ids is dropped whatever the category.
                    boolean showItemInList = bundle.cids.size() != 0;

                    if (view.category != null) {
                        boolean shouldDisplayItem = false;

                        if (showItemInList) {

                            boolean isDateListBundle = bundle.isPrepaidIssueDateList();
                            boolean isPeriodicBundle = !isDateListBundle;

                            if (isPeriodicBundle) {
                                long userEnteredDate = view.cutoffTime;

                                // the field holds a relative offset like "1m" or "-7d"
                                String date = bundle.issueDateFrom;
                                // A minus anywhere in the offset makes it negative and the first
                                // character is skipped; "-7d" gives substring(1, 2) = "7", so
                                // seven days are subtracted, while "1m" and a bare "3" add one and
                                // three months.
                                int factor = date.contains("-") ? -1 : 1;
                                Calendar today = Calendar.getInstance();
                                if (date.endsWith("d")) {
                                    today.add(Calendar.DAY_OF_MONTH, factor * Integer.valueOf(date.substring(factor > 0 ? 0 : 1, date.indexOf("d"))));
                                } else {
                                    int monthIndex = date.indexOf("m");
                                    today.add(Calendar.MONTH, factor * Integer.valueOf(date.substring(factor > 0 ? 0 : 1, monthIndex == -1 ? date.length() : monthIndex)));
                                }
                                long bundleEndDate = today.getTime().getTime();

                                // show the bundle only if its offset date is before the cutoff time
                                if (bundleEndDate < userEnteredDate) {
                                    shouldDisplayItem = true;
                                }
                            } else {
                                // a bundle with a list of issue dates is always shown
                                shouldDisplayItem = true;
                            }
                        }


                        showItemInList = shouldDisplayItem;
                    }

                    return showItemInList;
                }
            }).subscribe(new Action1() {
                @Override
                public void call(Object o) {
                    final SubscriptionProduct bundle = (SubscriptionProduct) o;
                    view.bundles.add(bundle);
                }
            });
        }

        // Runs on every call, including those that reuse the cached list.
        BundleCatalog.updateBundleDates(view.bundles);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.bundleList.showBundles(view.bundles);
            }
        });
    }

    public interface BundleViewListener {
        void onSuccess();

        void onPurchase(SubscriptionProduct bundle, List<Publication> pubs);

        void onError();

        void onPaymentRequired();

        void onPromoInvalid();
    }

    /**
     * Task callbacks that update the invoice and forward outcomes; all but onStart and onFinished
     * post to the main thread and skip the listener when none is set.
     */
    private SubscribeTask.SubscriptionListener invoiceCallback = new SubscribeTask.SubscriptionListener() {
        @Override
        public final void onStart() {
            invoiceView.setLoading();
        }

        @Override
        public final void onFinished(boolean result) {
            // On success the receipt and confirm button replace the progress view; a false result
            // leaves the views as setLoading left them.
            if (result) {
                invoiceView.receiptView.setVisibility(View.VISIBLE);
                invoiceView.confirmButton.setVisibility(View.VISIBLE);
                invoiceView.progressView.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onSubscribed(final TitledItem title, final SubscriptionProduct bundle, final List<Publication> publications) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    invoiceView.setupInvoice(title, bundle, publications, mainHandler);
                    // In a horizontal layout the view scrolls so the new invoice comes into sight,
                    // mirroring the vertical scroll to the items view on selection.
                    if (rootView instanceof HorizontalScrollView) {
                        ((HorizontalScrollView) rootView).smoothScrollTo(invoiceView.getLeft(), 0);
                    }
                }
            });
        }

        @Override
        public final void onError() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            });
        }

        @Override
        public final void onSuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            });
        }

        @Override
        public final void onPaymentRequired() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPaymentRequired();
                    }
                }
            });
        }

        @Override
        public final void onBundleSelected(final SubscriptionProduct bundle, final List<Publication> publications) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPurchase(bundle, publications);
                    }
                }
            });
        }

        @Override
        public final void onPromoInvalid() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPromoInvalid();
                    }
                }
            });
        }
    };
}
