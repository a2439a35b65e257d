/*
 * Fills newspapers_to_countries with one row per publication and country ISO code, using a single
 * InsertHelper that is closed in finally. deleteByServiceId removes rows by newspaper_service_id.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Publication;

import java.util.List;

public final class NewspapersToCountriesTable extends BaseDao
{
	public static final String[] INDEXES = new String[] { "CREATE INDEX newspapers_to_countries_idx_by_newspaper_cid ON newspapers_to_countries(newspaper_cid);" //
		, "CREATE INDEX newspapers_to_countries_idx_by_country_iso_code ON newspapers_to_countries(country_iso_code);" //
	};
	
	public static void insertCountries(SQLiteDatabase db, List<Publication> newspapers)
	{
		// Null or empty input returns before any InsertHelper is created.
		if (newspapers == null || newspapers.isEmpty())
			return;
	
		DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "newspapers_to_countries");
		try
		{
			final int indexNewspaperServiceId = ih.getColumnIndex("newspaper_service_id");
			final int indexNewspaperCid = ih.getColumnIndex("newspaper_cid");
			final int indexCountryIsoCode = ih.getColumnIndex("country_iso_code");

			for (Publication newspaper : newspapers)
			{
				// A publication with no countries still gets one row, coded by getCountryIsoCode.
				// For example, a publication with three countries gets three rows and one with
				// none gets one, so every publication appears at least once.
				if (newspaper.countries == null || newspaper.countries.size() == 0)
				{
					ih.prepareForInsert();
					{
						ih.bind(indexNewspaperServiceId, newspaper.getItemId());
						ih.bind(indexNewspaperCid, newspaper.catalogId);
						ih.bind(indexCountryIsoCode, newspaper.getCountryIsoCode());
					}
					ih.execute();
				}
				else
				{
					for (Country country : newspaper.countries)
					{
						ih.prepareForInsert();
						{
							ih.bind(indexNewspaperServiceId, newspaper.getItemId());
							ih.bind(indexNewspaperCid, newspaper.catalogId);
							ih.bind(indexCountryIsoCode, country.isoCode);
						}
						ih.execute();
					}
				}
			}
		}
		finally
		{
			ih.close();
		}
	}

	public static void deleteByServiceId(SQLiteDatabase db, long serviceId)
	{
		// Takes the db handle from the caller, so it can run alongside the caller's inserts on the
		// same database.
		String where = "newspaper_service_id=" + serviceId;
		db.delete("newspapers_to_countries", where, null);
	}
}
