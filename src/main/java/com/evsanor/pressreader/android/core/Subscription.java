/*
 * Models a stored subscription and keeps the local subscriptions table in step with the servers.
 * Rows are read through fromCursor, refreshed per registered service by syncSubscriptions, and
 * changed by deleteOrder and createOrder, which send order requests and then re-sync.
 * syncSubscriptions and createOrder read the table before and after and pass both lists to
 * updateSubscriptionState, which updates the settings flag for whether any subscription exists.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.db.SubscriptionTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class Subscription {
    public String cid;
    public String country;
    public long id;
    public String language;
    public String serviceName;
    public String title;

    /**
     * Returns the first stored row for this cid and service, or null when there is none or the
     * cursor is null.
     */
    public static Subscription findByCid(String cid, Service service) {
        List<Subscription> result = fromCursor(SubscriptionTable.queryByCidAndService(cid, service));
        return result != null && result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Reads every remaining row into new objects, looking up column indexes once, and always
     * closes the cursor, even when reading throws; returns null only for a null cursor.
     */
    static List<Subscription> fromCursor(Cursor c) {
        if (c == null) return null;
        try {
            int idIndex = c.getColumnIndex("id");
            int serviceNameIndex = c.getColumnIndex("service_name");
            int cidIndex = c.getColumnIndex("cid");
            int titleIndex = c.getColumnIndex("title");
            int countryIndex = c.getColumnIndex("country");
            int languageIndex = c.getColumnIndex("language");
            List<Subscription> subs = new ArrayList<>();
            while (c.moveToNext()) {
                Subscription s = new Subscription();
                s.id = c.getLong(idIndex);
                s.serviceName = c.getString(serviceNameIndex);
                s.cid = c.getString(cidIndex);
                s.title = c.getString(titleIndex);
                s.country = c.getString(countryIndex);
                s.language = c.getString(languageIndex);
                subs.add(s);
            }
            return subs;
        } finally {
            c.close();
        }
    }

    /**
     * For each registered service, fetches all its subscriptions and replaces that service's rows;
     * a failure for one service is printed and the loop goes on, leaving that service's old rows
     * in place.
     */
    public static List<Subscription> syncSubscriptions() {
        List<Subscription> current = fromCursor(SubscriptionTable.queryAll());
        List<Service> services = ServiceRegistry.getAll();
        for (Service s : services) {
            try {
                List<Subscription> subs = new ArrayList<>();
                HttpRequestHelper request = new HttpRequestHelper("get-subscriptions");
                request.extraXml = "<subscription-type>All</subscription-type>";
                // The SAX listener appends one object per subscription element to subs while the
                // response is parsed.
                request.responseElement.getChild("subscription").setStartElementListener(
                        new SubscriptionStartListener(s, subs));
                request.send(s);
                SQLiteDatabase db = DatabaseHelper.getDatabase();
                if (db != null) {
                    // Replace the stored subscriptions of this service with the fetched ones.
                    try {
                        db.beginTransaction();
                        SubscriptionTable.deleteSubscriptions(db, s);
                        SubscriptionTable.saveSubscriptions(db, subs);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Ending without setTransactionSuccessful rolls back, so a failed save
                        // keeps the old rows.
                        db.endTransaction();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Read again after all services so the settings flag reflects the combined table.
        List<Subscription> latest = fromCursor(SubscriptionTable.queryAll());
        updateSubscriptionState(current, latest);
        return latest;
    }

    /**
     * Sends a delete-order for this id to the service named by serviceName and removes the local
     * row. Returns false only when sending throws; a failed local delete is printed and still
     * returns true.
     */
    public final boolean deleteOrder(boolean isResubscribe, boolean keepParent) {
        HttpRequestHelper helper = new HttpRequestHelper("delete-order");
        String xml = "<item-id>" + id + "</item-id>";
        if (isResubscribe) {
            // Example: id 42, cid X, resubscribe with keepParent gives extraXml
            // <item-id>42</item-id> <CID>X</CID> <include-supplements>1</include-supplements>
            // <keep-parent>1</keep-parent>.
            xml += " <CID>" + cid + "</CID> <include-supplements>1</include-supplements>";
            if (keepParent) {
                xml += " <keep-parent>1</keep-parent>";
            }
        }
        helper.extraXml = xml;
        try {
            helper.send(ServiceRegistry.getByName(serviceName));
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            try {
                // The id is a long, so the where clause always holds a plain number.
                db.delete("subscriptions", "id = " + id, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isResubscribe) {
                // Resubscribing re-syncs so the rows the server now holds are stored.
                syncSubscriptions();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs executeOrder on the AsyncTask thread pool and reports on the main thread: onSuccess
     * when it returns null, onError with its message otherwise.
     */
    public static void createOrder(final String cid, final boolean isResubscribe, final boolean keepParent, final boolean forSubscription, final boolean includeSupplements, final Service service, final OrderCallback callback) {
        new AsyncTask() {
            @Override protected final Object doInBackground(Object[] params) {
                return executeOrder();
            }

            @Override protected final void onPostExecute(Object object) {
                String errorMessage = (String) object;
                if (errorMessage == null) {
                    callback.onSuccess();
                    return;
                }
                callback.onError(errorMessage);
            }

            // Returns the error message, or null on success.
            private String executeOrder() {
                List<Subscription> oldSubscriptions = fromCursor(
                        SubscriptionTable.queryAll());
                // Any existing order for the same cid and service is deleted first, and its result
                // is ignored.
                Subscription oldSubscription = findByCid(cid, service);
                if (oldSubscription != null) {
                    oldSubscription.deleteOrder(isResubscribe, keepParent);
                }

                if (forSubscription) {
                    try {
                        String mCid = cid;
                        boolean isMonthly = includeSupplements;
                        try {
                            String str;
                            Calendar startDate = Calendar.getInstance();
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                            Holder<String> error = new Holder<>();
                            str = "<activation-id>" + service.clientNumber + "</activation-id>";
                            str = str + "<CID>" + mCid + "</CID>";
                            str = str + "<subscribe-only>1</subscribe-only>";
                            str = str + "<start-date>" + sdf.format(startDate.getTime()) + "</start-date>";
                            // Field 1 is Calendar.YEAR, so the end date is one year after today,
                            // both formatted MM/dd/yyyy in US locale.
                            startDate.add(1, 1);
                            str = str + "<end-date>" + sdf.format(startDate.getTime()) + "</end-date>";
                            // includeSupplements becomes 1 or 0; the order asks for no print
                            // copies and delivery on every weekday.
                            str = str + String.format(Locale.US, "<include-supplements>%s</include-supplements>", new Object[] { isMonthly ? "1" : "0" });
                            str = (str +
                                    "<print-copies>0</print-copies>" +
                                    "<schedule-Mon>1</schedule-Mon>" +
                                    "<schedule-Tue>1</schedule-Tue>" +
                                    "<schedule-Wed>1</schedule-Wed>" +
                                    "<schedule-Thu>1</schedule-Thu>" +
                                    "<schedule-Fri>1</schedule-Fri>" +
                                    "<schedule-Sat>1</schedule-Sat>" +
                                    "<schedule-Sun>1</schedule-Sun>");
                            HttpRequestHelper request = new HttpRequestHelper("create-order2");
                            // The listener stores the status element's text into error; any value
                            // other than exactly AddOrder OK, including no status at all, counts
                            // as failure.
                            request.responseElement.getChild("status").setEndTextElementListener(
                                    new SubscriptionEndListener(error));
                            request.extraXml = str;
                            request.send(service);
                            if (!"AddOrder OK".equals(error.value)) {
                                throw new HttpRequestHelper.ResponseException(-1, "Failed");
                            }
                        } catch (HttpRequestHelper.ResponseException e) {
                            // Response errors reach the outer catch and become the returned
                            // message; any other exception is printed and the code still syncs and
                            // reports success.
                            throw e;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        syncSubscriptions();
                    } catch (HttpRequestHelper.ResponseException e3) {
                        return e3.getMessage();
                    }
                }
                List<Subscription> newSubscriptions = fromCursor(SubscriptionTable.queryAll());
                updateSubscriptionState(oldSubscriptions, newSubscriptions);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * Clears the flag when no subscriptions remain, sets it when the table went from empty to
     * non-empty, and otherwise leaves it unchanged; both lists must be non-null.
     */
    static void updateSubscriptionState(List<Subscription> oldSubscriptions, List<Subscription> newSubscriptions) {
        if (newSubscriptions.isEmpty()) {
            PressReaderApplication.instance.getSettings().setHasSubscriptions(false, false);
        } else if (oldSubscriptions.isEmpty()) {
            PressReaderApplication.instance.getSettings().setHasSubscriptions(true, false);
        }
    }

    public interface OrderCallback {
        void onError(String str);

        void onSuccess();
    }
}
