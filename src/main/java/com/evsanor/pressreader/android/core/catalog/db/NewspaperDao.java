/*
 * Reads and writes the newspapers catalog table in SQLite and turns NewspaperFilter objects into
 * SQL. Rows enter through insertNewspapers and the date, preview-size and favorite updaters. Reads
 * go through queryNewspapers, which adds optional date joins and calls appendFilterForAlias to
 * turn a filter into WHERE text plus a positional argument list, and through readNewspapers, which
 * maps whatever columns the cursor carries onto Publication objects. queryFiltered then merges
 * duplicate rows, reranks featured titles, marks visibility and counts supplements, and
 * applyGroups folds group members into one entry. The facet queries for languages, types,
 * countries and categories reuse the same filter builder to count distinct cids per value, and
 * sort with a locale Collator.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.FilterType;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter.SortOrder;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.Publication.PublicationType;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NewspaperDao extends BaseDao {
    /**
     * Projection that fillLatestIssues puts into filter.columns when it re-queries a category.
     * readNewspapers only fills fields whose columns are present, so publications read with this
     * list keep default values for reading_allowed, media, background_color, subscribed and the
     * other columns absent from it.
     */
    public static final String[] newspaperColumns = new String[]{"service_id", "cid", "title", "parent_name", "rate", "supplement_name", "country_iso_code", "title_is_free", "title_is_favorite", "language", "parent_cid", "type", "order_num", "language_iso", "date_latest", "date_activated", "preview_width", "preview_height", "layout_version", "issue_version", "expunge_version", "radio_disabled", "title_is_featured", "featured_order_num", "is_language_supported", "enable_smart", "schedule"};

    /**
     * Index statements on the newspapers table. None of them uses IF NOT EXISTS, so SQLite rejects
     * a statement whose index already exists; run them only where the indexes have not been
     * created yet.
     */
    public static final String[] indexStatements = new String[]{"CREATE INDEX newspapers_idx_by_language_iso ON newspapers(language);", "CREATE INDEX newspapers_idx_by_cid ON newspapers(cid);", "CREATE INDEX newspapers_idx_by_parent_cid ON newspapers(parent_cid);", "CREATE INDEX newspapers_idx_by_country_iso_code ON newspapers(country_iso_code);", "CREATE INDEX newspapers_idx_by_title_is_free ON newspapers(title_is_free);", "CREATE INDEX newspapers_idx_by_title_is_favorite ON newspapers(title_is_favorite);", "CREATE INDEX newspapers_idx_by_rate ON newspapers(rate);", "CREATE INDEX newspapers_idx_by_title ON newspapers(title);", "CREATE INDEX newspapers_idx_by_title_is_featured ON newspapers(title_is_featured);"};


    /**
     * Writes one row per publication through a single compiled insert, then fills the country and
     * category link tables from the same in-memory list. Every publication needs a non-null
     * language and type, because their displayName and ordinal are read unconditionally. The
     * method neither deletes existing rows nor opens a transaction of its own.
     */
    public static void insertNewspapers(SQLiteDatabase db, List<Publication> newspapers) {
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "newspapers");
        try {
            // Column positions are resolved once before the loop and reused for every row.
            final int SERVICE_ID = insertHelper.getColumnIndex("service_id");
            final int CID = insertHelper.getColumnIndex("cid");
            final int TITLE = insertHelper.getColumnIndex("title");
            final int PARENT_NAME = insertHelper.getColumnIndex("parent_name");
            final int READING_ALLOWED = insertHelper.getColumnIndex("reading_allowed");
            final int PRINTING_ALLOWED = insertHelper.getColumnIndex("printing_allowed");
            final int EXPORT_ALLOWED = insertHelper.getColumnIndex("export_allowed");
            final int ENABLE_SMART = insertHelper.getColumnIndex("enable_smart");
            final int BACKGROUND_COLOR = insertHelper.getColumnIndex("background_color");
            final int MEDIA = insertHelper.getColumnIndex("media");
            final int IS_RIGHT_TO_LEFT = insertHelper.getColumnIndex("is_right_to_left");
            final int RATE = insertHelper.getColumnIndex("rate");
            final int SUPPLEMENT_NAME = insertHelper.getColumnIndex("supplement_name");
            final int SCHEDULE = insertHelper.getColumnIndex("schedule");
            final int SUBSCRIBED = insertHelper.getColumnIndex("subscribed");
            final int COUNTRY_ISO_CODE = insertHelper.getColumnIndex("country_iso_code");
            final int TITLE_IS_FREE = insertHelper.getColumnIndex("title_is_free");
            final int TITLE_IS_FAVORITE = insertHelper.getColumnIndex("title_is_favorite");
            final int TITLE_IS_FEATURED = insertHelper.getColumnIndex("title_is_featured");
            final int LANGUAGE = insertHelper.getColumnIndex("language");
            final int PARENT_CID = insertHelper.getColumnIndex("parent_cid");
            final int REGIONAL_PARENT_CID = insertHelper.getColumnIndex("regional_parent_cid");
            final int REGIONAL_PARENT_NAME = insertHelper.getColumnIndex("regional_parent_name");
            final int IS_LANGUAGE_SUPPORTED = insertHelper.getColumnIndex("is_language_supported");
            final int LANGUAGE_ISO = insertHelper.getColumnIndex("language_iso");
            final int PREVIEW_WIDTH = insertHelper.getColumnIndex("preview_width");
            final int PREVIEW_HEIGHT = insertHelper.getColumnIndex("preview_height");
            final int DATE_LATEST = insertHelper.getColumnIndex("date_latest");
            final int DATE_ACTIVATED = insertHelper.getColumnIndex("date_activated");
            final int TYPE = insertHelper.getColumnIndex("type");
            final int VERSION_C = insertHelper.getColumnIndex("layout_version");
            final int VERSION_E = insertHelper.getColumnIndex("expunge_version");
            final int RADIO_DISABLED = insertHelper.getColumnIndex("radio_disabled");
            final int VERSION_ISSUE = insertHelper.getColumnIndex("issue_version");
            final int ORDER = insertHelper.getColumnIndex("featured_order_num");
            for (Publication newspaper : newspapers) {
                // prepareForInsert resets the bindings left by the previous row, so a column
                // skipped by one of the conditions below is inserted as NULL instead of carrying
                // over the previous publication's value.
                insertHelper.prepareForInsert();
                insertHelper.bind(SERVICE_ID, newspaper.getItemId());
                insertHelper.bind(CID, newspaper.catalogId);
                insertHelper.bind(TITLE, newspaper.title);
                // Empty parent names, supplement names and parent cids are left unbound and so
                // stored as NULL, not as an empty string.
                if (!android.text.TextUtils.isEmpty(newspaper.parentName)) {
                    insertHelper.bind(PARENT_NAME, newspaper.parentName);
                }
                insertHelper.bind(READING_ALLOWED, newspaper.readingAllowed);
                insertHelper.bind(PRINTING_ALLOWED, newspaper.printingAllowed);
                insertHelper.bind(EXPORT_ALLOWED, newspaper.exportAllowed);
                insertHelper.bind(ENABLE_SMART, newspaper.smartEnabled);
                insertHelper.bind(BACKGROUND_COLOR, newspaper.imageBackgroundColor);
                insertHelper.bind(MEDIA, newspaper.media);
                insertHelper.bind(IS_RIGHT_TO_LEFT, newspaper.rightToLeft);
                insertHelper.bind(RATE, newspaper.rate);
                if (!android.text.TextUtils.isEmpty(newspaper.supplementName)) {
                    insertHelper.bind(SUPPLEMENT_NAME, newspaper.supplementName);
                }
                insertHelper.bind(SCHEDULE, newspaper.schedule);
                insertHelper.bind(SUBSCRIBED, newspaper.subscribed);
                // A missing country code is written as an empty string rather than NULL;
                // readNewspapers treats an empty code the same as no country.
                insertHelper.bind(COUNTRY_ISO_CODE, newspaper.getCountryIsoCode() == null ? "" : newspaper.getCountryIsoCode());
                insertHelper.bind(TITLE_IS_FREE, newspaper.free);
                insertHelper.bind(TITLE_IS_FAVORITE, newspaper.favorite);
                // title_is_featured is filled from isHidden, and readNewspapers reads it back into
                // isHidden, so the pair round-trips; the Featured filter in appendFilterForAlias
                // tests this same column.
                insertHelper.bind(TITLE_IS_FEATURED, newspaper.isHidden);
                insertHelper.bind(REGIONAL_PARENT_CID, newspaper.regionalParentCid);
                insertHelper.bind(REGIONAL_PARENT_NAME, newspaper.regionalParentName);
                insertHelper.bind(LANGUAGE, newspaper.language.displayName);
                if (!android.text.TextUtils.isEmpty(newspaper.parentCid)) {
                    insertHelper.bind(PARENT_CID, newspaper.parentCid);
                }
                insertHelper.bind(IS_LANGUAGE_SUPPORTED, newspaper.languageSupported);
                insertHelper.bind(LANGUAGE_ISO, newspaper.languageIsoCode);
                // Non-positive preview sizes and null dates stay NULL; updatePreviewSize and
                // updateDates can fill them in later.
                if (newspaper.previewWidth > 0)
                    insertHelper.bind(PREVIEW_WIDTH, newspaper.previewWidth);
                if (newspaper.previewHeight > 0)
                    insertHelper.bind(PREVIEW_HEIGHT, newspaper.previewHeight);
                if (newspaper.latestDate != null)
                    insertHelper.bind(DATE_LATEST, newspaper.latestDate.getTime());
                if (newspaper.nextIssueDate != null)
                    insertHelper.bind(DATE_ACTIVATED, newspaper.nextIssueDate.getTime());
                // The type is stored as its enum ordinal and read back with values()[n], so
                // reordering or removing PublicationType constants changes the meaning of stored
                // rows.
                insertHelper.bind(TYPE, newspaper.type.ordinal());
                insertHelper.bind(VERSION_E, newspaper.expungeVersion);
                insertHelper.bind(VERSION_C, newspaper.layoutVersion);
                insertHelper.bind(RADIO_DISABLED, newspaper.accessLevel);
                insertHelper.bind(VERSION_ISSUE, newspaper.issueVersion);
                // rank goes into featured_order_num only when set; readNewspapers reads that
                // column back into rank.
                if (newspaper.rank != null)
                    insertHelper.bind(ORDER, newspaper.rank);
                insertHelper.execute();
            }
        } finally {
            // Closed in finally so the compiled statement is released even when a bind or execute
            // throws.
            insertHelper.close();
        }

        PressReaderApplication.instance.getCatalogCache();
        // The link tables are fed from the publication list passed in, not from the rows just
        // written.
        NewspapersToCountriesTable.insertCountries(db, newspapers);
        PressReaderApplication.instance.getCatalogStore();
        NewspapersToCategoriesTable.insertCategories(db, newspapers);
    }

    /**
     * Removes every newspapers row of one service; the country and category link rows written by
     * insertNewspapers are not touched by this call.
     */
    public static void deleteByService(SQLiteDatabase sqLiteDatabase, long serviceId) {
        sqLiteDatabase.delete("newspapers", "service_id=" + serviceId, null);
    }

    /**
     * Maps every remaining cursor row to a new Publication and always closes the cursor, also when
     * a row throws. getColumnIndex returns -1 for a column missing from the projection, so each
     * field is set only when its column was selected; this lets one reader serve newspapers.*, the
     * narrower newspaperColumns list and the joined queries. A null cursor gives an empty list.
     */
    private static List<Publication> readNewspapers(Cursor c) {
        if (c == null)
            return new ArrayList<Publication>();
        List<Publication> result = new ArrayList<Publication>(c.getCount());
        // Per-call caches, so rows with the same country code or language pair build those objects
        // once. Each Publication gets a clone of the cached Country as its primaryCategory, while
        // Language instances are shared by every row with the same pair.
        HashMap<String, Country> countryCache = new HashMap<String, Country>();
        HashMap<String, Language> languageCache = new HashMap<String, Language>();
        try {
            // A recently_service_id column, when a query provides one, wins over service_id for
            // the item id.
            int serviceIdCol = c.getColumnIndex("recently_service_id");
            if (serviceIdCol < 0) {
                serviceIdCol = c.getColumnIndex("service_id");
            }
            final int CID = c.getColumnIndex("cid");
            final int TITLE = c.getColumnIndex("title");
            final int PARENT_NAME = c.getColumnIndex("parent_name");
            final int READING_ALLOWED = c.getColumnIndex("reading_allowed");
            final int PRINTING_ALLOWED = c.getColumnIndex("printing_allowed");
            final int EXPORT_ALLOWED = c.getColumnIndex("export_allowed");
            final int ENABLE_SMART = c.getColumnIndex("enable_smart");
            final int BACKGROUND_COLOR = c.getColumnIndex("background_color");
            final int MEDIA = c.getColumnIndex("media");
            final int IS_RIGHT_TO_LEFT = c.getColumnIndex("is_right_to_left");
            final int RATE = c.getColumnIndex("rate");
            final int SUPPLEMENT_NAME = c.getColumnIndex("supplement_name");
            final int SCHEDULE = c.getColumnIndex("schedule");
            final int SUBSCRIBED = c.getColumnIndex("subscribed");
            final int COUNTRY_ISO_CODE = c.getColumnIndex("country_iso_code");
            final int TITLE_IS_FAVORITE = c.getColumnIndex("title_is_favorite");
            final int TITLE_IS_FEATURED = c.getColumnIndex("title_is_featured");
            final int LANGUAGE = c.getColumnIndex("language");
            final int PARENT_CID = c.getColumnIndex("parent_cid");
            final int FREE = c.getColumnIndex("title_is_free");
            final int IS_LANGUAGE_SUPPORTED = c.getColumnIndex("is_language_supported");
            final int LANGUAGE_ISO = c.getColumnIndex("language_iso");
            final int DATE_LATEST = c.getColumnIndex("date_latest");
            final int RECENTLY_DATE = c.getColumnIndex("recently_date");
            final int DATE_ACTIVATED = c.getColumnIndex("date_activated");
            final int PREVIEW_WIDTH = c.getColumnIndex("preview_width");
            final int PREVIEW_HEIGHT = c.getColumnIndex("preview_height");
            final int VERSION_C = c.getColumnIndex("layout_version");
            final int VERSION_E = c.getColumnIndex("expunge_version");
            final int RADIO_DISABLED = c.getColumnIndex("radio_disabled");
            final int VERSION_ISSUE = c.getColumnIndex("issue_version");
            final int TYPE = c.getColumnIndex("type");
            final int ORDER = c.getColumnIndex("featured_order_num");
            final int REGIONAL_PARENT_CID = c.getColumnIndex("regional_parent_cid");
            final int REGIONAL_PARENT_NAME = c.getColumnIndex("regional_parent_name");

            while (c.moveToNext()) {
                Publication newspaper = new Publication();
                if (serviceIdCol >= 0) newspaper.setItemId(c.getLong(serviceIdCol));
                if (CID >= 0)
                    newspaper.catalogId = c.getString(CID);
                if (TITLE >= 0)
                    newspaper.title = c.getString(TITLE);
                if (PARENT_NAME >= 0)
                    newspaper.parentName = c.getString(PARENT_NAME);
                if (READING_ALLOWED >= 0)
                    newspaper.readingAllowed = c.getInt(READING_ALLOWED) != 0;
                if (PRINTING_ALLOWED >= 0)
                    newspaper.printingAllowed = c.getInt(PRINTING_ALLOWED) != 0;
                if (EXPORT_ALLOWED >= 0)
                    newspaper.exportAllowed = c.getInt(EXPORT_ALLOWED) != 0;
                if (ENABLE_SMART >= 0)
                    newspaper.smartEnabled = c.getInt(ENABLE_SMART) != 0;
                if (BACKGROUND_COLOR >= 0)
                    newspaper.imageBackgroundColor = c.getInt(BACKGROUND_COLOR);
                if (MEDIA >= 0)
                    newspaper.media = c.getString(MEDIA);
                if (IS_RIGHT_TO_LEFT >= 0)
                    newspaper.rightToLeft = c.getInt(IS_RIGHT_TO_LEFT) != 0;
                if (RATE >= 0)
                    newspaper.rate = c.getInt(RATE);
                if (SUPPLEMENT_NAME >= 0)
                    newspaper.supplementName = c.getString(SUPPLEMENT_NAME);
                if (SCHEDULE >= 0)
                    newspaper.schedule = c.getString(SCHEDULE);
                if (SUBSCRIBED >= 0)
                    newspaper.subscribed = c.getInt(SUBSCRIBED) != 0;
                // NULL or empty country codes leave both primaryCategory and countryIsoCode unset.
                if (COUNTRY_ISO_CODE >= 0) {
                    String countryCode = c.getString(COUNTRY_ISO_CODE);
                    if (!TextUtils.isEmpty(countryCode)) {
                        Country country = countryCache.get(countryCode);
                        if (country == null) {
                            // The cached Country carries only the code, with an empty name and a
                            // zero count; names and counts come from getCountries.
                            country = new Country(c.getString(COUNTRY_ISO_CODE), "", 0);
                            countryCache.put(countryCode, country);
                        }
                        newspaper.primaryCategory = (Country) country.clone();
                        newspaper.countryIsoCode = c.getString(COUNTRY_ISO_CODE);
                    }
                }
                if (TITLE_IS_FAVORITE >= 0)
                    newspaper.favorite = c.getInt(TITLE_IS_FAVORITE) != 0;
                if (TITLE_IS_FEATURED >= 0)
                    newspaper.isHidden = c.getInt(TITLE_IS_FEATURED) != 0;
                // Language is set only when both columns are present. The cache key joins them
                // with an underscore, so display name English with iso en gives the key
                // English_en.
                if (LANGUAGE >= 0 && LANGUAGE_ISO >= 0) {
                    String key = c.getString(LANGUAGE) + "_" + c.getString(LANGUAGE_ISO);
                    Language value = languageCache.get(key);
                    if (value == null) {
                        value = new Language(c.getString(LANGUAGE), c.getString(LANGUAGE_ISO));
                        languageCache.put(key, value);
                    }
                    newspaper.language = value;
                }
                if (PARENT_CID >= 0)
                    newspaper.parentCid = c.getString(PARENT_CID);
                if (FREE >= 0)
                    newspaper.free = c.getInt(FREE) != 0;
                if (IS_LANGUAGE_SUPPORTED >= 0)
                    newspaper.languageSupported = c.getInt(IS_LANGUAGE_SUPPORTED) != 0;
                if (LANGUAGE_ISO >= 0)
                    newspaper.languageIsoCode = c.getString(LANGUAGE_ISO);
                // A date from a joined table takes precedence over the stored latest date
                if (RECENTLY_DATE >= 0 && c.getLong(RECENTLY_DATE) != 0) {
                    newspaper.latestDate = new java.util.Date(c.getLong(RECENTLY_DATE));
                } else if (DATE_LATEST >= 0 && c.getLong(DATE_LATEST) != 0) {
                    newspaper.latestDate = new java.util.Date(c.getLong(DATE_LATEST));
                }
                // A zero date_activated leaves nextIssueDate null, the same zero-means-absent rule
                // used for the two latest-date columns above.
                if (DATE_ACTIVATED >= 0 && c.getLong(DATE_ACTIVATED) != 0) {
                    newspaper.nextIssueDate = new java.util.Date(c.getLong(DATE_ACTIVATED));
                }
                if (PREVIEW_WIDTH >= 0)
                    newspaper.previewWidth = c.getInt(PREVIEW_WIDTH);
                if (PREVIEW_HEIGHT >= 0)
                    newspaper.previewHeight = c.getInt(PREVIEW_HEIGHT);
                if (REGIONAL_PARENT_CID >= 0)
                    newspaper.regionalParentCid = c.getString(REGIONAL_PARENT_CID);
                if (REGIONAL_PARENT_NAME >= 0)
                    newspaper.regionalParentName = c.getString(REGIONAL_PARENT_NAME);
                // An ordinal outside the enum throws here and aborts the whole read; the finally
                // block still closes the cursor.
                if (TYPE >= 0)
                    newspaper.type = Publication.PublicationType.values()[c.getInt(TYPE)];
                if (VERSION_E >= 0)
                    newspaper.expungeVersion = c.getString(VERSION_E);
                // A failure reading any of these three version columns is swallowed per field,
                // leaving that field at the value a new Publication starts with.
                try {
                    if (VERSION_C >= 0)
                        newspaper.layoutVersion = c.getInt(VERSION_C);
                } catch (Exception ignored) {
                }
                try {
                    if (RADIO_DISABLED >= 0)
                        newspaper.accessLevel = c.getInt(RADIO_DISABLED);
                } catch (Exception ignored) {
                }
                try {
                    if (VERSION_ISSUE >= 0)
                        newspaper.issueVersion = c.getInt(VERSION_ISSUE);
                } catch (Exception ignored) {
                }
                // featured_order_num becomes rank, which queryFiltered adjusts for Featured
                // results and ByPositionComparator sorts on.
                if (ORDER >= 0)
                    newspaper.rank = c.getInt(ORDER);
                result.add(newspaper);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Counts distinct cids per language_iso among the rows the filter matches and returns the
     * languages sorted by display name. Any error, including one thrown while building or running
     * the query, yields whatever was collected so far, possibly an empty list.
     */
    public final List<Language> getLanguages(NewspaperFilter filter) {
        List<Language> languages = new ArrayList<Language>();
        // Unqualified service_id is enough here because the query reads only the newspapers table.
        StringBuilder filterSelection = new StringBuilder(serviceClause(filter.getServiceIds()));
        List<String> args = new ArrayList<String>();
        appendFilter(filter, filterSelection, args);
        // Only language_iso is grouped, so the display name in each row comes from whichever row
        // SQLite picks within that iso group.
        String sql = " SELECT language, language_iso, count(distinct cid) counter FROM newspapers WHERE " + filterSelection + " GROUP BY language_iso";
        try {
            Cursor c = rawQuery(sql, args.toArray(new String[args.size()]));
            if (c != null) {
                try {
                    final int LANGUAGE = c.getColumnIndex("language");
                    final int LANGUAGE_ISO = c.getColumnIndex("language_iso");
                    final int COUNTER = c.getColumnIndex("counter");
                    while (c.moveToNext()) {
                        Language item = new Language(c.getString(LANGUAGE), c.getString(LANGUAGE_ISO), c.getInt(COUNTER));
                        languages.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    c.close();
                }
                // SECONDARY strength makes the sort ignore case differences while still separating
                // letters that differ only by accent.
                final Collator collator = Collator.getInstance();
                collator.setStrength(Collator.SECONDARY);
                Collections.sort(languages, new Comparator<Language>() {
                    @Override
                    public final int compare(Language lhs, Language rhs) {
                        return collator.compare(lhs.displayName, rhs.displayName);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
        return languages;
    }

    /**
     * Counts distinct cids per publication type ordinal. Rows whose ordinal has no matching enum
     * constant are dropped by the inner catch instead of failing the whole list. Unlike
     * getLanguages and getCountries, an exception from the query itself is not caught here.
     */
    public final List<TypeCount> getTypes(NewspaperFilter filter) {
        List<TypeCount> types = new ArrayList<TypeCount>();
        // Service ids are qualified with the table name, matching the aliasing appendFilter uses.
        StringBuilder selection = new StringBuilder(buildIdClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> args = new ArrayList<String>();
        appendFilter(filter, selection, args);
        String sql = "SELECT newspapers.type, count(DISTINCT newspapers.cid) FROM newspapers WHERE " + selection + " GROUP BY newspapers.type";
        Cursor c = rawQuery(sql, args.toArray(new String[args.size()]));
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    try {
                        TypeCount item = new TypeCount();
                        item.type = PublicationType.values()[c.getInt(0)];
                        item.count = c.getInt(1);
                        types.add(item);
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                c.close();
            }
        }
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(types, new Comparator<TypeCount>() {
            @Override
            public final int compare(TypeCount lhs, TypeCount rhs) {
                // Sorted by the type's localized name with the same case-insensitive collator, so
                // the order follows the device language.
                return collator.compare(lhs.type.getLocalizedName(), rhs.type.getLocalizedName());
            }
        });
        return types;
    }

    /**
     * Counts distinct cids per country through the newspapers_to_countries link table, so a
     * newspaper linked to several countries counts once in each. Both joins are inner, so
     * countries with no matching newspaper do not appear.
     */
    public final List<Country> getCountries(NewspaperFilter filter) {
        List<Country> countries = new ArrayList<Country>();
        // Qualified with the newspapers table because three tables are joined in this query.
        StringBuilder filterSelection = new StringBuilder(buildIdClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> args = new ArrayList<String>();
        appendFilter(filter, filterSelection, args);
        String sql = " SELECT iso_code, name, count(distinct newspapers.cid) counter " +
                " FROM countries C" +
                " INNER JOIN newspapers_to_countries NC ON C.iso_code=NC.country_iso_code" +
                " INNER JOIN newspapers ON newspapers.cid=NC.newspaper_cid" +
                " WHERE " + filterSelection +
                " GROUP BY iso_code";
        try {
            Cursor c = rawQuery(sql, args.toArray(new String[args.size()]));
            if (c != null) {
                try {
                    final int ISO_CODE = c.getColumnIndex("iso_code");
                    final int NAME = c.getColumnIndex("name");
                    final int COUNTER = c.getColumnIndex("counter");
                    while (c.moveToNext()) {
                        Country country = new Country(c.getString(ISO_CODE), c.getString(NAME), c.getInt(COUNTER));
                        countries.add(country);
                    }
                } finally {
                    c.close();
                }
                final Collator collator = Collator.getInstance();
                collator.setStrength(Collator.SECONDARY);
                Collections.sort(countries, new Comparator<Country>() {
                    @Override
                    public final int compare(Country lhs, Country rhs) {
                        // An entry whose isoCode is _i sorts before all others; the rest sort by
                        // name with the case-insensitive collator.
                        if ("_i".equals(lhs.isoCode)) {
                            return -1;
                        }
                        if ("_i".equals(rhs.isoCode)) {
                            return 1;
                        }
                        return collator.compare(lhs.name, rhs.name);
                    }
                });
            }
        } catch (Exception ignored) {
        }
        return countries;
    }

    /**
     * Shorthand for callers whose SQL names the table newspapers without an alias.
     */
    private static void appendFilter(NewspaperFilter filter, StringBuilder sql, List<String> args) {
        appendFilterForAlias(filter, sql, args, "newspapers");
    }

    /**
     * Appends AND-ed conditions to sql and pushes matching values onto args in the same order as
     * their ? placeholders, so args must reach rawQuery exactly as built. alias names the
     * newspapers table in the caller's SQL; service id conditions come from buildIdClause and are
     * not aliased. Several branches return early, so the order of checks decides which filter
     * fields take effect.
     */
    private static void appendFilterForAlias(NewspaperFilter filter, StringBuilder sql, List<String> args, String alias) {
        // An empty start gets a neutral 1=1 so every later condition can begin with AND.
        if (sql.length() == 0) {
            sql.append(" 1=1 ");
        }
        // Group restriction: when no newspaper_group row with this name exists for the services,
        // 1!=1 matches nothing and the method stops, skipping every other condition.
        if (!TextUtils.isEmpty(filter.group)) {
            PressReaderApplication.instance.getCatalogIndex();
            Cursor groupCursor = rawQuery("SELECT * FROM newspaper_group WHERE name=? AND " + buildIdClause(filter.getServiceIds(), "newspaper_group.service_id"),
                    new String[]{filter.group});
            List<ServiceRecord> groups = NewspaperGroupTable.fromCursor(groupCursor);
            if (groups.isEmpty()) {
                sql.append(" AND 1!=1 ");
                return;
            }
            // One placeholder per group entry, with the entries added to args in the same
            // sequence; two groups holding 2 and 3 cids give cid in (?,?,?,?,?) and five args.
            ArrayList<String> placeholders = new ArrayList<String>();
            for (ServiceRecord group : groups) {
                for (int i = 0; i < group.entries.size(); i++) {
                    placeholders.add("?");
                }
                args.addAll(group.entries);
            }
            sql.append(" AND " + alias + ".cid in (" + android.text.TextUtils.join(",", placeholders) + ") ");
        }
        // A selected cid narrows to that single cid and ignores title, language, type, country,
        // region, category and filterType.
        if (!TextUtils.isEmpty(filter.selectedCid)) {
            args.add(filter.selectedCid);
            sql.append(" AND ");
            sql.append(alias).append(".cid=?");
            return;
        } else if (filter.cids != null && !filter.cids.isEmpty()) {
            sql.append(" AND ").append(alias).append(".cid IN ('");
            sql.append(android.text.TextUtils.join("','", filter.cids)).append("') ");
            return;
        } else if (filter.selected != null && !filter.selected.isBlocked) {
            Cursor cursor = rawQuery("SELECT cid " +
                            " FROM newspaper_supplement " +
                            "WHERE parent_cid=?",
                    new String[]{filter.selected.catalogId});
            // With a null cursor no cid restriction is added.
            if (cursor != null) {
                Set<String> cids = new HashSet<String>();
                if (!TextUtils.isEmpty(filter.title)) {
                    cids.add(filter.selected.catalogId);
                }
                try {
                    while (cursor.moveToNext()) {
                        cids.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                sql.append(" AND ");
                sql.append(alias).append(".cid IN ('");
                sql.append(android.text.TextUtils.join("','", cids));
                sql.append("') ");
            }
            // Without includeHidden the supplements come back regardless of title, language and
            // the remaining filters; queryFiltered reruns the query with includeHidden set to
            // learn which of them also pass those filters.
            if (!filter.includeHidden) {
                return;
            }
        }
        // Title search matches a substring of the title or an exact cid; for title Times the args
        // become %times% and Times.
        if (!TextUtils.isEmpty(filter.title)) {
            sql.append(" AND (");
            sql.append(alias).append(".title LIKE ?");
            args.add(String.format("%%%s%%", filter.title.toLowerCase()));
            sql.append(" OR ");
            sql.append(alias).append(".cid=?)");
            args.add(filter.title);
        }
        if (filter.language != null && !TextUtils.isEmpty(filter.language.isoCode)) {
            sql.append(" AND ");
            sql.append(alias).append(".language_iso=?");
            // Language and country codes are lowercased before comparison, so the stored values
            // must be lowercase for these conditions to match.
            args.add(filter.language.isoCode.toLowerCase());
        }
        if (filter.publicationType != null) {
            sql.append(" AND ");
            sql.append(alias).append(".type=?");
            args.add(String.valueOf(filter.publicationType.ordinal()));
        }
        if (filter.country != null) {
            sql.append(" AND ");
            sql.append(alias).append(".cid in (SELECT newspaper_cid FROM newspapers_to_countries WHERE country_iso_code=?)");
            args.add(filter.country.isoCode.toLowerCase());
        }
        // Region and category both filter through newspapers_to_categories by category name, so
        // setting both requires a newspaper to be linked to each of them.
        if (filter.region != null) {
            sql.append(" AND ");
            sql.append(alias).append(".cid in (SELECT newspaper_cid FROM newspapers_to_categories WHERE category_name=?)");
            args.add(filter.region.name);
        }
        if (filter.category != null) {
            sql.append(" AND ");
            sql.append(alias).append(".cid in (SELECT newspaper_cid FROM newspapers_to_categories WHERE category_name=?)");
            args.add(filter.category.name);
        }
        // Filter types without a case here, such as LinkedServiceWithDates, add no condition;
        // queryNewspapers handles its join separately.
        switch (filter.filterType) {
            case Favorites:
                sql.append(" AND ");
                sql.append(alias).append(".title_is_favorite=1");
                break;
            case Free:
                sql.append(" AND ");
                sql.append(alias).append(".title_is_free=1");
                break;
            case Recently:
                sql.append(" AND ");
                // Recently keeps only cids that have a row in my_library_recent_orders for the
                // same services.
                sql.append(alias).append(".cid in (SELECT CID FROM my_library_recent_orders WHERE ");
                sql.append(buildIdClause(filter.getServiceIds(), "service_id")).append("  )");
                break;
            case Featured:
                sql.append(" AND ");
                sql.append(alias).append(".title_is_featured=1");
                break;
        }
    }

    /**
     * Result row of getTypes: a publication type and the number of distinct cids of that type.
     */
    public final static class TypeCount {
        public int count;
        public PublicationType type;
    }

    /**
     * Orders publications by rank ascending and falls back to ByPriorityComparator on equal ranks.
     * It is a raw Comparator, so any element that is not a Publication throws ClassCastException.
     */
    public static final class ByPositionComparator implements Comparator {
        Comparator<Publication> byPriority = new ByPriorityComparator();

        @Override
        public final int compare(Object lhs, Object rhs) {
            Publication s = (Publication) lhs;
            Publication o = (Publication) rhs;
            // A null rank counts as Integer.MAX_VALUE so unranked publications go last; ranks 100,
            // null and 0 sort as 0, 100, null.
            Integer lrank = s.rank == null ? Integer.MAX_VALUE : s.rank;
            Integer rrank = o.rank == null ? Integer.MAX_VALUE : o.rank;
            if (lrank.equals(rrank))
                return byPriority.compare(s, o);
            return lrank.compareTo(rrank);
        }
    }

    /**
     * Visible publications first, then the newest latestDate first, with equal dates falling back
     * to the higher getMaxRate().
     */
    public static final class ByDateComparator implements Comparator {
        @Override
        public final int compare(Object lhs, Object rhs) {
            Publication s = (Publication) lhs;
            Publication o = (Publication) rhs;
            if (s.visible != o.visible) {
                return s.visible ? -1 : 1;
            }
            Date sd = s.getLatestDate();
            // A null date counts as the epoch, so undated publications sort after dated ones.
            if (sd == null)
                sd = new Date(0L);
            Date od = o.getLatestDate();
            if (od == null)
                od = new Date(0L);
            // Comparing od against sd, not sd against od, gives descending date order.
            int result = od.compareTo(sd);
            if (result == 0) {
                return Integer.valueOf(o.getMaxRate()).compareTo(Integer.valueOf(s.getMaxRate()));
            }
            return result;
        }
    }

    /**
     * Visible first, then higher getMaxRate(), then newer latestDate with null counted as the
     * epoch. queryFiltered uses it to pick the top favorites and applyGroups to pick a group's
     * representative.
     */
    public static final class ByPriorityComparator implements Comparator {
        @Override
        public final int compare(Object lhs, Object rhs) {
            Publication s = (Publication) lhs;
            Publication o = (Publication) rhs;
            if (s.visible != o.visible) {
                return s.visible ? -1 : 1;
            }
            int result = Integer.valueOf(o.getMaxRate()).compareTo(Integer.valueOf(s.getMaxRate()));
            if (result == 0) {
                Date sd = s.getLatestDate();
                if (sd == null)
                    sd = new Date(0L);
                Date od = o.getLatestDate();
                if (od == null)
                    od = new Date(0L);
                return od.compareTo(sd);
            }
            return result;
        }
    }

    /**
     * Sets Category.section on entries of categoryMap to a publication with a latest issue, aiming
     * for a different newspaper per category. The main query gives each category one top-rated
     * cid; categories whose pick was already taken by an earlier row are collected as dupes and
     * resolved afterwards with one extra queryFiltered call each.
     */
    private final void fillLatestIssues(NewspaperFilter filter, HashMap<String, Category> categoryMap) {
        String from = buildIdClause(filter.getServiceIds(), "N.service_id");
        StringBuilder selection = new StringBuilder(from);
        StringBuilder selection1 = new StringBuilder(from);
        List<String> args = new ArrayList<String>();
        // The filter is appended twice because the SQL has two WHERE clauses built from it. args
        // receives both sets, and their order fits because selection appears in the SQL before
        // selection1.
        appendFilterForAlias(filter, selection, args, "N");
        appendFilterForAlias(filter, selection1, args, "N");
        // For every category picks the highest-rated newspaper that has a latest issue
        String sql = "SELECT\n" +
                "N.cid, N.service_id, N.date_latest, MN.category_name, MN.rate\n" +
                "FROM\n" +
                "(\n" +
                "    SELECT  MIN(N.cid) AS cid, MNC.category_name, MNC.rate  FROM newspapers_to_categories NC\n" +
                "    INNER JOIN \n" +
                "     newspapers N ON  NC.newspaper_cid = N.cid\n" +
                "    INNER JOIN \n" +
                "      (  \n" +
                "             SELECT NC.category_name, MAX(N.rate) AS rate  FROM newspapers_to_categories NC \n" +
                "             INNER JOIN \n" +
                "            newspapers N  ON  NC.newspaper_cid = N.cid\n" +
                "            WHERE " + selection.toString() +
                "             GROUP BY NC.category_name\n" +
                "        )  MNC \n" +
                "         ON NC.category_name = MNC.category_name   AND N.rate = MNC.rate\n" +
                "   WHERE " + selection1.toString() +
                "    GROUP BY MNC.category_name, MNC.rate\n" +
                ") MN \n" +
                "INNER JOIN \n" +
                "newspapers N ON  MN.cid = N.cid";
        // cids tracks newspapers already used as a section; dupes collects categories whose top
        // pick repeats one chosen for an earlier row. Within a category with tied top rates,
        // MIN(N.cid) in the SQL picks a single cid.
        HashSet<String> cids = new HashSet<String>();
        List<Category> dupes = new ArrayList<Category>();
        Cursor cursor = rawQuery(sql, args.toArray(new String[args.size()]));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Column 3 is category_name. Categories not in the map are ignored, and a pick
                    // whose date_latest is NULL or not positive leaves the category without a
                    // section from this query.
                    Category cg = categoryMap.get(cursor.getString(3));
                    if (cg != null) {
                        if (!cursor.isNull(2) && cursor.getLong(2) > 0) {
                            Publication s = new Publication();
                            s.catalogId = cursor.getString(0);
                            s.setItemId(cursor.getLong(1));
                            s.latestDate = new Date(cursor.getLong(2));
                            cg.section = s;
                            // The first category to claim a cid keeps it; later ones hold it as
                            // section until the pass below replaces it.
                            if (cids.contains(s.catalogId)) {
                                dupes.add(cg);
                            } else {
                                cids.add(s.catalogId);
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Categories sharing a newspaper get the next best one not used yet
        for (Category dupe : dupes) {
            // The clone keeps every filter setting but narrows to the dupe category and the
            // reduced newspaperColumns projection.
            NewspaperFilter categoryFilter = (NewspaperFilter) filter.clone();
            categoryFilter.category = dupe;
            categoryFilter.sortOrder = SortOrder.Rate;
            categoryFilter.columns = newspaperColumns;
            List<Publication> sectionList = queryFiltered(categoryFilter);
            // Sorted by rate descending in memory, so the first unused candidate with a latest
            // date is the highest-rated one; when none qualifies the category keeps its shared
            // section.
            Collections.sort(sectionList, new Comparator<Publication>() {
                @Override
                public final int compare(Publication lhs, Publication rhs) {
                    return Integer.valueOf(rhs.rate).compareTo(lhs.rate);
                }
            });
            for (Publication section : sectionList) {
                if (section.latestDate == null || cids.contains(section.catalogId)) {
                    continue;
                }
                dupe.section = section;
                cids.add(section.catalogId);
                break;
            }
        }
    }

    /**
     * Lists categories with their distinct newspaper counts and fills each one's section through
     * fillLatestIssues. forRegions lists children of filter.region, or of filter.country's iso
     * code when no region is set, so one of the two must be non-null. Otherwise a set category
     * lists its subcategories and no category lists top-level ones. Errors anywhere return the
     * categories read so far.
     */
    public final List<Category> getCategories(NewspaperFilter filter, boolean forRegions) {
        List<Category> result = new ArrayList<Category>();
        StringBuilder sql = new StringBuilder(buildIdClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> args = new ArrayList<String>();
        appendFilter(filter, sql, args);
        if (forRegions) {
            sql.append(" AND C.parent_name=?");
            args.add(filter.region != null ? filter.region.name : filter.country.isoCode);
        } else if (filter.category != null) {
            sql.append(" AND C.parent_name=?");
            args.add(filter.category.name);
        } else {
            sql.append(" AND C.parent_name is null");
        }
        // The SELECT head is inserted at position 0 after the WHERE text is complete, because
        // appendFilter writes into this same builder.
        sql.insert(0, " SELECT name, display_name, " +
                "count(distinct newspapers.cid) counter " +
                " FROM categories C" +
                " INNER JOIN newspapers_to_categories NC ON C.name=NC.category_name" +
                " INNER JOIN newspapers ON newspapers.cid=NC.newspaper_cid" +
                " WHERE ");
        sql.append(" GROUP BY name");
        try {
            Cursor cursor = rawQuery(sql.toString(), args.toArray(new String[args.size()]));
            if (cursor != null) {
                Map<String, Category> map = new HashMap<String, Category>();
                try {
                    final int NAME = cursor.getColumnIndex("name");
                    final int DISPLAY_NAME = cursor.getColumnIndex("display_name");
                    final int COUNTER = cursor.getColumnIndex("counter");
                    while (cursor.moveToNext()) {
                        Category c = new Category(cursor.getString(NAME), cursor.getString(DISPLAY_NAME), cursor.getInt(COUNTER));
                        result.add(c);
                        map.put(c.name, c);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }

                // The latest-issue lookup runs only when a category came back, sparing its nested
                // query otherwise.
                if (!result.isEmpty()) {
                    fillLatestIssues(filter, (HashMap<String, Category>) map);
                }

                // Sorting happens after sections are filled, so which category claims a shared
                // newspaper first follows the cursor order, not the display order.
                final Collator collator = Collator.getInstance();
                collator.setStrength(Collator.SECONDARY);
                Collections.sort(result, new Comparator<Category>() {
                    @Override
                    public final int compare(Category lhs, Category rhs) {
                        return collator.compare(lhs.displayName, rhs.displayName);
                    }
                });
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Counts distinct cids across the given services with no other filter condition.
     */
    public static int countNewspapers(List<Service> services) {
        NewspaperFilter filter = new NewspaperFilter();
        filter.services = services;
        return countDistinctCids(filter);
    }

    /**
     * A cid present under several services counts once here, unlike countNewspaperRows, which
     * counts rows.
     */
    private static int countDistinctCids(NewspaperFilter filter) {
        StringBuilder sql = new StringBuilder();
        List<String> args = new ArrayList<String>();
        sql.setLength(0);
        sql.append(serviceClause(filter.getServiceIds()));
        appendFilter(filter, sql, args);
        Cursor cursor = rawQuery("SELECT COUNT(DISTINCT cid) FROM newspapers WHERE " + sql.toString(), args.toArray(new String[args.size()]));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * EXISTS yields 1 or 0, so the result is true when at least one row belongs to the service. A
     * null id is skipped by buildIdClause, leaving 1=1, so the check then asks whether the table
     * has any row at all.
     */
    public static boolean hasNewspaper(Long id) {
        Cursor cursor = rawQuery("SELECT EXISTS(SELECT 1 FROM newspapers WHERE " + serviceClause(new Long[]{id}) + " LIMIT 1)", null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return 1 == cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Sets title_is_favorite for one cid under one service and returns true only when a row
     * changed. A missing database or any exception returns false; SQLiteException is dropped
     * without output, other exceptions are printed.
     */
    public static boolean setFavorite(String cid, Service service, boolean isFavorite) {
        ContentValues values = new ContentValues();
        values.put("title_is_favorite", isFavorite ? 1 : 0);
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getDatabase();
        if (sqLiteDatabase == null)
            return false;
        try {
            return 0 < sqLiteDatabase.update("newspapers", values, "cid=? and service_id=?", new String[]{cid, String.valueOf(service.rowId)});
        } catch (SQLiteException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unqualified form of buildIdClause, for queries where service_id names a single column.
     */
    private static String serviceClause(Long[] serviceIds) {
        return buildIdClause(serviceIds, "service_id");
    }

    /**
     * Builds an OR of equality tests in parentheses, so it stays grouped when AND-ed with other
     * conditions; ids {3, 7} on service_id give ( service_id=3  OR service_id=7  ). Null or empty
     * arrays, and arrays holding only nulls, give 1=1, which places no restriction.
     */
    public static String buildIdClause(Long[] ids, String fieldName) {
        if (ids == null || ids.length <= 0) {
            return "1=1 ";
        } else {
            StringBuilder builder = new StringBuilder();
            for (Long id : ids) {
                if (id != null) {
                    if (builder.length() > 0) {
                        builder.append(" OR ");
                    }
                    builder.append(fieldName).append("=").append(id).append(" ");
                }
            }
            if (builder.length() > 0) {
                return " ( " + builder.toString() + " ) ";
            }
        }
        return "1=1 ";
    }

    /**
     * Loads one publication by cid for the service registered under rowId, with its supplement
     * count, through the full queryFiltered path. Rows of the same cid fold into one entry; null
     * comes back when nothing matches.
     */
    public final Publication getNewspaper(Long rowId, String cid) {
        NewspaperFilter filter = new NewspaperFilter();
        filter.selectedCid = cid;
        filter.loadSupplements = true;
        filter.setService(ServiceRegistry.getById(rowId));
        List<Publication> newspapers = queryFiltered(filter);
        return newspapers.isEmpty() ? null : newspapers.get(0);
    }

    /**
     * Writes refreshed dates and version fields for one service, skipping publications that lack
     * either date. Work is committed every 500 updated rows. An exception, including an
     * interrupted sleep, is printed and ends the loop; the finally block then ends the open
     * transaction without success, rolling back only that batch, so earlier batches stay
     * committed.
     */
    public static void updateDates(Long serviceId, Collection<Publication> newspapers) {
        if (newspapers.isEmpty()) {
            return;
        }
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getDatabase();
        if (sqLiteDatabase == null)
            return;
        try {
            sqLiteDatabase.beginTransaction();
            // One ContentValues is reused; every row puts the same six keys, so no value from a
            // previous row reaches the next update.
            ContentValues content = new ContentValues();
            int count = 0;
            for (Publication newspaper : newspapers) {
                if (newspaper.latestDate == null || newspaper.nextIssueDate == null)
                    continue;
                content.put("date_latest", newspaper.latestDate.getTime());
                content.put("date_activated", newspaper.nextIssueDate.getTime());
                content.put("expunge_version", newspaper.expungeVersion);
                content.put("layout_version", newspaper.layoutVersion);
                content.put("radio_disabled", newspaper.accessLevel);
                content.put("issue_version", newspaper.issueVersion);
                sqLiteDatabase.update("newspapers", content, "cid=? AND service_id=?", new String[]{newspaper.catalogId, String.valueOf(serviceId)});
                count++;
                // Commits in batches of 500 rows with a short pause in between
                if (count >= 500) {
                    sqLiteDatabase.setTransactionSuccessful();
                    sqLiteDatabase.endTransaction();
                    Thread.sleep(100);
                    sqLiteDatabase.beginTransaction();
                    count = 0;
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Updates the preview size on every row with this cid, across all services, in one
     * transaction; errors are printed and the transaction ends without success.
     */
    public static void updatePreviewSize(Publication newspaper) {
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getDatabase();
        if (sqLiteDatabase == null)
            return;
        try {
            sqLiteDatabase.beginTransaction();
            ContentValues content = new ContentValues();
            content.put("preview_width", newspaper.previewWidth);
            content.put("preview_height", newspaper.previewHeight);
            sqLiteDatabase.update("newspapers", content, "cid=?", new String[]{newspaper.catalogId});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Resolves the service of each row holding the cid through ServiceRegistry; ids the registry
     * does not return are skipped.
     */
    public static List<Service> getServicesForCid(String cid) {
        List<Service> result = new LinkedList<Service>();
        Cursor c = query("newspapers", null, "cid=?", new String[]{String.valueOf(cid)}, null);
        if (c == null)
            return result;
        try {
            int fieldIndex = c.getColumnIndex("service_id");
            while (c.moveToNext()) {
                Service service = ServiceRegistry.getById(c.getLong(fieldIndex));
                if (service != null)
                    result.add(service);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Merges stored values for one service into publications already in memory, matched by
     * catalogId. Dates only move forward: a stored date replaces the in-memory one only when that
     * is missing or older, so stored 2000 against in-memory 1500 gives 2000, while stored 1000
     * keeps 1500. Version fields and accessLevel are always overwritten with the stored values.
     */
    public static void loadDates(long serviceId, List<Publication> newspapers) {
        if (newspapers == null || newspapers.isEmpty())
            return;
        // Hashtable rejects null keys, so every publication needs a non-null catalogId; with
        // repeated cids only the last publication in the list receives the values.
        Hashtable<String, Publication> map = new Hashtable<String, Publication>();
        for (Publication newspaper : newspapers) {
            map.put(newspaper.catalogId, newspaper);
        }
        Cursor c = query("newspapers", new String[]{"cid", "date_latest", "date_activated", "issue_version", "expunge_version", "radio_disabled", "layout_version"},
                serviceClause(new Long[]{serviceId}), null, null);
        if (c == null)
            return;
        try {
            while (c.moveToNext()) {
                String cid = c.getString(0);
                long dateLatest = c.getLong(1);
                long dateActivated = c.getLong(2);
                int issueVersion = c.getInt(3);
                String expungeVersion = c.getString(4);
                int radioDisabled = c.getInt(5);
                int layoutVersion = c.getInt(6);
                Publication n = map.get(cid);
                if (n != null) {
                    // Zero stored dates are ignored and leave the in-memory date as it is.
                    if (dateLatest > 0) {
                        if (n.latestDate == null || n.latestDate.getTime() < dateLatest) {
                            n.latestDate = new Date(dateLatest);
                        }
                    }
                    if (dateActivated > 0) {
                        if (n.nextIssueDate == null || n.nextIssueDate.getTime() < dateActivated) {
                            n.nextIssueDate = new Date(dateActivated);
                        }
                    }
                    n.issueVersion = issueVersion;
                    n.expungeVersion = expungeVersion;
                    n.accessLevel = radioDisabled;
                    n.layoutVersion = layoutVersion;
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Builds and runs the SELECT over newspapers for a filter; the caller owns the returned cursor
     * and must close it. Recently inner-joins my_library_recent_orders, so only titles with a
     * recent order come back and a title can appear once per matching order row.
     * LinkedServiceWithDates left-joins newspapers_latest_date, so titles without an entry still
     * appear. Both expose the joined issue_date as recently_date, which readNewspapers prefers
     * over date_latest.
     */
    private static Cursor queryNewspapers(NewspaperFilter filter) {
        StringBuilder fromClause = new StringBuilder();
        if (FilterType.Recently.equals(filter.filterType)) {
            fromClause.append(" INNER JOIN my_library_recent_orders ON newspapers.cid=my_library_recent_orders.CID");
        } else if (FilterType.LinkedServiceWithDates.equals(filter.filterType)) {
            fromClause.append(" LEFT JOIN newspapers_latest_date ON newspapers.cid=newspapers_latest_date.CID AND newspapers.service_id=newspapers_latest_date.service_id");
        }

        StringBuilder selection = new StringBuilder(buildIdClause(filter.getServiceIds(), "newspapers.service_id"));
        List<String> args = new ArrayList<String>();
        appendFilter(filter, selection, args);

        StringBuilder columns = new StringBuilder();
        // Explicit columns are prefixed with newspapers. to keep them apart from joined tables,
        // while COUNT(*) passes through as is; columns {cid, title} give newspapers.cid,
        // newspapers.title.
        if (filter.columns == null || filter.columns.length == 0) {
            columns.append("newspapers.*");
        } else {
            for (String column : filter.columns) {
                if (columns.length() != 0) {
                    columns.append(", ");
                }
                if ("COUNT(*)".equals(column)) {
                    columns.append(column);
                } else {
                    columns.append("newspapers.");
                    columns.append(column);
                }
            }
        }

        if (FilterType.Recently.equals(filter.filterType)) {
            columns.append(", my_library_recent_orders.issue_date AS recently_date");
        } else if (FilterType.LinkedServiceWithDates.equals(filter.filterType)) {
            columns.append(", newspapers_latest_date.issue_date AS recently_date");
        }

        StringBuilder sql = new StringBuilder(" SELECT " + columns);
        sql.append(" FROM newspapers");
        sql.append(fromClause);
        sql.append(" WHERE ");
        sql.append(selection);

        // For Recently the joined order rows are also limited to the filter's services.
        if (FilterType.Recently.equals(filter.filterType)) {
            sql.append(" AND ");
            sql.append(buildIdClause(filter.getServiceIds(), "my_library_recent_orders.service_id"));
        }

        return rawQuery(sql.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * Counts matching rows, not distinct cids, by running queryNewspapers on a clone whose
     * projection is COUNT(*); the caller's filter keeps its own columns. Zero comes back when the
     * cursor is null or empty.
     */
    public static int countNewspaperRows(NewspaperFilter filter) {
        NewspaperFilter countFilter = (NewspaperFilter) filter.clone();
        countFilter.columns = new String[]{"COUNT(*)"};
        Cursor countCursor = null;
        try {
            countCursor = queryNewspapers(countFilter);
            if (countCursor != null && countCursor.moveToNext()) {
                return countCursor.getInt(0);
            }
        } finally {
            if (countCursor != null) {
                countCursor.close();
            }
        }
        return 0;
    }

    /**
     * Folds rows sharing cid and latestDate into the first one met, adding the rest to its
     * children. The key uses Date.toString, which has second precision, so dates within the same
     * second collapse, and a null date keys as null. Output order follows HashMap iteration, not
     * input order.
     */
    private static List<Publication> collapseByDate(List<Publication> result) {
        Map<String, Publication> curResult = new HashMap<String, Publication>();
        for (Publication newspaper : result) {
            String key = newspaper.catalogId + " " + newspaper.latestDate;
            Publication existing = curResult.get(key);
            if (existing != null) {
                if (existing.getChildren() == null) {
                    existing.children = new ArrayList<Publication>();
                }
                existing.getChildren().add(newspaper);
                continue;
            }
            curResult.put(key, newspaper);
        }

        return new ArrayList<Publication>(curResult.values());
    }

    /**
     * One Publication per library item, in list order.
     */
    public static List<Publication> fromLibraryItems(List<MyLibraryItem> items) {
        List<Publication> result = new ArrayList<Publication>();
        for (MyLibraryItem item : items) {
            result.add(Publication.fromLibraryItem(item));
        }
        return result;
    }

    /**
     * Main read path: runs the filter query, reshapes rows by filter type and finishes with
     * applyGroups. Featured results are reranked per service and topped with favorites; Recently
     * and LinkedServiceWithDates rows are collapsed by cid and date; all other results are merged
     * by cid and may get visibility flags and supplement counts. An empty result returns before
     * any grouping.
     */
    public final List<Publication> queryFiltered(NewspaperFilter filter) {
        Cursor cursor = queryNewspapers(filter);
        List<Publication> result = readNewspapers(cursor);
        int pos;

        // Featured titles are ranked by the order of their services, then up to five favorites are put on top
        if (FilterType.Featured.equals(filter.filterType) && filter.services != null && !filter.services.isEmpty()) {
            // Keeps one publication per cid, the one with the lowest rank after the adjustments
            // below.
            Map<String, Publication> curResult = new HashMap<String, Publication>(result.size() + 5);
            pos = 1;
            // Non-default services add 100, 200 and so on by their position among non-default
            // services, and default services add step*100, which is larger than any of those. With
            // services [A, Default, B] step is 4, so A adds 100, B adds 200 and Default adds 400,
            // putting default-service titles behind the others.
            int step = filter.services.size() + 1;
            for (Service service : filter.services) {
                if (service.isDefault()) {
                    for (Publication publication : result) {
                        if (publication.getItemId() == service.rowId) {
                            publication.rank += step * 100;
                            Publication existing = curResult.get(publication.catalogId);
                            if (existing == null || existing.rank > publication.rank) {
                                curResult.put(publication.catalogId, publication);
                            }
                        }
                    }
                } else {
                    for (Publication publication : result) {
                        if (publication.getItemId() == service.rowId) {
                            publication.rank += pos * 100;
                            Publication existing = curResult.get(publication.catalogId);
                            if (existing == null || existing.rank > publication.rank) {
                                curResult.put(publication.catalogId, publication);
                            }
                        }
                    }
                    pos++;
                }
            }

            // Favorites are read with the same filter except filterType, so they still respect
            // title, language and the other conditions.
            NewspaperFilter favoriteFilter = (NewspaperFilter) filter.clone();
            favoriteFilter.filterType = FilterType.Favorites;
            cursor = queryNewspapers(favoriteFilter);
            List<Publication> favorites = readNewspapers(cursor);
            Collections.sort(favorites, new ByPriorityComparator());
            for (pos = 0; pos < favorites.size() && pos < 5; pos++) {
                Publication publication = favorites.get(pos);
                // Rank 0 beats any positive featured rank, so a favorite replaces a featured copy
                // of the same cid.
                publication.rank = 0;
                Publication existing = curResult.get(publication.catalogId);
                if (existing == null || existing.rank > publication.rank) {
                    curResult.put(publication.catalogId, publication);
                }
            }

            // The list now holds one entry per cid, taken from the map in no particular order.
            result.clear();
            result.addAll(curResult.values());
        }
        if (result.isEmpty())
            return result;
        if (FilterType.Recently.equals(filter.filterType) || FilterType.LinkedServiceWithDates.equals(filter.filterType)) {
            return applyGroups(collapseByDate(result), filter);
        } else {
            // With groupChildren, rows that have a parent are held back: a child whose parent is
            // already in idMap is dropped, others wait in childMap keyed by their own cid, with
            // repeated rows of that cid added as its children.
            boolean groupChildren = filter.selectionEnabled && filter.isUntitledCustom();
            HashMap<String, Publication> idMap = new HashMap<String, Publication>(result.size());
            HashMap<String, Publication> childMap = new HashMap<String, Publication>();
            for (Publication newspaper : result) {
                if (groupChildren && newspaper.hasParent()) {
                    if (!idMap.containsKey(newspaper.parentCid)) {
                        if (childMap.containsKey(newspaper.catalogId)) {
                            Publication p = childMap.get(newspaper.catalogId);
                            p.getChildren().add(newspaper);
                        } else {
                            childMap.put(newspaper.catalogId, newspaper);
                        }
                    }
                    continue;
                }

                // Repeated rows of the same cid, such as one per service, become children of the
                // first row read.
                if (idMap.containsKey(newspaper.catalogId)) {
                    Publication p = idMap.get(newspaper.catalogId);
                    p.getChildren().add(newspaper);
                    continue;
                }
                idMap.put(newspaper.catalogId, newspaper);
            }
            // Held children are promoted only if their parent never showed up, so a child is
            // dropped whether its parent came before or after it.
            for (Publication p : childMap.values()) {
                if (!idMap.containsKey(p.parentCid))
                    idMap.put(p.catalogId, p);
            }
            // visible is true for rows that also match title, language and the other conditions
            // that appendFilterForAlias skips without includeHidden. The flags are set on the full
            // result, which includes every entry kept in idMap.
            if (filter.selected != null) {
                NewspaperFilter visibleFilter = (NewspaperFilter) filter.clone();
                visibleFilter.includeHidden = true;
                HashSet<String> visibleCids = new HashSet<>();
                for (Publication visible : readNewspapers(queryNewspapers(visibleFilter))) {
                    visibleCids.add(visible.catalogId);
                }
                for (Publication res : result) {
                    res.visible = visibleCids.contains(res.catalogId);
                }
            }
            result = new ArrayList<Publication>(idMap.values());
            // displayOrder receives the number of distinct supplement cids per parent; with a
            // single result the query is narrowed to that parent's cid.
            if (!result.isEmpty() && filter.loadSupplements) {
                HashMap<String, Publication> pmap = new HashMap<String, Publication>(result.size());
                for (Publication newspaper : result) {
                    pmap.put(newspaper.catalogId, newspaper);
                }
                String cidClause = serviceClause(filter.getServiceIds());
                String[] args = null;
                if (result.size() == 1) {
                    cidClause += " AND parent_cid=?";
                    args = new String[]{result.get(0).catalogId};
                }
                Cursor c = rawQuery("SELECT  parent_cid, COUNT(DISTINCT cid) " +
                        "FROM newspaper_supplement " +
                        "WHERE " + cidClause + " GROUP BY parent_cid", args);
                try {
                    while (c.moveToNext()) {
                        String pcid = c.getString(0);
                        if (!TextUtils.isEmpty(pcid)) {
                            Publication n = pmap.get(pcid);
                            if (n != null) {
                                n.displayOrder = c.getInt(1);
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
            return applyGroups(result, filter);
        }
    }

    /**
     * Post-processing shared by both branches of queryFiltered. fillCountries issues one
     * getCountries query per publication. groupData, when no group filter is active, merges the
     * members of each newspaper_group that appear in the result.
     */
    private List<Publication> applyGroups(List<Publication> result, NewspaperFilter filter) {
        if (filter.fillCountries) {
            for (Publication res : result) {
                NewspaperFilter countryFilter = (NewspaperFilter) filter.clone();
                // selectedCid makes appendFilterForAlias return before the other conditions, so
                // each country list depends only on the cid and the services.
                countryFilter.selectedCid = res.catalogId;
                res.countries = getCountries(countryFilter);
            }
        }
        if (filter.groupData && TextUtils.isEmpty(filter.group)) {
            PressReaderApplication.instance.getCatalogIndex();
            Cursor groupCursor = rawQuery("SELECT * FROM newspaper_group WHERE " + buildIdClause(filter.getServiceIds(), "newspaper_group.service_id"),
                    null);
            List<ServiceRecord> groups = NewspaperGroupTable.fromCursor(groupCursor);
            for (ServiceRecord group : groups) {
                // candidates keep the order they have in result until the sort below.
                HashSet<String> set = new HashSet<String>(group.entries);
                List<Publication> candidates = new ArrayList<Publication>();
                for (Publication res : result) {
                    if (set.contains(res.catalogId)) {
                        candidates.add(res);
                    }
                }
                // The best-ranked member stands for the whole group and holds the others as editions
                if (candidates.size() > 1 && candidates.size() >= group.version) {
                    // A group is merged only when more than one member and at least group.version
                    // members are present; with version 3 and two members in the result, they stay
                    // separate.
                    if (!candidates.isEmpty()) {
                        Collections.sort(candidates, new ByPriorityComparator());
                        // The representative takes the group name and isBlocked, so selecting it
                        // later skips the supplement lookup in appendFilterForAlias. Every other
                        // member moves into its editions and leaves the result, so three members
                        // present give one entry with two editions.
                        candidates.get(0).title = group.name;
                        candidates.get(0).isBlocked = true;
                        for (int i = 1; i < candidates.size(); i++) {
                            candidates.get(0).editions.add(candidates.get(i));
                            result.remove(candidates.get(i));
                        }
                    }
                }
            }
        }
        return result;
    }
}
