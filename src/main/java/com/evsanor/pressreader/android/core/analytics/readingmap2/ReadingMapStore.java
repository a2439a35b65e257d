/*
 * Stores reading-map events as rows of type and message in the reading_map_sta table of the shared
 * database, returns all of them as a cursor, and deletes them all at once. When DatabaseHelper
 * gives no database, insert and clear return without doing anything, and database exceptions are
 * printed, not thrown.
 */
package com.evsanor.pressreader.android.core.analytics.readingmap2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;

public final class ReadingMapStore extends BaseDao
{
	public static final String[] CREATE_INDEX_SQL = new String[] {
		"CREATE INDEX reading_map_sta_idx_by_type ON reading_map_sta(type);"
	};

	public static void insertEvent(final int type, final String message)
	{
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("message", message);

		SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database == null)
		{
			return;
		}
		try
		{
			database.insert("reading_map_sta", null, values);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static Cursor queryEvents()
	{
		return query("reading_map_sta", null, null, null, null);
	}

	public static void clearEvents()
	{
		SQLiteDatabase database = DatabaseHelper.getDatabase();
		if (database == null)
		{
			return;
		}
		try
		{
			database.delete("reading_map_sta", null, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
