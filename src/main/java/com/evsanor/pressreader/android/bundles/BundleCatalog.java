/*
 * Keeps a per-service cache of the bundle catalog. It fetches the bundle list and the bundle
 * groups from the web service, replaces the service's bundle rows in the local database and stores
 * the groups as XML in the default preferences. Instances are cached by service row id through
 * getInstance, which also creates the static expiry and period tables that updateBundleDates fills
 * and that isExpired and filterByRanges read, so getInstance must run before those static methods.
 * Updates run as a background task gated by a 24-hour freshness check, retry after one minute when
 * offline or failing, and notify a listener on success. A clearCatalog call made during an update
 * is deferred until the task finishes.
 */
package com.evsanor.pressreader.android.bundles;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Pair;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.catalog.DelimitedValues;
import com.evsanor.pressreader.android.core.catalog.IssueInfo;
import com.evsanor.pressreader.android.core.catalog.PriceOverride;
import com.evsanor.pressreader.android.core.catalog.Subscription;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.catalog.db.BundleDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToBundlesTable;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public final class BundleCatalog {
    /**
     * Cache of catalogs keyed by service row id; clearCatalog removes an entry so that the next
     * getInstance builds a fresh catalog.
     */
    private static HashMap<Long, BundleCatalog> instances;
    /**
     * Parses subscription start and end values in year-month-day form and is shared by every call
     * to parseDate.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Latest known end date for each product id, with one pair per id; it is a list, so lookups
     * scan it in order.
     */
    private static ArrayList<Pair<String, Date>> expiryDates;
    /**
     * Every start/end period recorded for each product id, used by filterByRanges to exclude
     * issues.
     */
    private static HashMap<String, ArrayList<Pair<Date, Date>>> dateRanges;
    /**
     * True while the background fetch runs; it blocks a second startUpdate and makes clearCatalog
     * defer itself.
     */
    protected volatile boolean updating;
    /**
     * Set when clearCatalog is called during an update; the finishing task then runs the clear
     * instead of saving the update time.
     */
    protected volatile boolean updateRequested;
    protected Handler retryHandler;
    protected UpdateListener listener;
    /**
     * Cached answer of hasNoBundles: null means not yet counted, and true means this service has
     * no bundle rows.
     */
    protected Boolean catalogLoaded;
    protected Service service;
    /**
     * Running counter used as each parsed bundle's row id so the stored rows keep the server's
     * order; it is reset at the start of every fetch.
     */
    private long bundleOrder;

    public final void setListener(UpdateListener l) {
        this.listener = l;
    }

    public final void clearListener() {
        this.listener = null;
    }

    /**
     * Unlike getInstance, this does not cache the instance, and when no bundles are stored the
     * fetch runs synchronously on the calling thread rather than in a background task.
     */
    public static BundleCatalog create(Service service) {
        if (service == null) {
            return null;
        }
        return new BundleCatalog(service, (byte) 0);
    }

    /**
     * Starts a background update when the catalog is stale or empty.
     */
    private BundleCatalog(Service service) {
        this.service = service;
        if (needsUpdate()) {
            startUpdate();
        }
    }

    /**
     * The byte parameter only tells the two constructors apart; this one fetches directly when
     * nothing is stored and ignores the result of that fetch.
     */
    private BundleCatalog(Service service, byte t) {
        this.service = service;
        if (hasNoBundles()) {
            fetchBundles();
        }
    }

    public final boolean needsUpdate() {
        SharedPreferences settings = PressReaderApplication.instance.getSettings().getDefaultPrefs();
        String key = "BundleCatalogUpdateDate_" + this.service.rowId;
        // The catalog is stale once 86,400,000 ms (24 hours) have passed since the stored update
        // time. A missing key reads as 0, so a service that was never updated always needs an
        // update, as does one with no bundle rows.
        return new Date().getTime() - settings.getLong(key, 0) >= 24 * 60 * 60 * 1000
                || hasNoBundles();
    }

    // Marks the bundles the user owns and records the latest expiry and all periods of each.
    public static void updateBundleDates(ArrayList<SubscriptionProduct> bundles) {
        // Subscriptions the user holds under the default service, keyed by product id.
        HashMap<String, ArrayList<Subscription>> userBundles = WebServiceApi.getUserBundles(ServiceRegistry.getDefault());
        // Both static tables are rebuilt from scratch on each call; they must already exist, which
        // getInstance ensures.
        expiryDates.clear();
        dateRanges.clear();
        if (bundles != null) {
            for (SubscriptionProduct bundle : bundles) {
                final String key = bundle.productId;
                if (userBundles.containsKey(key)) {
                    bundle.purchasable = true;
                    bundle.extras = userBundles.get(key);
                    for (Subscription sub : bundle.extras) {
                        final String productId = sub.productId;
                        // The start and end of a period are read from the transactionId and
                        // receiptToken fields; values that cannot be parsed become the current
                        // time.
                        Date s = parseDate(sub.transactionId);
                        Date e = parseDate(sub.receiptToken);
                        Pair<String, Date> existingDate = null;
                        // Linear search for the entry already recorded for this product id.
                        for (Pair<String, Date> expiryDate : expiryDates) {
                            if (expiryDate.first.equals(productId)) {
                                existingDate = expiryDate;
                                break;
                            }
                        }
                        if (existingDate == null) {
                            expiryDates.add(new Pair<>(productId, e));
                            dateRanges.put(productId, new ArrayList<Pair<Date, Date>>());
                            dateRanges.get(productId).add(new Pair<>(s, e));
                        } else {
                            // Only the later end is kept. If a product has a period ending at E1
                            // and then one ending later at E2, E2 replaces E1 and moves to the end
                            // of the list, while both periods stay in dateRanges.
                            if (e.compareTo(existingDate.second) > 0) {
                                expiryDates.remove(existingDate);
                                expiryDates.add(new Pair<>(productId, e));
                            }
                            dateRanges.get(productId).add(new Pair<>(s, e));
                        }
                        // For non-flexible bundles the flag reflects the last subscription
                        // processed: it is true only when the current time lies strictly between
                        // that subscription's start and end.
                        if (!bundle.flexible) {
                            Date now = new Date();
                            bundle.trialAvailable = now.after(s) && now.before(e);
                        }
                    }
                } else {
                    bundle.purchasable = false;
                }
            }
        }
    }

    public static boolean isExpired(String bundleId) {
        Date e = null;
        // The loop has no break, so if an id appeared twice the last pair would win;
        // updateBundleDates keeps one pair per id.
        for (Pair<String, Date> expiryDate : expiryDates) {
            if (expiryDate.first.equals(bundleId)) {
                e = expiryDate.second;
            }
        }
        // An unknown bundle counts as expired, as does one whose end is before now; an end equal
        // to the current time is not expired.
        return e == null || e.compareTo(new Date()) < 0;
    }

    // Keeps only the issues that fall outside every recorded period of the given bundle.
    public static List<IssueInfo> filterByRanges(List<IssueInfo> dates, String key) {
        ArrayList<Pair<Date, Date>> ranges = dateRanges.get(key);
        // Without recorded periods the same list object is returned, not a copy.
        if (ranges == null) {
            return dates;
        }
        List<IssueInfo> validDates = new ArrayList<>();
        for (IssueInfo issueInfo : dates) {
            boolean issueInRange = false;
            for (Pair<Date, Date> range : ranges) {
                // Both bounds are inclusive, so an issue dated exactly on a period's start or end
                // counts as inside it and is dropped.
                if (issueInfo.date.compareTo(range.first) >= 0 && issueInfo.date.compareTo(range.second) <= 0) {
                    issueInRange = true;
                    break;
                }
            }
            if (!issueInRange) {
                validDates.add(issueInfo);
            }
        }
        return validDates;
    }

    public final void startUpdate() {
        // Only one fetch runs at a time; calls made while one is in flight are dropped, not
        // queued.
        if (updating) {
            return;
        }
        // When offline, the update is tried again in one minute without setting updating.
        if (!NetworkUtils.isConnected()) {
            scheduleRetry();
            return;
        }
        updating = true;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return fetchBundles();
            }

            @Override
            protected void onPostExecute(Boolean success) {
                updating = false;
                // A clear requested during the fetch takes priority: the new data is deleted and
                // no update time is saved, so the next getInstance fetches again.
                if (updateRequested) {
                    clearCatalog();
                    return;
                }
                if (!success) {
                    scheduleRetry();
                    return;
                }
                // Saving the current time restarts the 24-hour window that needsUpdate checks.
                PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().putLong(getUpdateDateKey(),
                        new Date().getTime()).commit();
                // Makes hasNoBundles count the rows again on its next call, since the fetch may
                // have changed them.
                catalogLoaded = null;
                if (listener != null) {
                    listener.onCatalogUpdated();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private String getUpdateDateKey() {
        return "BundleCatalogUpdateDate_" + this.service.rowId;
    }

    private void scheduleRetry() {
        // new Handler() binds to the calling thread's Looper, so the first scheduleRetry must come
        // from a thread that has one, such as the main thread.
        if (retryHandler == null) {
            retryHandler = new Handler();
        }
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                startUpdate();
            }
        };
        // Each call posts another retry; overlapping retries are absorbed by the updating check in
        // startUpdate.
        retryHandler.postDelayed(retry, 60 * 1000);
    }

    public final void clearCatalog() {
        // The clear is deferred while a fetch runs; onPostExecute calls this method again once the
        // task ends.
        if (updating) {
            updateRequested = true;
            return;
        }
        updateRequested = false;
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db != null) {
            try {
                db.beginTransaction();
                // Join rows are deleted before the bundles themselves, inside one transaction, so
                // a failure leaves both tables as they were.
                NewspapersToBundlesTable.deleteByServiceId(db, service.rowId);
                BundleDao.deleteBundles(db, service.rowId);
                db.setTransactionSuccessful();
                // Marks the catalog as empty so hasNoBundles answers without a query.
                catalogLoaded = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        // Dropping the cached instance and the stored update time means the next getInstance
        // creates a new catalog that sees itself as stale and fetches again.
        instances.remove(service.rowId);
        PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().remove(getUpdateDateKey()).commit();
    }

    private boolean hasNoBundles() {
        if (catalogLoaded == null) {
            // Counts this service's rows in the bundles table once; later calls use the cached
            // value until it is reset.
            catalogLoaded = BundleDao.count2("bundles", "service_id=?", new String[]{String.valueOf(service.rowId)}) == 0;
        }
        return catalogLoaded;
    }

    private boolean fetchBundles() {
        final Service bundleService = service;
        // Holds the bundle currently being parsed so the nested item listener can attach price
        // overrides to it.
        final Holder<SubscriptionProduct> holder = new Holder<>();
        final List<DelimitedValues> bundleGroups = new ArrayList<>();
        final List<SubscriptionProduct> bundles = new ArrayList<>();
        HttpRequestHelper helper = new HttpRequestHelper("get-bundles");
        bundleOrder = 0;
        // The listeners below only collect data and fire during helper.send, so they must be
        // registered before it is called.
        android.sax.Element root = helper.responseElement;
        android.sax.Element bundlesEl = root.getChild("bundles");
        android.sax.Element bundle = bundlesEl.getChild("bundle");
        bundle.setStartElementListener(new android.sax.StartElementListener() {
            @Override
            public void start(Attributes xml) {
                // Each bundle element starts a new product with the next order number and an empty
                // group list for its items.
                holder.value = SubscriptionProduct.fromXml(bundleService.rowId, xml);
                holder.value.rowId = bundleOrder++;
                bundles.add(holder.value);
                holder.value.groups = new ArrayList<>();
            }
        });
        android.sax.Element cids = bundle.getChild("cids");
        android.sax.Element issue = cids.getChild("item");
        issue.setStartElementListener(new android.sax.StartElementListener() {
            @Override
            public void start(Attributes xml) {
                // Each cids/item child becomes a price override of the enclosing bundle; this
                // listener hangs under the bundle element, so holder.value is already set when it
                // runs.
                PriceOverride pr = new PriceOverride(xml);
                holder.value.groups.add(pr);
            }
        });
        android.sax.Element bundleGroupsElement = root.getChild("bundle-groups");
        android.sax.Element bundleGroup = bundleGroupsElement.getChild("bundle-group");
        bundleGroup.setStartElementListener(new android.sax.StartElementListener() {
            @Override
            public void start(Attributes xml) {
                // Group names and their bundle id lists are kept raw until the database write
                // succeeds.
                bundleGroups.add(new DelimitedValues(xml.getValue("name"), xml.getValue("bundleIds")));
            }
        });
        SQLiteDatabase db;
        try {
            // Sends the request and parses the response, firing the listeners above. A network or
            // parse exception lands in the outer catch, and the fetch reports failure without
            // touching the database.
            helper.send(bundleService);
            db = DatabaseHelper.getDatabase();
            if (db == null) {
                return false;
            }
            try {
                db.beginTransaction();
                // The service's old rows are replaced wholesale: join rows are deleted first, then
                // the bundles, and then the new bundles are inserted.
                NewspapersToBundlesTable.deleteByServiceId(db, service.rowId);
                BundleDao.deleteBundles(db, service.rowId);
                BundleDao.insertBundles(db, bundles);
                // The transaction is marked successful before the groups are written, so
                // endTransaction still commits the bundle rows if writing the groups throws and
                // false is returned.
                db.setTransactionSuccessful();
                if (bundleGroups.size() > 0) {
                    String groupString = "";
                    for (DelimitedValues g : bundleGroups) {
                        // Group names are URL-encoded so that quotes or markup characters cannot
                        // break the attribute, and BundleListAdapter decodes them for display; the
                        // id lists are stored as received.
                        groupString += String.format("<bundle-group name=\"%s\" bundleIds=\"%s\"/>",
                                URLEncoder.encode(g.key), g.rawValues);
                    }
                    String xml = String.format("<bundle-groups>%s</bundle-groups>", groupString);
                    PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().putString("BundleGroups", xml).commit();
                } else {
                    // When the response has no groups, any older stored groups are removed so the
                    // adapter falls back to grouping by billing cycle.
                    PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().remove("BundleGroups").commit();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                db.endTransaction();
                return false;
            } catch (Throwable t) {
                db.endTransaction();
                throw t;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The data is already stored; a failure while closing the transaction does not fail the update.
        try {
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private static Date parseDate(String date) {
        Date result;
        try {
            // A value that cannot be parsed becomes the current time instead of failing the whole
            // update.
            result = dateFormat.parse(date);
        } catch (ParseException e) {
            result = new Date();
        }
        return result;
    }

    public static BundleCatalog getInstance(Service service) {
        if (service == null) {
            return null;
        }
        // The static tables are created lazily here, and the other static methods rely on this
        // having run.
        if (instances == null) {
            instances = new HashMap<>();
        }
        if (expiryDates == null) {
            expiryDates = new ArrayList<>();
        }
        if (dateRanges == null) {
            dateRanges = new HashMap<>();
        } else if (instances.containsKey(service.rowId)) {
            return instances.get(service.rowId);
        }
        // Constructing the instance may start a background update.
        BundleCatalog instance = new BundleCatalog(service);
        instances.put(service.rowId, instance);
        return instance;
    }

    /**
     * Called on the main thread after a successful background update.
     */
    public interface UpdateListener {
        void onCatalogUpdated();
    }

}
