/*
 * Writes, deletes and reads subscription bundle rows in the bundles table, each tied to a service
 * id. insertBundles also writes each bundle's newspaper links through NewspapersToBundlesTable,
 * while deleteBundles removes only rows from bundles itself. The query methods return cursors
 * sorted by product name, or null when BaseDao cannot reach a database.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;

import java.util.Collection;

public final class BundleDao extends BaseDao {

    public static void insertBundles(SQLiteDatabase db, Collection<SubscriptionProduct> bundles) {
        // One ContentValues is reused for every bundle; clear() on each pass stops a value from
        // the previous bundle carrying over into the next row.
        ContentValues values = new ContentValues();
        for (SubscriptionProduct bundle : bundles) {
            values.clear();
            values.put("service_id", bundle.getItemId());
            values.put("product_id", bundle.productId);
            values.put("product_name", bundle.productName);
            // The enum ordinal is stored, so reordering the product type constants changes how
            // existing rows read back.
            values.put("product_type", bundle.productType.ordinal());
            values.put("issue_date_from", bundle.issueDateFrom);
            values.put("issue_date_to", bundle.issueDateTo);
            values.put("is_flexible", bundle.flexible);
            values.put("is_renewable", bundle.renewable);
            values.put("is_renewable_in_appstore", bundle.renewableInAppStore);
            values.put("is_subscription", bundle.subscription);
            // bundleStartDate must be non-null; its toString text is what gets stored.
            values.put("bundle_start_date", bundle.bundleStartDate.toString());
            values.put("issues_limit", bundle.issuesLimit);
            values.put("prepaid_issues_expired_after", bundle.prepaidIssuesExpiredAfter);
            values.put("itunes_product_id", bundle.itunesProductId);
            values.put("currency", bundle.currency);
            values.put("bundle_price", bundle.bundlePrice);
            values.put("order_num", bundle.rowId);
            db.insert("bundles", null, values);
            // The links are written right after each bundle row, using the same database handle.
            NewspapersToBundlesTable.insertBundleEntries(db, bundle);
        }
    }

    public static void deleteBundles(SQLiteDatabase db, long serviceId) {
        db.delete("bundles", "service_id=?", new String[]{String.valueOf(serviceId)});
    }

    public static Cursor queryBundles(long serviceId) {
        return query("bundles", null,
                "service_id=?",
                new String[]{String.valueOf(serviceId)},
                "product_name");
    }

    public static Cursor queryBundleByProduct(long serviceId, String productId) {
        return query("bundles", null,
                "service_id=? AND product_id=?",
                new String[]{String.valueOf(serviceId), productId},
                "product_name");
    }
}
