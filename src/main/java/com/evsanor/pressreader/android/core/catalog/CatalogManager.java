/*
 * Keeps one service's catalog of publications, countries, categories, regions and groups in the
 * local SQLite database in step with a remote service, and tells registered listeners when it
 * changes. Static getters hand out one manager per service row id from a shared map. Building a
 * manager, and each later lookup, runs checkUpdateDates, which either refreshes only latest-issue
 * info (at most hourly) or starts update for a full reload. update chains RxJava stages: fetch the
 * title list on the io scheduler, parse it and rewrite the tables in one transaction on the
 * computation scheduler, optionally fetch latest dates for very small catalogs, then merge in
 * latest-issue info. The volatile flags updating, fetching and restartPending coordinate these
 * background chains with clear, which defers itself while an update is running.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.sax.Element;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.BundleDao;
import com.evsanor.pressreader.android.core.catalog.db.CategoryDao;
import com.evsanor.pressreader.android.core.catalog.db.CountryDao;
import com.evsanor.pressreader.android.core.catalog.db.MyLibraryRecentOrdersTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperGroupTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperLatestDateDao;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperSupplementTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToBundlesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCategoriesTable;
import com.evsanor.pressreader.android.core.catalog.db.NewspapersToCountriesTable;
import com.evsanor.pressreader.android.core.catalog.db.ServiceRecord;
import com.evsanor.pressreader.android.core.util.XmlNode;

import org.xml.sax.Attributes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Instances are only built inside getCatalogManager, which stores each one in the static map under
 * its service row id.
 */
public final class CatalogManager
{
    /**
     * The service whose rowId keys the preference entries, the static instance map and every table
     * deletion and insertion below.
     */
    final Service service;
    /**
     * Used as a set whose key and value are the same listener; every access locks on the map
     * itself, and notifications iterate over a copy.
     */
    private final WeakHashMap<CatalogListener, CatalogListener> listeners = new WeakHashMap<>();
    /**
     * Tri-state cache for hasItems: null means not yet queried; a successful update resets it to
     * null so the next call queries the database again.
     */
    private Boolean itemsCached;
    /**
     * Set by loadTitles and cleared by the subscribers that consume its result; while it is true,
     * loadTitles returns an empty observable, so a second latest-issue fetch cannot start
     * alongside the first.
     */
    volatile boolean fetching;
    /**
     * Checked by scheduleRetry before posting a delayed update; clear sets it to true, which stops
     * further retries for this manager.
     */
    private boolean retryScheduled;
    /**
     * One manager per service row id; getCatalogManager fills it and clear removes the entry.
     */
    private static final HashMap<Long, CatalogManager> instances = new HashMap<>();
    /**
     * Set by clear when it is called during an update; the update's final subscriber then calls
     * clear again once updating is false, and the latest-dates stage skips its database write
     * while it is set.
     */
    volatile boolean restartPending;
    /**
     * Re-entry guard for update; it is cleared by the final subscriber's onNext, onError, or by
     * onCompleted when no item arrived.
     */
    public volatile boolean updating;

    /**
     * Optional latch supplied from outside; notifyListeners counts it down once for each call that
     * actually notifies listeners.
     */
    public CountDownLatch syncLatch;

    /**
     * onCatalogUpdated fires after a full reload has been stored; onItemsUpdated fires with full
     * set to true for latest-issue changes and false for the small-catalog latest-dates stage.
     */
    public interface CatalogListener
    {
        void onCatalogUpdated(CatalogManager catalog);

        void onItemsUpdated(CatalogManager catalog, boolean full, List<Publication> modified);
    }

    /**
     * Queries the newspaper table once and caches the answer in itemsCached until a successful
     * update clears it.
     */
    public final boolean hasItems()
    {
        if (itemsCached == null)
        {
            PressReaderApplication.instance.getCatalogRepository();
            itemsCached = NewspaperDao.hasNewspaper(service.rowId);
        }
        return itemsCached;
    }

    /**
     * The date check runs before getCatalogManager puts the new instance into the map, so an
     * update may already be started by the time the constructor returns.
     */
    private CatalogManager(Service service)
    {
        this.service = service;
        checkUpdateDates(false);
    }

    /**
     * Adding a listener that is already present is ignored, so each listener is notified at most
     * once per event.
     */
    public final void addListener(CatalogListener listener)
    {
        synchronized (listeners)
        {
            if (!listeners.containsKey(listener))
            {
                listeners.put(listener, listener);
            }
        }
    }

    public final void removeListener(CatalogListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Decides between a light refresh and a full reload. Example for a service without a custom
     * URL that has items: catalog stored 3 hours ago gives diff 10,800,000, below the day of
     * 86,400,000, so only the items date is checked; if that was 2 hours ago, 7,200,000 is at
     * least 3,600,000 and latest-issue info is reloaded. Had the catalog been stored 25 hours ago,
     * update would run instead.
     */
    private void checkUpdateDates(boolean force)
    {
        final SharedPreferences preferences = PressReaderApplication.instance.getSettings().getDefaultPrefs();
        String catalogKey = "CatalogUpdateDate_" + service.rowId;
        String itemsKey = "ItemsUpdateDate_" + service.rowId;
        String keyItemsLanguage = "ITEMS_UPDATE_DATE_LANGUAGE_" + service.rowId;
        // The stored language defaults to an empty string, so a service with no stored language
        // forces an update, as does any change of the device's default language or an explicit
        // force.
        boolean forceUpdate = !Locale.getDefault().getISO3Language().equals(preferences.getString(keyItemsLanguage, "")) || force;

        if (forceUpdate)
        {
            // Dropping both timestamps makes catalogUpdateDate read 0 below, so diff becomes the
            // full current time and the branch always falls through to update.
            preferences.edit()
                       .remove(catalogKey)
                       .remove(itemsKey)
                       .remove(keyItemsLanguage)
                       .apply();
            // The new language is stored right away, before the update finishes, so the next check
            // with the same locale no longer forces; a successful update writes it again.
            String isO3Language = Locale.getDefault().getISO3Language();
            PressReaderApplication.instance.getSettings().getDefaultPrefs().edit()
                    .putString("ITEMS_UPDATE_DATE_LANGUAGE_" + service.rowId, isO3Language).apply();
        }

        final long catalogUpdateDate = preferences.getLong(catalogKey, 0);
        long diff = System.currentTimeMillis() - catalogUpdateDate;
        // Services with a custom URL are reloaded after two minutes, all others after one day.
        long period = service.hasCustomUrl() ? 120000l/*2 min*/ : 86400000l/*1 day*/;
        // Math.abs makes a timestamp lying in the future count as stale once it is a full period
        // away. Custom-URL services skip the hasItems test, so an empty catalog forces update only
        // for the other services.
        if (Math.abs(diff) < period && (service.hasCustomUrl() || hasItems()))
        {
            long itemsUpdateDate = preferences.getLong(itemsKey, 0);
            // Latest-issue info is refreshed when the items timestamp is at least one hour old in
            // either direction; a missing timestamp reads as 0 and is always old enough.
            boolean updateItems = Math.abs(System.currentTimeMillis() - itemsUpdateDate) >= 3600000l/*1 hour*/;
            if(updateItems)
            {
                // When a fetch is already running, loadTitles returns an empty observable and this
                // subscriber receives only onCompleted.
                Observable<List<Publication>> loadItemsObservable = loadTitles()
                        .observeOn(Schedulers.computation());
                loadItemsObservable.subscribe(new Subscriber() {

                    @Override
                    public void onError(Throwable error)
                    {
                        error.printStackTrace();
                        fetching = false;
                    }

                    @Override
                    public void onNext(Object o)
                    {
                        // The list holds only publications whose latest-issue fields differ, as
                        // produced by fetchLatestIssues.
                        List<Publication> modified = (List<Publication>)o;
                        // Releases the loadTitles guard whether or not anything changed.
                        fetching = false;

                        // Only a non-empty result stamps the items time, so an empty answer leaves
                        // the hourly refresh due at the next check.
                        if (!modified.isEmpty())
                        {
                            PressReaderApplication.instance.getSettings().getDefaultPrefs().edit()
                                    .putLong("ItemsUpdateDate_" + service.rowId, new Date().getTime()).apply();
                            PressReaderApplication.instance.getCatalogRepository();
                            // New dates are written to the newspaper rows before listeners hear of
                            // them, so a listener reading the database sees the updated values.
                            NewspaperDao.updateDates(service.rowId, modified);
                            notifyListeners(modified, true);
                        }
                    }

                    @Override
                    public void onCompleted()
                    {
                        // Drops the subscription once the single result has been handled.
                        unsubscribe();
                    }

                });
            }
        }
        else
        {
            update();
        }
    }

    /**
     * getIfExists creates the manager when none is stored, so this always attaches the listener
     * unless service is null, and it also runs the date check of an existing manager.
     */
    public static void addListener(Service service, CatalogListener listener)
    {
        CatalogManager instance = getIfExists(service);
        if (instance != null)
        {
            instance.addListener(listener);
        }
    }

    /**
     * Reads the map directly, so removing a listener neither creates a manager nor triggers a date
     * check.
     */
    public static void removeListener(Service service, CatalogListener listener)
    {
        if (service != null)
        {
            CatalogManager instance = instances.get(service.rowId);
            if (instance != null)
            {
                instance.removeListener(listener);
            }
        }
    }

    /**
     * Passes createIfNotExist as true, so a manager is built and stored when none exists; an
     * existing manager gets an unforced date check.
     */
    public static CatalogManager getIfExists(Service service)
    {
        return getCatalogManager(service, false, false, true);
    }

    /**
     * userInitiated is true, so an existing manager's date check is forced, clearing its stored
     * dates and starting a full update.
     */
    public static CatalogManager getOrCreate(Service service)
    {
        return getCatalogManager(service, true, false, true);
    }

    /**
     * Returns null for a null service. An existing manager optionally has its tables wiped and is
     * then re-checked, with userInitiated acting as the force flag. A new manager is built, which
     * runs an unforced check, and stored; userInitiated and tryRestoreFromJson do not affect a new
     * one. When createIfNotExist is false and none is stored, null is returned.
     */
    public static CatalogManager getCatalogManager(Service service, boolean userInitiated, boolean tryRestoreFromJson, boolean createIfNotExist)
    {
        CatalogManager instance = null;
        if (service == null)
            return null;
        if (instances.containsKey(service.rowId))
        {
            instance = instances.get(service.rowId);
            if (tryRestoreFromJson)
            {
                // Deletes this service's catalog rows in one transaction before the date check
                // below runs.
                SQLiteDatabase db = DatabaseHelper.getDatabase();
                db.beginTransaction();
                try
                {
                    instance.clearTables(db);

                }
                finally
                {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
            // Runs after any table wipe, so a forced or stale check leads straight into a reload.
            instance.checkUpdateDates(userInitiated);
        } else if (createIfNotExist)
        {
            instance = new CatalogManager(service);
            instances.put(service.rowId, instance);
        }
        return instance;
    }

    /**
     * Full reload of the catalog in three chained stages, consumed by the subscriber at the end of
     * this method. Only one may run at a time, guarded by updating.
     */
    public final void update()
    {
        if (updating)
            return;

        // When offline, a retry is posted for later and updating stays false, so a direct call can
        // still start an update.
        if (!NetworkUtils.isConnected())
        {
            scheduleRetry();
            return;
        }
        updating = true;

        // These accumulators are filled by the parse step and read by the database step of the
        // same chain. Countries are keyed by ISO code, categories and regions by name, and
        // featured titles map each SKU to its position.
        final LinkedList<Publication> publications = new LinkedList<>();
        final HashMap<String, Country> countryHash = new HashMap<>();
        final HashMap<String, Category> categoryHash = new HashMap<>();
        final HashMap<String, Category> regionHash = new HashMap<>();
        final HashMap<String, Integer> visibleTitles = new HashMap<>(20);
        final List<ServiceRecord> topNewspapers = new ArrayList<>();
        // Stage one sends the get-titles request on the io scheduler and passes its parsed
        // response on; a failure reaches the final subscriber's onError, which schedules a retry.
        Observable<List<Publication>> publicationsObservable = Observable.create(new Observable.OnSubscribe<XmlNode>()
        {
            @Override
            public void call(Subscriber<? super XmlNode> subscriber)
            {
                HttpRequestHelper request = new HttpRequestHelper("get-titles", false, true);
                try
                {
                    request.send(service);
                    subscriber.onNext((XmlNode)request.currentResponse );
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(Schedulers.computation())
          .flatMap(new Func1<Object, Observable<? extends List<Publication>>>() {
            @Override
            public Observable<? extends List<Publication>> call(Object response)
            {
                // The response is parsed on the computation scheduler into the accumulators
                // declared above.
                final XmlNode rootNode = (XmlNode)response;
                return Observable.create(new Observable.OnSubscribe<List<Publication>>()
                {
                    // Running position of newspaper elements in document order, starting at 0,
                    // used as each title's default rank.
                    int index = 0;

                    @Override
                    public void call(Subscriber<? super List<Publication>> subscriber)
                    {
                        if (rootNode != null)
                        {
                            // Top-level children are handled in document order. The country
                            // section only adds regions for ISO codes already in countryHash,
                            // which is filled while newspaper elements are parsed, so countries
                            // not yet seen are skipped.
                            for (XmlNode n : rootNode.children)
                            {
                                switch (n.name)
                                {
                                    // *** countries ***
                                    case "basecontent-countries":
                                        for (XmlNode countryXml : n.children)
                                        {
                                            Country c = countryHash.get(countryXml.getAttribute("iso"));
                                            if (c != null)
                                            {
                                                // A Category built from the country's ISO code is
                                                // the parent handed to buildCategories, so the
                                                // country's top-level regions hang under it; the
                                                // parent itself is not put into regionHash.
                                                Category shadowCategory = new Category(c.isoCode, c.isoCode, 0);
                                                buildCategories(regionHash, countryXml, shadowCategory);
                                            }
                                        }
                                        break;
                                    // *** categories ***
                                    case "basecontent-categories":
                                        // Top-level categories start with a null parent; deeper
                                        // levels get their parent through the recursion in
                                        // buildCategories.
                                        buildCategories(categoryHash, n, null);
                                        break;
                                    // *** groups ***
                                    case "groups":
                                        for (XmlNode groupNode : n.children)
                                        {
                                            // One record per group element; every record gets the
                                            // same version, parsed as an integer from the
                                            // min-items attribute of the enclosing groups element.
                                            ServiceRecord top = new ServiceRecord();
                                            top.serviceId = service.rowId;
                                            String versionString = n.getAttribute("min-items");
                                            top.version = Integer.parseInt(versionString);
                                            top.name = groupNode.getAttribute("name");
                                            for (XmlNode cidNode : groupNode.children)
                                            {
                                                top.entries.add(cidNode.getAttribute("cid"));
                                            }
                                            // Groups without any child entries are dropped.
                                            if (!top.entries.isEmpty())
                                            {
                                                topNewspapers.add(top);
                                            }
                                        }
                                        break;
                                    // *** content ***
                                    case "newspaper":
                                        // rank starts as the title's position among newspaper
                                        // elements and may be replaced later by its featured
                                        // position.
                                        Publication p = Publication.fromAttributes(service.rowId, n);
                                        p.rank = index++;
                                        publications.add(p);
                                        for (XmlNode nodeCategory : n.children)
                                        {
                                            switch (nodeCategory.name)
                                            {
                                                case "countries":
                                                    for (XmlNode countryXml : nodeCategory.children)
                                                    {
                                                        Country c;
                                                        String iso3 = countryXml.getAttribute("ISOCode");
                                                        // The first XML seen for an ISO code creates the
                                                        // Country, and later titles share that same object,
                                                        // so each country is inserted only once.
                                                        if (countryHash.containsKey(iso3))
                                                        {
                                                            c = countryHash.get(iso3);
                                                        } else
                                                        {
                                                            c = Country.fromXml(service.rowId, countryXml);
                                                            countryHash.put(iso3, c);
                                                        }
                                                        if (p.countries == null)
                                                        {
                                                            p.countries = new ArrayList<>();
                                                        }
                                                        p.countries.add(c);

                                                        // parse regions
                                                        for (XmlNode regionXml : countryXml.children)
                                                        {
                                                            // Only region children are read; any other child of
                                                            // a country element is ignored.
                                                            if (regionXml.name.equals("region"))
                                                            {
                                                                // The list is created lazily, so a title without
                                                                // regions keeps secondaryCategories as null.
                                                                if (p.secondaryCategories == null)
                                                                {
                                                                    p.secondaryCategories = new ArrayList<>();
                                                                }
                                                                String cat = regionXml.getAttribute("name");
                                                                Category region;
                                                                if (regionHash.containsKey(cat))
                                                                {
                                                                    region = regionHash.get(cat);
                                                                } else
                                                                {
                                                                    region = Category.fromXml(service.rowId, regionXml);
                                                                    regionHash.put(cat, region);
                                                                }
                                                                p.secondaryCategories.add(region);
                                                            }
                                                        }
                                                    }
                                                    break;
                                                case "basecontent-categories":
                                                    for (XmlNode categoryNode : nodeCategory.children)
                                                    {
                                                        if (p.categories == null)
                                                        {
                                                            p.categories = new ArrayList<>();
                                                        }
                                                        // Categories are shared by name with the ones built
                                                        // from the top-level category section, so a title
                                                        // points at the same object when that section came
                                                        // first.
                                                        String cat = categoryNode.getAttribute("name");
                                                        Category category;
                                                        if (categoryHash.containsKey(cat))
                                                        {
                                                            category = categoryHash.get(cat);
                                                        } else
                                                        {
                                                            category = Category.fromXml(service.rowId, categoryNode);
                                                            categoryHash.put(cat, category);
                                                        }
                                                        p.categories.add(category);
                                                    }
                                                    break;
                                                case "parents":
                                                    for (XmlNode parent : nodeCategory.children)
                                                    {
                                                        // Entries with an empty or missing cid are skipped,
                                                        // so tags holds only non-empty parent ids.
                                                        String parentId = parent.getAttribute("cid");
                                                        if (!TextUtils.isEmpty(parentId))
                                                        {
                                                            if (p.tags == null)
                                                            {
                                                                p.tags = new ArrayList<>();
                                                            }
                                                            p.tags.add(parentId);
                                                        }
                                                    }
                                                    break;
                                            }
                                        }
                                        break;
                                    case "FeaturedTitles":
                                        // The element text is a comma-separated SKU list ranked by
                                        // position: "A,B,C" gives A 0, B 1 and C 2, and a repeated
                                        // SKU keeps its last position.
                                        String visibleTitleString = n.text;
                                        if (!TextUtils.isEmpty(visibleTitleString))
                                        {
                                            int rank = -1;
                                            for (String sku : visibleTitleString.split(","))
                                            {
                                                visibleTitles.put(sku, ++rank);
                                            }
                                        }
                                        break;
                                }
                            }

                            // Frees the parsed tree once everything needed has been copied into
                            // the accumulators.
                            rootNode.clear();
                        }

                        PressReaderApplication.instance.getCatalogRepository();
                        // Called before the transaction below deletes this service's existing
                        // rows.
                        NewspaperDao.loadDates(service.rowId, publications);
                        SQLiteDatabase db = DatabaseHelper.getDatabase();
                        // Without a database nothing is written, yet the parsed list is still
                        // emitted so the chain goes on.
                        if (db != null)
                        {
                            try
                            {
                                // Old rows are deleted and new ones inserted in one transaction;
                                // any exception is logged and endTransaction without success rolls
                                // everything back, leaving the previous catalog in place.
                                db.beginTransaction();
                                clearTables(db);

                                // The featured pass runs only when a FeaturedTitles list was
                                // present; each title's isHidden is then set from membership in
                                // that list and its rank from its position there.
                                if (!visibleTitles.isEmpty())
                                {
                                    for (Publication pub : publications)
                                    {
                                        pub.isHidden = visibleTitles.containsKey(pub.catalogId);
                                        pub.rank = visibleTitles.get(pub.catalogId);
                                    }
                                }

                                // Countries, categories and regions come from the deduplicated
                                // maps, so each is inserted once however many titles refer to it.
                                CountryDao.insertCountries(db, countryHash.values());
                                CategoryDao.insertCategories(db, categoryHash.values());
                                CategoryDao.insertCategories(db,regionHash.values());
                                PressReaderApplication.instance.getCatalogRepository();
                                NewspaperDao.insertNewspapers(db, publications);

                                // a parent cid other than the title's own cid is added to its tags
                                for (Publication publication : publications)
                                {
                                    // Example: a title with cid X and parentCid Y gets Y added to
                                    // its tags unless it is already there; a parentCid equal to
                                    // the title's own cid, or an empty one, adds nothing.
                                    if (!TextUtils.isEmpty(publication.parentCid) && !publication.catalogId.equals(publication.parentCid))
                                    {
                                        if (publication.tags == null)
                                        {
                                            publication.tags = new ArrayList<>();
                                        }
                                        if (!publication.tags.contains(publication.parentCid))
                                        {
                                            publication.tags.add(publication.parentCid);
                                        }
                                    }
                                    // Titles whose tags are null or empty write no parent rows.
                                    if (publication.tags != null && !publication.tags.isEmpty())
                                    {
                                        // insert parent reference
                                        NewspaperSupplementTable.insertParentCids(db, publication.catalogId, service.rowId, publication.tags);
                                    }
                                }
                                // Each group collected from the groups section is stored inside
                                // the same transaction.
                                for (ServiceRecord top : topNewspapers)
                                {
                                    PressReaderApplication.instance.getCatalogIndex();
                                    NewspaperGroupTable.insert2(top);
                                }
                                // Reached only when every delete and insert above succeeded, so a
                                // partial rewrite is never committed.
                                db.setTransactionSuccessful();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                db.endTransaction();
                            }
                        }
                        // Emitted whether or not the database write succeeded, so the later stages
                        // always run on a parsed response.
                        subscriber.onNext(publications);
                        subscriber.onCompleted();
                    }
                }).observeOn(Schedulers.computation());
            }
        });
        // Stage two: a catalog of 1 to 4 titles also fetches latest issue dates; an empty catalog
        // or one of 5 or more passes through unchanged.
        Observable<List<Publication>> item = publicationsObservable.flatMap( new Func1<List<Publication>, Observable<List<Publication>>>() {
            @Override
            public Observable<List<Publication>> call(final List<Publication> publications)
            {
                if (publications.size() > 0 && publications.size() < 5)
                {
                    // The zip keeps the catalog list and drops the dates list, so the dates matter
                    // only through the database write and listener notification done inside the
                    // inner observable.
                    return Observable.just(publications).zipWith(Observable.create(new Observable.OnSubscribe<List<Publication>>()
                    {
                        @Override
                        public void call(Subscriber<? super List<Publication>> subscriber)
                        {
                            // A listener is attached to the item child before send, so each item
                            // start tag builds one Publication while the response is parsed.
                            HttpRequestHelper request = new HttpRequestHelper("get-issues-dates-for-catalog");
                            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            final LinkedList<Publication> latestDates = new LinkedList<>();
                            Element res = request.responseElement.getChild("item");
                            res.setStartElementListener(new StartElementListener()
                            {
                                @Override
                                public void start(Attributes attributes)
                                {
                                    Publication p = new Publication();
                                    p.setItemId(service.rowId);
                                    p.catalogId = attributes.getValue("cid");
                                    try
                                    {
                                        // An item whose date is missing or does not match
                                        // yyyy-MM-dd is skipped entirely.
                                        p.latestDate = dateFormat.parse(attributes.getValue("date"));
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // Optional attributes are read only when present; a
                                    // non-numeric version throws from parseInt.
                                    if (attributes.getIndex("layout-version") != -1)
                                    {
                                        p.layoutVersion = Integer.parseInt(attributes.getValue("layout-version"));
                                    }
                                    // expunge-id takes precedence; expunge-version is read only
                                    // when expunge-id is absent.
                                    if (attributes.getIndex("expunge-id") != -1)
                                    {
                                        p.expungeVersion = attributes.getValue("expunge-id");
                                    }
                                    else if (attributes.getIndex("expunge-version") != -1)
                                    {
                                        p.expungeVersion = attributes.getValue("expunge-version");
                                    }
                                    if (attributes.getIndex("issue-version") != -1)
                                    {
                                        p.issueVersion = Integer.parseInt(attributes.getValue("issue-version"));
                                    }
                                    latestDates.add(p);
                                }
                            });

                            int count = publications.size();

                            // A single-title catalog sends an extra back-days element with the
                            // value 4.
                            if (count == 1)
                            {
                                request.extraXml = "<back-days>4</back-days>";
                            }
                            try
                            {
                                // A failed request is only logged, and this stage still emits
                                // whatever items were parsed, which may be none.
                                request.send(service);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // While a clear is pending, nothing is written or announced; with full
                            // set to false, notifyListeners skips an empty list.
                            if (!restartPending)
                            {
                                NewspaperLatestDateDao.replaceLatestDates(latestDates, service.rowId);
                                notifyListeners(latestDates, false);
                            }
                            subscriber.onNext(latestDates);
                            subscriber.onCompleted();
                        }
                    }).subscribeOn(Schedulers.io()), new Func2<List<Publication>, List<Publication>, List<Publication>>() {
                        @Override
                        public List<Publication> call(List<Publication> pubs1, List<Publication> pubs2)
                        {
                            // Keeps the catalog list as the stage's result.
                            return pubs1;
                        }
                    });
                }
                else
                    return Observable.just(publications);
            }
        }).observeOn(Schedulers.computation());


        // Stage three merges in latest-issue info, by a different route for custom-URL services.
        Observable<List<Publication>> catalogLoadItems;
        if (service.hasCustomUrl())
        {
            // Custom-URL services query latest-issue info for the cids just parsed, calling
            // fetchLatestIssues directly rather than going through loadTitles and its fetching
            // guard.
            catalogLoadItems = item.flatMap(new Func1<List<Publication>, Observable<List<Publication>>>() {
                @Override
                public Observable<List<Publication>> call(List<Publication> publications)
                {
                    return Observable.just(publications)
                            .zipWith(fetchLatestIssues(publications), new Func2<List<Publication>, List<Publication>, List<Publication>>()
                                {
                                    @Override
                                    public List<Publication> call(List<Publication> pubs1, List<Publication> modified)
                                    {
                                        // Clears the fetching flag even though this branch did not
                                        // set it.
                                        fetching = false;

                                        // As in checkUpdateDates, only a non-empty change list
                                        // stamps the items time, updates the stored dates and
                                        // notifies listeners with full set to true.
                                        if (!modified.isEmpty())
                                        {
                                            PressReaderApplication.instance.getSettings().getDefaultPrefs().edit()
                                                    .putLong("ItemsUpdateDate_" + service.rowId, new Date().getTime()).apply();
                                            PressReaderApplication.instance.getCatalogRepository();
                                            NewspaperDao.updateDates(service.rowId, modified);
                                            notifyListeners(modified, true);
                                        }
                                        return pubs1;
                                    }
                                });
                }
            });
        }
        else
        {
            // Other services zip with loadTitles; when a fetch is already running it returns an
            // empty observable, the zip completes without emitting, and only onCompleted reaches
            // the subscriber below.
            catalogLoadItems = item.zipWith(loadTitles(), new Func2<List<Publication>, List<Publication>, List<Publication>>() {
                @Override
                public List<Publication> call(List<Publication> pubs1, List<Publication> modified)
                {
                    fetching = false;

                    if (!modified.isEmpty())
                    {
                        PressReaderApplication.instance.getSettings().getDefaultPrefs().edit()
                                .putLong("ItemsUpdateDate_" + service.rowId, new Date().getTime()).apply();
                        PressReaderApplication.instance.getCatalogRepository();
                        NewspaperDao.updateDates(service.rowId, modified);
                        notifyListeners(modified, true);
                    }
                    return pubs1;
                }
            });
        }
        // Final consumer of the whole chain; it releases the updating guard on every outcome and
        // applies a clear that was deferred during the update.
        catalogLoadItems.subscribe(new Subscriber() {

            // Lets onCompleted tell a normal finish from one that produced no item.
            private boolean received;

            @Override
            public void onError(Throwable error)
            {
                error.printStackTrace();
                // Any failure in the chain posts a retry in one minute and releases both guards.
                scheduleRetry();
                updating = false;
                fetching = false;
            }

            @Override
            public void onNext(Object o)
            {
                received = true;
                updating = false;
                // A clear requested during the update runs now that updating is false; the catalog
                // date is then not stored.
                if (restartPending)
                {
                    clear();
                }
                else
                {
                    // Resets the hasItems cache and stamps the catalog time and language, so the
                    // next check only reloads after the period has passed again.
                    itemsCached = null;
                    String isO3Language = Locale.getDefault().getISO3Language();
                    PressReaderApplication.instance.getSettings().getDefaultPrefs().edit()
                            .putLong("CatalogUpdateDate_" + service.rowId, new Date().getTime())
                            .putString("ITEMS_UPDATE_DATE_LANGUAGE_" + service.rowId, isO3Language).apply();
                    // Listeners are called on a snapshot taken under the lock, so they may add or
                    // remove listeners during the callback; a listener that throws is logged and
                    // the others are still called.
                    WeakHashMap<CatalogListener, CatalogListener> copy;
                    synchronized (listeners)
                    {
                        copy = new WeakHashMap<>(listeners);
                    }
                    for (CatalogListener l : copy.values())
                    {
                        try
                        {
                            l.onCatalogUpdated(CatalogManager.this);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onCompleted()
            {
                // A chain that ends without an item, as when the zip above is empty, must still
                // release the guard and run any deferred clear.
                if (!received)
                {
                    updating = false;
                    if (restartPending)
                    {
                        clear();
                    }
                }
            }

        });
    }


    /**
     * Returns the observable of changed publications, or an empty one while another fetch is in
     * flight. For custom-URL services it reads the stored titles with a chosen set of columns and
     * fetches latest-issue info for their cids; for other services it fetches with an empty list,
     * so the request carries no cid elements.
     */
    private Observable<List<Publication>>  loadTitles()
    {
        if (!fetching)
        {
            fetching = true;
            if (service.hasCustomUrl())
            {
                return Observable.create(new Observable.OnSubscribe<List<Publication>>()
                {
                    @Override
                    public void call(Subscriber<? super List<Publication>> subscriber)
                    {
                        NewspaperFilter filter = new NewspaperFilter();
                        filter.setService(service);
                        filter.columns = new String[]{"cid", "date_activated", "date_latest", "expunge_version", "layout_version", "radio_disabled", "issue_version"};
                        List<Publication> publications = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
                        subscriber.onNext(publications);
                        subscriber.onCompleted();
                    }})
                        .subscribeOn(Schedulers.computation())
                        .observeOn(Schedulers.computation())
                        .flatMap(new Func1<List<Publication>, Observable<List<Publication>>>() {
                            @Override
                            public Observable<List<Publication>> call(List<Publication> publications)
                            {
                                return fetchLatestIssues(publications);
                            }
                        });
            }
            else
                return fetchLatestIssues(new LinkedList<Publication>());
        }
        else
        {
            // Subscribers get only onCompleted, and any zip partner then completes without
            // emitting.
            return Observable.empty();
        }
    }

    /**
     * Sends get-latest-issue-info with one cid element per given publication, turns the cids
     * children of the response into publications whose latest-issue fields changed, and waits for
     * the latest-read-issues fetch through a zip whose Boolean is dropped.
     */
    private Observable<List<Publication>> fetchLatestIssues(final List<Publication> currentPubs)
    {
        return Observable.create(new Observable.OnSubscribe<XmlNode>()
        {
            @Override
            public void call(Subscriber<? super XmlNode> subscriber)
            {
                HttpRequestHelper r = new HttpRequestHelper("get-latest-issue-info", false, true);
                StringBuilder b = new StringBuilder();
                for (Publication publication : currentPubs)
                {
                    // Example: publications with cids a and b give the extra XML
                    // <cid>a</cid><cid>b</cid>.
                    b.append("<cid>").append(publication.catalogId).append("</cid>");
                }
                r.extraXml = b.toString();
                List<Publication> pubList = new ArrayList<>();
                try
                {
                    r.send(service);
                    subscriber.onNext((XmlNode)r.currentResponse);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())
                .flatMap(new Func1<Object, Observable<? extends List<Publication>>>() {
                    @Override
                    public Observable<? extends List<Publication>> call(Object response)
                    {
                        final XmlNode issuesRoot = (XmlNode)response;
                        return Observable.create(new Observable.OnSubscribe<List<Publication>>()
                            {
                                @Override
                                public void call(Subscriber<? super List<Publication>> subscriber)
                                {
                                    // Collects one Publication per response element marked as
                                    // modified; an empty list means nothing changed.
                                    List<Publication> modList = new ArrayList<Publication>();
                                    // Plain dates use yyyy-MM-dd and activation times yyyy-MM-dd
                                    // HH:mm:ss, both with the US locale so parsing does not depend
                                    // on the device locale.
                                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                    final SimpleDateFormat dateFormatFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                    if (issuesRoot != null)
                                    {
                                        XmlNode cids = issuesRoot.getChild("cids");
                                        for (XmlNode cid : cids.children)
                                        {
                                            Publication pub = new Publication();
                                            pub.catalogId = cid.getAttribute("cid");
                                            boolean modified = false;
                                            try
                                            {
                                                // An element with an empty or missing date, or one
                                                // that fails to parse, is skipped and never
                                                // reported.
                                                String s = cid.getAttribute("date");
                                                if (TextUtils.isEmpty(s))
                                                {
                                                    continue;
                                                }
                                                Date latestDate = dateFormat.parse(s);
                                                if (!latestDate.equals(pub.latestDate))
                                                {
                                                    pub.latestDate = latestDate;
                                                    modified = true;
                                                }
                                            }
                                            catch (ParseException e)
                                            {
                                                e.printStackTrace();
                                                continue;
                                            }
                                            Date nextIssueDate;
                                            try
                                            {
                                                // A missing, empty or unparsable activation time
                                                // falls back to the current time.
                                                String s = cid.getAttribute("activated");
                                                if (TextUtils.isEmpty(s))
                                                {
                                                    nextIssueDate = new Date();
                                                }
                                                else
                                                {
                                                    nextIssueDate = dateFormatFull.parse(s);
                                                }
                                            }
                                            catch (ParseException e)
                                            {
                                                nextIssueDate = new Date();
                                                e.printStackTrace();
                                            }

                                            if (!nextIssueDate.equals(pub.nextIssueDate))
                                            {
                                                pub.nextIssueDate = nextIssueDate;
                                                modified = true;
                                            }

                                            // Each optional attribute is applied only when
                                            // present; a non-numeric value throws from parseInt.
                                            if (cid.getAttribute("layout-version") != null)
                                            {
                                                int newVersion = Integer.parseInt(cid.getAttribute("layout-version"));
                                                modified |= pub.layoutVersion != newVersion;
                                                pub.layoutVersion = newVersion;
                                            }
                                            if (cid.getAttribute("sound-disabled") != null)
                                            {
                                                // The sound-disabled flag is stored in accessLevel.
                                                int newFlag = Integer.parseInt(cid.getAttribute("sound-disabled"));
                                                modified |= pub.accessLevel != newFlag;
                                                pub.accessLevel = newFlag;
                                            }
                                            // expunge-id is preferred; expunge-version is read
                                            // only when expunge-id is absent.
                                            if (cid.getAttribute("expunge-id") != null)
                                            {
                                                String s = cid.getAttribute("expunge-id");
                                                modified |= !s.equals(pub.expungeVersion);
                                                pub.expungeVersion = s;
                                            }
                                            else if (cid.getAttribute("expunge-version") != null)
                                            {
                                                String s = cid.getAttribute("expunge-version");
                                                modified |= !s.equals(pub.expungeVersion);
                                                pub.expungeVersion = s;
                                            }
                                            if (cid.getAttribute("issue-version") != null)
                                            {
                                                int newVersion = Integer.parseInt(cid.getAttribute("issue-version"));
                                                modified |= pub.issueVersion != newVersion;
                                                pub.issueVersion = newVersion;
                                            }

                                            if (modified)
                                                modList.add(pub);
                                        }
                                        // Frees the parsed response tree once the changes have
                                        // been collected.
                                        issuesRoot.clear();
                                    }
                                    subscriber.onNext(modList);
                                    subscriber.onCompleted();
                                }});
                    }
                }).zipWith(LatestIssue.fetchLatestReadIssues(service), new Func2<List<Publication>, Boolean, List<Publication>>() {
                    @Override
                    public List<Publication> call(List<Publication> modList, Boolean pubs1) {
                        // Returns only the change list; the zip makes the result wait until the
                        // latest-read-issues fetch has emitted too.
                        return modList;
                    }
                });
    }

    /**
     * With full set to true, listeners are always notified, even with an empty list; with full
     * false they are notified only when something changed. The latch is counted down only on calls
     * that notify.
     */
    private void notifyListeners(List<Publication> modified, boolean full)
    {
        if (full || !modified.isEmpty())
        {
            WeakHashMap<CatalogListener, CatalogListener> copy;
            synchronized (listeners)
            {
                copy = new WeakHashMap<>(listeners);
            }
            for (CatalogListener l : copy.values())
            {
                try
                {
                    l.onItemsUpdated(CatalogManager.this, full, modified);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            // The latch is optional; counting down a latch already at zero leaves it at zero.
            if (syncLatch != null)
            {
                try
                {
                    syncLatch.countDown();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the element tree depth first, keyed by the name attribute. Example: News containing
     * Local containing City yields three entries whose parents are the given parent, News and
     * Local. A name seen again reuses its entry and updates it from the new element and parent, so
     * the last occurrence wins.
     */
    final void buildCategories(HashMap<String, Category> categoryHash, XmlNode node, Category parent)
    {
        for (XmlNode n : node.children)
        {
            String cat = n.getAttribute("name");
            Category category;
            if (categoryHash.containsKey(cat))
            {
                category = categoryHash.get(cat);
                category.updateFromXml(n, parent);
            } else
            {
                category = Category.fromXmlWithParent(service.rowId, n, parent);
                categoryHash.put(cat, category);
            }
            buildCategories(categoryHash, n, category);
        }
    }

    /**
     * Deletes this service's rows from the catalog tables; the caller owns the transaction. Unlike
     * clear, it leaves the bundle tables alone.
     */
    private void clearTables(SQLiteDatabase db)
    {
        PressReaderApplication.instance.getCatalogCache();
        NewspapersToCountriesTable.deleteByServiceId(db, service.rowId);
        PressReaderApplication.instance.getCatalogStore();
        NewspapersToCategoriesTable.deleteByServiceId(db, service.rowId);
        PressReaderApplication.instance.getCatalogRepository();
        NewspaperDao.deleteByService(db, service.rowId);
        NewspaperGroupTable.deleteByServiceId(db, service.rowId);
        CountryDao.deleteCountries(db, service.rowId);
        NewspaperSupplementTable.deleteByServiceId(db, service.rowId);
        CategoryDao.deleteCategories(db, service.rowId);
        NewspaperLatestDateDao.deleteLatestDates(db, service.rowId);
        MyLibraryRecentOrdersTable.deleteByServiceId(db, service.rowId);
    }

    /**
     * While an update runs, only restartPending is set and the update's subscriber calls back here
     * when done. Otherwise the service's catalog and bundle rows are deleted in one transaction,
     * the manager leaves the static map with its listeners dropped, and the stored catalog date is
     * removed.
     */
    public final void clear()
    {
        if (updating)
        {
            restartPending = true;
        }
        else
        {
            // Stops scheduleRetry from posting further updates for this manager.
            retryScheduled = true;
            restartPending = false;
            SQLiteDatabase db = DatabaseHelper.getDatabase();
            if (db != null)
            {
                try
                {
                    db.beginTransaction();
                    PressReaderApplication.instance.getCatalogRepository();
                    NewspaperDao.deleteByService(db, service.rowId);
                    PressReaderApplication.instance.getCatalogCache();
                    NewspapersToCountriesTable.deleteByServiceId(db, service.rowId);
                    CountryDao.deleteCountries(db, service.rowId);
                    NewspaperSupplementTable.deleteByServiceId(db, service.rowId);
                    CategoryDao.deleteCategories(db, service.rowId);
                    BundleDao.deleteBundles(db, service.rowId);
                    NewspapersToBundlesTable.deleteByServiceId(db, service.rowId);
                    NewspaperGroupTable.deleteByServiceId(db, service.rowId);
                    PressReaderApplication.instance.getCatalogStore();
                    NewspapersToCategoriesTable.deleteByServiceId(db, service.rowId);
                    NewspaperLatestDateDao.deleteLatestDates(db, service.rowId);
                    MyLibraryRecentOrdersTable.deleteByServiceId(db, service.rowId);

                    db.setTransactionSuccessful();
                    itemsCached = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    db.endTransaction();
                }
            }
            // Removing the map entry means the next getOrCreate builds a fresh manager for this
            // service.
            CatalogManager instance = instances.remove(service.rowId);
            if (instance != null)
            {
                synchronized (instance.listeners)
                {
                    // Listeners of the removed manager are dropped so they get no further
                    // callbacks from it.
                    instance.listeners.clear();
                }
            }
            // Without a stored date the next manager's check reads 0 and starts a full update.
            PressReaderApplication.instance.getSettings().getDefaultPrefs().edit().remove("CatalogUpdateDate_" + service.rowId).apply();
        }
    }

    /**
     * Posts update to the main thread after 60,000 ms, one minute; update then rebuilds its chain
     * and applies its own network and re-entry checks.
     */
    private void scheduleRetry()
    {
        if (!retryScheduled)
        {
            Runnable runnable = new Runnable() {
                @Override
                public void run()
                {
                    update();
                }
            };
            // Makes sure the shared main-thread handler exists before posting to it.
            MainHandlerHolder.initMainHandler();
            MainHandlerHolder.mainHandler.postDelayed(runnable, 60000L);
        }
    }
}
