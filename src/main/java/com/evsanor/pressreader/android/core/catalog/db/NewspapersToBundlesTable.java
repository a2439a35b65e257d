/*
 * Maps catalog ids to subscription bundles in newspapers_to_bundles. insertBundleEntries writes
 * one row for each price override of a bundle product. The query methods join this table with
 * bundles or newspapers on service_id plus product_id or cid. They list a catalog id's bundles, a
 * bundle's catalog ids, or a bundle's newspaper titles through BaseDao.rawQuery.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.PriceOverride;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class NewspapersToBundlesTable extends BaseDao
{
	public static final String[] INDEXES = new String[] { //
		"CREATE INDEX newspapers_to_bundles_idx_bundle_by_cid ON newspapers_to_bundles(cid);" //
			, "CREATE INDEX newspapers_to_bundles_idx_by_bundle_id ON newspapers_to_bundles(bundle_id);" //
	};

	/**
	 * One ContentValues is reused and cleared on each pass, so no column carries over between
	 * rows. Every row gets service_id from getItemId and bundle_id from productId.
	 */
	public static void insertBundleEntries(SQLiteDatabase db, SubscriptionProduct spouct)
	{
		ContentValues cv = new ContentValues();
		long serviceId = spouct.getItemId();
		String bundleId = spouct.productId;
		for(PriceOverride entity : spouct.groups)
		{
			cv.clear();

			cv.put("service_id", serviceId);
			cv.put("bundle_id", bundleId);
			cv.put("cid", entity.catalogId);
			cv.put("price", entity.price);
			cv.put("apply_to_sections", entity.appliesToSections);
			cv.put("is_exclude", entity.isExcluded);
			// The date is stored as its toString text and the weekdays as the enum ordinal.
			// Reordering that enum's constants would change how stored values read back.
			cv.put("issue_date", entity.issueDate.toString());
			cv.put("issue_weekdays", entity.issueWeekdays.ordinal());
			db.insert("newspapers_to_bundles", null, cv);
		}
	}

	public static void deleteByServiceId(SQLiteDatabase db, long serviceId)
	{
		String where = "service_id=" + serviceId;
		db.delete("newspapers_to_bundles", where, null);
	}

	/**
	 * Returns the open cursor of bundles columns ordered by product_name, and the caller must
	 * close it. A bundle appears once per matching mapping row.
	 */
	public static Cursor queryBundles(long serviceId, String catalogId)
	{
		String str = "SELECT b.* FROM newspapers_to_bundles ntb " //
			+ "INNER JOIN bundles b " //
			+ "ON b.service_id=ntb.service_id AND b.product_id=ntb.bundle_id " //
			+ "WHERE ntb.service_id=? AND ntb.cid=? " //
			+ "ORDER BY b.product_name"; //
		return rawQuery(str, new String[] { String.valueOf(serviceId), catalogId });
	}

	public static ArrayList<String> queryCids(long serviceId, String bundleId)
	{
		String str = "SELECT cid FROM newspapers_to_bundles" //
			+ " WHERE service_id=? AND bundle_id=?"; //
		Cursor cursor = rawQuery(str, new String[] { String.valueOf(serviceId), bundleId });
		// A null cursor gives null rather than an empty list, so callers see both cases.
		if (cursor == null)
			return null;
		try
		{
			ArrayList<String> cids = new ArrayList<String>();
			final int cidIndex = cursor.getColumnIndex("cid");
			// Collects cids in cursor order, and the finally block closes the cursor on every
			// path.
			while (cursor.moveToNext())
				cids.add(cursor.getString(cidIndex));
			return cids;
		}
		finally
		{
			cursor.close();
		}
	}
	
	private static LinkedHashMap<String, String> queryNewspaperTitles(long serviceId, String bundleId)
	{
		String str = "SELECT n.cid, n.title FROM newspapers_to_bundles ntb " //
			+ "INNER JOIN newspapers n " //
			+ "ON n.service_id=ntb.service_id AND n.cid=ntb.cid " //
			+ "WHERE ntb.service_id=? AND ntb.bundle_id=?" //
			+ " ORDER BY LOWER (n.title) ASC";
		Cursor cursor = rawQuery(str, new String[] { String.valueOf(serviceId), bundleId });
		if (cursor == null)
			return null;
		try
		{
			LinkedHashMap<String, String> newspapers = new LinkedHashMap<String, String>();
			final int cidIndex = cursor.getColumnIndex("cid");
			final int titleIndex = cursor.getColumnIndex("title");
			while (cursor.moveToNext())
				newspapers.put(cursor.getString(cidIndex), cursor.getString(titleIndex));
			return newspapers;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Unboxes serviceId to long, so a null serviceId throws NullPointerException.
	 */
	public static LinkedHashMap<String, String> getNewspaperTitles(Long serviceId, String bundleId)
	{
		return queryNewspaperTitles(serviceId, bundleId);
	}
}
