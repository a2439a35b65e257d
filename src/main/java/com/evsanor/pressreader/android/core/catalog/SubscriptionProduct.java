/*
 * Models a purchasable bundle of publications. Products are parsed from SAX attributes or loaded
 * from bundle tables, and each loaded product gets its catalog ids, their titles and the matching
 * publications, queried through the catalog repository for the default service. The billing cycle
 * is derived from the flexible flag and the product type. A static table, read once from resources
 * when the class loads, maps international currency names to display labels.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.res.Resources;
import android.database.Cursor;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.db.BundleDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToBundlesTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public final class SubscriptionProduct extends CatalogItem {

    public ProductType productType;

    public String productId;

    public String productName;

    public String itunesProductId;

    public String bundlePrice;

    public String currency;

    public boolean renewable;

    public boolean renewableInAppStore;

    public boolean flexible;

    public boolean subscription;

    public Date bundleStartDate;

    public String issueDateFrom;

    public String issueDateTo;

    public boolean trialAvailable;

    public int issuesLimit;

    public String prepaidIssuesExpiredAfter;

    public List<String> cids;

    public List<PriceOverride> groups;

    public List<Publication> publications;

    public Boolean purchasable = null;

    public ArrayList<Subscription> extras = null;

    /**
     * Ordered map from catalog id to title; readCursor fills it from the newspapers-to-bundles
     * table and builds cids from its keys.
     */
    private LinkedHashMap<String, String> cidTitles;

    public long rowId;

    public static Map<String, String> currencyLabels = new HashMap<>();

    static {
        // Pairs the two resource arrays by index, so the label array must be at least as long as
        // the name array; a repeated name keeps the last label.
        Resources res = PressReaderApplication.instance.getResources();
        String[] currencyNames = res.getStringArray(R.array.currency_international_name);
        String[] currencyLabels = res.getStringArray(R.array.currency_label);
        int i = 0;
        for (String name : currencyNames) {
            SubscriptionProduct.currencyLabels.put(name, currencyLabels[i++]);
        }
    }

    /**
     * Both loaders return null, not an empty list, when the cursor is null or yields no rows.
     */
    public static ArrayList<SubscriptionProduct> loadByServiceAndProduct(long serviceId, String productId) {
        return readCursor(NewspapersToBundlesTable.queryBundles(serviceId, productId));
    }

    public static ArrayList<SubscriptionProduct> loadByServiceId(long serviceId) {
        return readCursor(BundleDao.queryBundles(serviceId));
    }

    /**
     * Returns the first loaded product, or null when none is found.
     */
    public static SubscriptionProduct findByServiceAndProduct(long serviceId, String productId) {
        ArrayList<SubscriptionProduct> result = readCursor(BundleDao.queryBundleByProduct(serviceId, productId));
        if ((result == null) || (result.size() == 0))
            return null;

        return result.get(0);
    }

    /**
     * Closes the cursor in all cases; the default service is fetched once and scopes the
     * publication queries below.
     */
    private static ArrayList<SubscriptionProduct> readCursor(Cursor c) {
        if (c == null)
            return null;

        ArrayList<SubscriptionProduct> result = null;

        Service service = ServiceRegistry.getDefault();

        try {
            int idxService = c.getColumnIndex("service_id");
            int idxProductId = c.getColumnIndex("product_id");
            int idxProductName = c.getColumnIndex("product_name");
            int idxProductType = c.getColumnIndex("product_type");
            int idxDateFrom = c.getColumnIndex("issue_date_from");
            int idxDateTo = c.getColumnIndex("issue_date_to");
            int idxIsFlexible = c.getColumnIndex("is_flexible");
            int idxIsRenewable = c.getColumnIndex("is_renewable");
            int idxIsRenewableInAppstore = c.getColumnIndex("is_renewable_in_appstore");
            int idxIsSubscription = c.getColumnIndex("is_subscription");
            int idxBundleStartDate = c.getColumnIndex("bundle_start_date");
            int idxIssuesLimit = c.getColumnIndex("issues_limit");
            int idxPrepaidIssuesExpiredAfter = c.getColumnIndex("prepaid_issues_expired_after");
            int idxItunesProductId = c.getColumnIndex("itunes_product_id");
            int idxCurrency = c.getColumnIndex("currency");
            int idxBundlePrice = c.getColumnIndex("bundle_price");

            while (c.moveToNext()) {
                SubscriptionProduct bundle = new SubscriptionProduct();
                // itemId holds the service row id from service_id, just as fromXml stores its
                // service row id argument there.
                bundle.itemId = c.getLong(idxService);
                bundle.productId = c.getString(idxProductId);
                bundle.productName = c.getString(idxProductName);
                // The column stores the enum ordinal; for example, 2 maps to PrepaidIssues.
                bundle.productType = ProductType.values()[c.getInt(idxProductType)];
                bundle.issueDateFrom = c.getString(idxDateFrom);
                bundle.issueDateTo = c.getString(idxDateTo);
                // Stored integers map to flags: zero is false and any other value is true.
                bundle.flexible = c.getInt(idxIsFlexible) != 0;
                bundle.renewable = c.getInt(idxIsRenewable) != 0;
                bundle.renewableInAppStore = c.getInt(idxIsRenewableInAppstore) != 0;
                bundle.subscription = c.getInt(idxIsSubscription) != 0;

                bundle.bundleStartDate = parseDate(c.getString(idxBundleStartDate));

                bundle.issuesLimit = c.getInt(idxIssuesLimit);
                bundle.prepaidIssuesExpiredAfter = c.getString(idxPrepaidIssuesExpiredAfter);
                bundle.itunesProductId = c.getString(idxItunesProductId);
                bundle.currency = c.getString(idxCurrency);
                bundle.bundlePrice = c.getString(idxBundlePrice);

                bundle.cidTitles = NewspapersToBundlesTable.getNewspaperTitles(ServiceRegistry.getDefault().rowId, bundle.productId);
                // cids is a separate ArrayList copied from the key set, so it can be appended to
                // independently of the map.
                bundle.cids = new ArrayList<>(bundle.cidTitles.keySet());
                // A fresh filter restricted to the default service and these cids selects the
                // bundle's publications from the repository.
                NewspaperFilter filter = new NewspaperFilter();
                filter.setService(service);
                filter.cids = bundle.cids;
                bundle.publications = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);

                // The result list is created on the first row, which is why a cursor with no rows
                // gives null.
                if (result == null)
                    result = new ArrayList<>();
                result.add(bundle);

                // A bundle without listed titles may cover every publication of the service
                if (bundle.cidTitles.size() == 0) {
                    // Only when the cids table holds the literal "all" entry are cids and titles
                    // filled from every publication of the service; that query asks only for the
                    // cid and title columns.
                    ArrayList<String> cids = NewspapersToBundlesTable.queryCids(service.rowId, bundle.productId);
                    if (cids != null && cids.size() > 0) {
                        if (cids.contains("all")) {
                            NewspaperFilter f = new NewspaperFilter();
                            f.setService(service);
                            f.columns = new String[] {"cid", "title"};
                            for (Publication p : PressReaderApplication.instance.getCatalogRepository().queryFiltered(f)) {
                                bundle.cids.add(p.catalogId);
                                bundle.cidTitles.put(p.catalogId, p.title);
                            }
                        }
                    }
                }
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Builds a product from one SAX element. itemId is the caller's service row id, and cids,
     * titles and publications are left unset.
     */
    public static SubscriptionProduct fromXml(long serviceRowId, Attributes attrs) {
        SubscriptionProduct product = new SubscriptionProduct();
        product.itemId = serviceRowId;
        product.productId = attrs.getValue("product-id");
        product.productName = attrs.getValue("product-name");
        // valueOf matches enum names exactly, so an unknown, differently cased or missing
        // product-type becomes Undefined.
        try {
            product.productType = ProductType.valueOf(attrs.getValue("product-type"));
        }
        catch (Exception e) {
            product.productType = ProductType.Undefined;
        }

        // Value and type are joined with no separator; for example, "3" and "x" give "3x".
        product.issueDateFrom = attrs.getValue("issue-date-from") + attrs.getValue("issue-date-from-type");
        product.issueDateTo = attrs.getValue("issue-date-to") + attrs.getValue("issue-date-to-type");

        product.flexible = parseFlag(attrs.getValue("is-flexible"));
        product.renewable = parseFlag(attrs.getValue("is-renewable"));
        product.renewableInAppStore = parseFlag(attrs.getValue("is-renewable-in-appstore"));
        product.subscription = parseFlag(attrs.getValue("is-subscription"));
        product.bundleStartDate = parseDate(attrs.getValue("bundle-start-date"));

        // Read as decimal, with 0 when the text is empty or not a number.
        product.issuesLimit = parseIntOrDefault(attrs.getValue("issues-limit"), 10, 0);
        product.prepaidIssuesExpiredAfter = attrs.getValue("prepaid-issues-expired-after");

        product.itunesProductId = attrs.getValue("itunes-product-id");
        product.currency = attrs.getValue("currency");
        product.bundlePrice = attrs.getValue("bundle-price");

        return product;
    }

    /**
     * Ordinals are stored in the product_type column, so inserting or reordering constants changes
     * how stored rows are read.
     */
    public enum ProductType {
        Undefined,

        PrepaidIssueDates,
        PrepaidIssues,
        PrepaidIssueDateList
    }

    /**
     * productType must be set, since equals is called on it.
     */
    public final boolean isPrepaidIssueDateList() {
        return productType.equals(ProductType.PrepaidIssueDateList);
    }

    public enum BillingCycle {
        Monthly, Flexible, SingleCopy
    }

    /**
     * A non-flexible product is Monthly whatever its type. A flexible one is SingleCopy for
     * PrepaidIssueDateList and Flexible for every other type.
     */
    public final BillingCycle getBillingCycle() {
        if (!flexible)
            return BillingCycle.Monthly;

        return isPrepaidIssueDateList() ? BillingCycle.SingleCopy : BillingCycle.Flexible;
    }
}
