/*
 * Stores, deletes and queries country rows per service, and counts newspapers per country through
 * the newspapers_to_countries link table. The cursors returned come from BaseDao and are null when
 * no database is available.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Country;

import java.util.Collection;

public final class CountryDao extends BaseDao {

    public final static String[] createIndexSql = {
            "CREATE INDEX countries_idx_by_iso_code ON countries(iso_code);",
    };

    /**
     * Binds each country's service id, ISO code and name through one InsertHelper, which is closed
     * in finally.
     */
    public static void insertCountries(SQLiteDatabase db, Collection<Country> countries) {
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "countries");
        final int serviceId = insertHelper.getColumnIndex("service_id");
        final int isoCode = insertHelper.getColumnIndex("iso_code");
        final int name = insertHelper.getColumnIndex("name");
        try {
            for (Country country : countries) {
                insertHelper.prepareForInsert();
                insertHelper.bind(serviceId, country.getItemId());
                insertHelper.bind(isoCode, country.isoCode);
                insertHelper.bind(name, country.name);
                insertHelper.execute();
            }
        } finally {
            insertHelper.close();
        }
    }

    public static void deleteCountries(SQLiteDatabase db, long serviceId) {
        // The long service id is concatenated straight into the where clause, so no argument array
        // is passed.
        db.delete("countries", "service_id=" + serviceId, null);
    }

    /**
     * Joins countries to their newspaper links on both service id and ISO code, with
     * NewspaperDao.buildIdClause applied to c.service_id. Each row gives the ISO code, the name
     * and the count of distinct newspaper cids, ordered by name; two links to the same cid in one
     * country count once.
     */
    public static Cursor queryCountriesWithNews() {
        String sql = "SELECT c.iso_code, c.name, count(DISTINCT  newspaper_cid) news_count FROM countries c " +
                "INNER JOIN newspapers_to_countries news ON  c.service_id=news.newspaper_service_id " +
                "AND c.iso_code=news.country_iso_code " +
                "AND " + NewspaperDao.buildIdClause((Long[]) null, "c.service_id") +
                " GROUP BY c.iso_code ORDER BY c.name";
        return BaseDao.rawQuery(sql, null);
    }

    /**
     * Has no service filter, so an ISO code stored under several services returns one row per
     * service.
     */
    public static Cursor queryCountryByIsoCode(String countryIsoCode) {
        return query("countries", null, "iso_code=?", new String[] {countryIsoCode}, null);
    }

}
