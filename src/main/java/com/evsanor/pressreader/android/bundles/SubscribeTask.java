/*
 * Runs a bundle purchase or a price quote off the main thread and reports the outcome through a
 * SubscriptionListener. In subscribe mode it calls the promo purchase service and maps the
 * returned label to success, payment required, bundle reselection, invalid promo or error.
 * Otherwise it passes a quote to onSubscribed, using the bundle's own price for non-flexible
 * bundles. onStart and onFinished run on the main thread, while the outcome callbacks are made
 * from doInBackground on the background thread.
 */
package com.evsanor.pressreader.android.bundles;

import android.os.AsyncTask;
import android.util.Pair;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.KeyValue;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.catalog.TitledItem;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class SubscribeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Set only for flexible bundles, as each chosen publication's catalog id paired with its
     * latest issue date; null otherwise.
     */
    private List<Pair<String, Date>> prepaidDates;
    private String email;
    private String promoCode;
    private TitledItem result;
    private String bundleId;
    /**
     * The bundle's product id converted by ParseUtils.parseIntOrDefault, with 0 as the default.
     */
    private int accountId;
    private boolean subscribe;
    private SubscriptionProduct bundle;
    private List<Publication> bundleItems;
    private SubscriptionListener listener;

    @Override
    protected Void doInBackground(Void... params) {
        return subscribe();
    }

    public SubscribeTask(SubscriptionListener listener, SubscriptionProduct bundle, List<Publication> bundleItems,
            String email, boolean subscribe) {
        this.listener = listener;
        this.prepaidDates = bundle.flexible ? toPairs(bundleItems) : null;
        this.bundleId = bundle.productId;
        this.email = email;
        // This class never assigns any other promo code, so null is always sent.
        this.promoCode = null;
        this.subscribe = subscribe;
        this.accountId = ParseUtils.parseIntOrDefault(this.bundleId, 0);
        this.bundle = bundle;
        this.bundleItems = bundleItems;
        // Non-flexible bundles get a ready result holding their price, so quote mode makes no
        // server call for them.
        if (!bundle.flexible) {
            this.result = new KeyValue("", bundle.bundlePrice);
        }
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    private Void subscribe() {
        final Service defaultService = ServiceRegistry.getDefault();
        if (subscribe) {
            try {
                // After a failed call, result may still hold the preset price of a non-flexible
                // bundle; its label is empty and matches none of the checks below.
                result = WebServiceApi.purchaseBundleWithPromo(accountId, prepaidDates, email, promoCode);
            } catch (Exception e) {
                e.printStackTrace();
                notifyError();
            }
            if (result != null) {
                // Any label containing "OK:" counts as success; a label that matches no case
                // produces no outcome callback, only onFinished.
                if (result.getLabel().contains("OK:")) {
                    listener.onSuccess();
                } else if ("cannot create subscription".equals(result.getLabel())
                        || "credit card required".equals(result.getLabel())) {
                    // For the two refusal messages, a default service of the first type leads to a
                    // payment request, and any other service reopens the bundle choice.
                    if (defaultService != null && defaultService.isFirstType()) {
                        listener.onPaymentRequired();
                    } else {
                        listener.onBundleSelected(bundle, bundleItems);
                    }
                } else if (result.getLabel().toLowerCase().startsWith("Promocode not applied:".toLowerCase())) {
                    listener.onPromoInvalid();
                }
            } else {
                notifyError();
            }
        } else {
            // In quote mode the price is fetched only for flexible bundles; a failed call is
            // logged and onSubscribed receives null.
            if (result == null) {
                try {
                    result = WebServiceApi.purchaseBundle(accountId, prepaidDates);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            listener.onSubscribed(result, bundle, bundleItems);
        }
        return null;
    }

    /**
     * Builds the pairs in the order of the given list.
     */
    private static List<Pair<String, Date>> toPairs(List<Publication> list) {
        List<Pair<String, Date>> pairs = new ArrayList<>();
        for (Publication issue : list) {
            pairs.add(new Pair<>(issue.catalogId, issue.latestDate));
        }
        return pairs;
    }

    private void notifyError() {
        listener.onError();
    }

    @Override
    protected void onPostExecute(Void params) {
        listener.onFinished(subscribe);
    }

    public interface SubscriptionListener {
        void onStart();

        void onBundleSelected(SubscriptionProduct bundle, List<Publication> bundleItems);

        void onSubscribed(TitledItem result, SubscriptionProduct bundle, List<Publication> bundleItems);

        void onFinished(boolean subscribe);

        void onError();

        void onSuccess();

        void onPaymentRequired();

        void onPromoInvalid();
    }
}
