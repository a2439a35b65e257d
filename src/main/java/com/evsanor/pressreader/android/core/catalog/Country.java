/*
 * Represents a country in the catalog. The constructor replaces the supplied name with a localized
 * one when the ISO code is recognized. Static helpers load countries from CountryDao cursors
 * sorted by localized name, parse them from XML, or detect the device's current country from the
 * network or the locale. Flag bitmaps are looked up lazily from a shared cache keyed by ISO code.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.db.CountryDao;
import com.evsanor.pressreader.android.core.util.XmlNode;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class Country extends CatalogItem implements Cloneable {

    public String name;

    public Bitmap flag;

    public final String isoCode;

    public int newsCount = 0;

    /**
     * Shared by all instances and keyed by isoCode; getFlag only reads it.
     */
    public static final HashMap<String, Bitmap> flagCache = new HashMap<>();

    public Country(String code, String name, int newsCount) {
        this.name = name;
        this.isoCode = code;
        this.newsCount = newsCount;

        if (TextUtils.isEmpty(this.isoCode))
            return;

        // "_i" marks the international pseudo-country
        if ("_i".equalsIgnoreCase(this.isoCode)) {
            this.name = PressReaderApplication.instance.getResources().getString(R.string.international);
        } else if (isValidIsoCode(code)) {
            try {
                String curLang = Locale.getDefault().getLanguage();
                Locale locale = new Locale(curLang, this.isoCode);
                this.name = locale.getDisplayCountry();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear, case-insensitive scan of Locale.getISOCountries, so "FR" and "fr" both pass; null or
     * empty text fails at once.
     */
    public static boolean isValidIsoCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        
        boolean res = false;
        for (String country : Locale.getISOCountries()) {
            res = code.equalsIgnoreCase(country);
            if (res) {
                break;
            }
        }
        return res;
    }

    /**
     * Delegates with newsCount 0, then sets the row id; the argument order differs from the
     * three-value constructor, which takes the code first.
     */
    public Country(long itemId, String name, String isoCode) {
        this(isoCode, name, 0);
        super.itemId = itemId;
    }

    public final boolean isUnknown() {
        return "xx".equals(isoCode);
    }

    @Override
    public final String toString() {
        return name;
    }

    /**
     * Looks up the cache only while flag is null and keeps a hit, so later calls skip the map; a
     * miss leaves flag null and is retried on the next call.
     */
    public final Bitmap getFlag() {
        if (flag == null)
            flag = flagCache.get(isoCode);
        return flag;
    }

    /**
     * Shallow copy: the clone shares the flag Bitmap and the name string with the original.
     */
    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers the mobile network's country, then the configured locale's country, and lowercases
     * either one. The constructor replaces the placeholder name "Unknown" whenever the code is a
     * known ISO code. Returns null when both sources are empty.
     */
    public static Country getCurrentCountry() {
        TelephonyManager tm = (TelephonyManager) PressReaderApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
        String curCountryCode = "";

        if (tm != null)
            curCountryCode = tm.getNetworkCountryIso();

        if (TextUtils.isEmpty(curCountryCode)) {
            Configuration conf = PressReaderApplication.instance.getResources().getConfiguration();
            curCountryCode = conf.locale.getCountry();
        }
            
        if (!TextUtils.isEmpty(curCountryCode))
            return new Country(0L, "Unknown", curCountryCode.toLowerCase());
        
        return null;
    }

    @Override
    public final long getItemId() {
        return this.itemId;
    }

    public static List<Country> getAll() {
        return Country.readCursor(CountryDao.queryCountriesWithNews());
    }

    public static Country findByIso(String isoCode) {
        List<Country> countryList = Country.readCursor(CountryDao.queryCountryByIsoCode(isoCode));
        if(countryList == null || countryList.isEmpty())
            return null;

        return countryList.get(0);
    }

    /**
     * Returns null for a null cursor, otherwise a list that may be empty. The cursor is closed
     * even if reading throws.
     */
    private static List<Country> readCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        List<Country> list = new ArrayList<>();

        try {
            int idxServiceId = cursor.getColumnIndex("service_id");
            int idxName = cursor.getColumnIndex("iso_code");
            int idxFullName = cursor.getColumnIndex("name");
            int idxNewsCount = cursor.getColumnIndex("news_count");

            while (cursor.moveToNext()) {
                // A missing service_id column gives itemId -1; the name column becomes the name
                // and iso_code becomes the code.
                Country country = new Country(idxServiceId >= 0 ? cursor.getLong(idxServiceId) : -1, cursor.getString(idxFullName), cursor.getString(idxName));
                if (idxNewsCount > 0) {
                    country.newsCount = cursor.getInt(idxNewsCount);
                }
                list.add(country);
            }
        } finally {
            cursor.close();
        }

        // SECONDARY strength ignores case but not accents, so "chile" and "Chile" compare equal
        // while "Perú" and "Peru" do not.
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(list, new Comparator<Country>() {
            public int compare(final Country object1, final Country object2) {
                return collator.compare(object1.name, object2.name);
            }
        });

        return list;
    }

    /**
     * The regex strips one leading and one trailing whitespace character: " France " becomes
     * "France", but "  France" keeps one space. For a recognized ISOCode, the constructor then
     * replaces this name anyway.
     */
    public static Country fromXml(long nextId, final XmlNode node) {
        return new Country(nextId,
                node.getAttribute("name").replaceAll("(^\\s)|(\\s$)", ""),
                node.getAttribute("ISOCode"));
    }
}
