/*
 * Stores and reads newspaper_group rows. Each row is a ServiceRecord with a service id, a version
 * kept in the min_items column, a name, and its entries serialized to JSON in the cids column.
 * insert2 writes one record with Gson, fromCursor parses rows back the same way, and
 * deleteByServiceId clears one service's rows.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public final class NewspaperGroupTable extends BaseDao
{
	public static final String[] INDEXES = new String[] { "CREATE INDEX newspaper_group_idx_by_service_id ON newspaper_group(service_id);" //
		, "CREATE INDEX newspaper_group_idx_by_name ON newspaper_group(name);" //
	};

	public static void deleteByServiceId(SQLiteDatabase db, long serviceId)
	{
		db.delete("newspaper_group", "service_id=" + serviceId, null);
	}
	
	/**
	 * Writes straight to DatabaseHelper's database, with no transaction of its own.
	 */
	public static void insert2( ServiceRecord serviceRecord)
	{
		ContentValues cv = new ContentValues();
		cv.put("service_id", serviceRecord.serviceId);
		cv.put("min_items", serviceRecord.version);
		cv.put("name", serviceRecord.name);
		// The entries list is stored as one JSON string, which fromCursor parses back.
		cv.put("cids", new Gson().toJson(serviceRecord.entries));
		DatabaseHelper.getDatabase().insert("newspaper_group", null, cv);
	}

	/**
	 * Turns every cursor row into a record and closes the cursor afterwards. A null cursor gives
	 * an empty list.
	 */
	public static List<ServiceRecord> fromCursor(Cursor c) {
		List<ServiceRecord> records = new ArrayList<ServiceRecord>();
		
		if (c != null)
			try
			{
				final int iServiceId = c.getColumnIndex("service_id");
				final int iVersion = c.getColumnIndex("min_items");
				final int iName = c.getColumnIndex("name");
				final int iEntries = c.getColumnIndex("cids");
				while (c.moveToNext())
				{
					ServiceRecord service = new ServiceRecord();
					service.serviceId = c.getLong(iServiceId);
					service.version = c.getInt(iVersion);
					service.name = c.getString(iName);
					String str = c.getString(iEntries);
					// Rows whose cids is null, empty text, or an empty JSON list are dropped. For
					// example, "[]" parses to size 0 and is not added, so a returned group always
					// has entries.
					if(!TextUtils.isEmpty(str))
					{
						// Parsed against the raw List.class, so Gson chooses the element types
						// itself.
						service.entries = new Gson().fromJson(str, List.class);
						if (service.entries != null && service.entries.size() > 0)
							records.add(service);
					}
				}
			}
			finally
			{
				c.close();
			}
		return records;
		
	}
}
