/*
 * Writes newspaper_supplement rows that link a catalog id to each of its parent catalog ids within
 * a service, and deletes them per service. insertParentCids opens no transaction, so any grouping
 * of its inserts depends on the caller's db handle.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

public final class NewspaperSupplementTable
{
	public static final String[] INDEXES = new String[] { "CREATE INDEX newspaper_supplement_idx_by_service_id ON newspaper_supplement(service_id);" //
		, "CREATE INDEX newspaper_supplement_idx_by_cid ON newspaper_supplement(cid);" //
		, "CREATE INDEX newspaper_supplement_idx_by_parent_cid ON newspaper_supplement(parent_cid);" //
	};

	/**
	 * Inserts one row per entry in parentCids, all with the same cid and serviceId. An empty
	 * collection inserts nothing, and repeated parents give repeated rows.
	 */
	public static void insertParentCids(SQLiteDatabase db,String cid, long serviceId, Collection<String> parentCids)
	{
	    DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "newspaper_supplement");
		final int indexNewspaperServiceId = ih.getColumnIndex("service_id");
		final int indexParentCid = ih.getColumnIndex("parent_cid");
		final int indexcid = ih.getColumnIndex("cid");
		try
		{
			for (String parentCid : parentCids)
			{
				ih.prepareForInsert();
				{
					ih.bind(indexNewspaperServiceId, serviceId);
					ih.bind(indexParentCid, parentCid);
					ih.bind(indexcid, cid);
				}
				ih.execute();
			}
		}
		finally
		{
			// Closing in finally releases the InsertHelper even when an insert throws.
			ih.close();
		}
	}

	public static void deleteByServiceId(SQLiteDatabase db, long serviceId)
	{
		db.delete("newspaper_supplement", "service_id=" + serviceId, null);
	}
}
