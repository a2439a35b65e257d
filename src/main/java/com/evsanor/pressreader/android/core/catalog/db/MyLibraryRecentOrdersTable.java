/*
 * Maintains the my_library_recent_orders table, which keeps a per-service list of recent issues
 * with their catalog id, issue date, width and height. replaceRecentOrders swaps a service's rows
 * in one transaction: it first deletes them through deleteByServiceId, then bulk-inserts the new
 * list. INDEXES holds the CREATE INDEX statement for the cid column.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.LatestIssue;

import java.util.List;

public final class MyLibraryRecentOrdersTable
{
	public static final String[] INDEXES = new String[] { "CREATE INDEX my_library_recent_orders_idx_by_cid ON my_library_recent_orders(cid);" //
	};

	/**
	 * Does nothing if DatabaseHelper has no database. Each row's service_id comes from
	 * issue.serviceId, while the delete uses the serviceId argument.
	 */
	public static void replaceRecentOrders(List<LatestIssue> issues, long serviceId)
	{
		final SQLiteDatabase db = DatabaseHelper.getDatabase();
		if (db == null)
		{
			return;
		}

		try
		{
			// The delete and the inserts share one transaction. If anything throws,
			// setTransactionSuccessful is skipped and endTransaction rolls back, so the previous
			// rows stay.
			db.beginTransaction();

			deleteByServiceId(db, serviceId);

			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "my_library_recent_orders");
			try
			{
				final int serviceIdIndex = ih.getColumnIndex("service_id");
				final int cidIndex = ih.getColumnIndex("CID");
				final int issueDateIndex = ih.getColumnIndex("issue_date");
				final int widthIndex = ih.getColumnIndex("width");
				final int heightIndex = ih.getColumnIndex("height");
				
				for (LatestIssue issue : issues)
				{
					ih.prepareForInsert();
					{
						ih.bind(serviceIdIndex, issue.serviceId);
						ih.bind(cidIndex, issue.catalogId);
						// The issue date is stored as epoch milliseconds.
						ih.bind(issueDateIndex, issue.date.getTime());
						ih.bind(widthIndex, issue.width);
						ih.bind(heightIndex, issue.height);
					}
					ih.execute();
				}
			}
			finally
			{
				ih.close();
			}
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			// The exception is printed and swallowed, so the caller gets no signal.
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public static void deleteByServiceId(SQLiteDatabase db, long serviceId)
	{
		String where = "service_id=?";
		try
		{
			// Exceptions are caught here, so inside replaceRecentOrders a failed delete does not
			// stop the inserts.
			db.delete("my_library_recent_orders", where, new String[] { String.valueOf(serviceId) });
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
