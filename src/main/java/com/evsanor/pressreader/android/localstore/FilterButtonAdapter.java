/*
 * Builds the row of filter buttons for a horizontal list and lays each one out to fit the screen.
 * The adapter keeps a private copy of the caller's filter and derives two kinds of MenuItem2 from
 * it: type 1 items, one per publication type with its count, and type 2 items, one per country
 * that has matching newspapers. buildItems makes the list once in the constructor and again on a
 * background task each time notifyDataSetChanged is called, and the new list is swapped in on the
 * main thread. getView sizes every button from LayoutMetrics, the shadow drawable's padding and
 * the device kind, then wraps the title and shows a flag for country items.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.Account;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.localstore.LocalStoreMenuAdapter.MenuItem2;

import it.sephiroth.android.library.widget.AbsHListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FilterButtonAdapter extends BaseAdapter {
    /**
     * Private clone of the caller's filter. buildItems overwrites its services and title, and
     * every item filter is cloned from it.
     */
    private final NewspaperFilter filter;
    private final LayoutMetrics settings;
    private List<MenuItem2> items;
    private final Context context;
    private final ImageLoaderManager imageCache;
    private final ReadStateCache controller;
    private AsyncTask<Void, Void, List<MenuItem2>> loadTask;
    /**
     * Padding of the shadow2 drawable, read once in the constructor. getView adds it to phone
     * button heights and counter padding and subtracts it from text widths.
     */
    private Rect padding = new Rect();

    public FilterButtonAdapter(Context ctx, ImageLoaderManager imageCache, ReadStateCache controller, NewspaperFilter filter, LayoutMetrics settings) {
        this.context = ctx;
        this.imageCache = imageCache;
        // Cloned so that the changes buildItems makes to services and title never reach the
        // caller's filter.
        this.filter = (NewspaperFilter) filter.clone();
        this.settings = settings;
        this.controller = controller;

        PressReaderApplication.instance.getResources().getDrawable(R.drawable.shadow2).getPadding(padding);
        this.items = buildItems();
    }

    /**
     * Returns an empty list when the cache has no services. Otherwise it narrows the shared filter
     * to those services, clears its title, and appends catalog-type items before country items.
     * The flag-caching task is submitted only on this path.
     */
    private List<MenuItem2> buildItems() {
        List<MenuItem2> items = new ArrayList<MenuItem2>(3);
        List<Service> services = new ArrayList<Service>(controller.getServices());

        if (services.isEmpty()) {
            return items;
        }
        filter.services = services;
        filter.title = null;

        addCatalogItems(items);
        addFavoriteItems(items);

        imageCache.submit(new ImageLoaderManager.CacheCountryFlagsTask());
        return items;
    }

    /**
     * Adds nothing when the filter already fixes a publication type. Otherwise each type the
     * repository reports for the filter becomes a type 1 item whose own filter adds that type and
     * uses the localized name as its label.
     */
    private void addCatalogItems(List<MenuItem2> items) {
        if (filter.publicationType != null) {
            return;
        }

        for (NewspaperDao.TypeCount typeCount : PressReaderApplication.instance.getCatalogRepository().getTypes(filter)) {
            String title = typeCount.type.getLocalizedName();
            MenuItem2 item = new MenuItem2(1, title);
            item.itemFilter = (NewspaperFilter) filter.clone();
            item.itemFilter.publicationType = typeCount.type;
            item.count = typeCount.count;
            item.itemFilter.label = title;

            items.add(item);
        }
    }

    private void addFavoriteItems(List<MenuItem2> items) {
        // Insertion-ordered and de-duplicated. The resource cache's current country comes first,
        // then values taken from each session service's profile, then favorite countries. A code
        // seen twice keeps its first position, and lowercasing makes codes that differ only in
        // case collapse into one.
        Set<String> countryCodes = new LinkedHashSet<String>();
        if (Country.isValidIsoCode(PressReaderApplication.instance.getResourceCache().currentCountry)) {
            countryCodes.add(PressReaderApplication.instance.getResourceCache().currentCountry.toLowerCase());
        }
        for (Service service : PressReaderApplication.instance.getSessionManager().getServices(false, false)) {
            Account account = WebServiceApi.getUserProfile(service, false);
            if (account != null && Country.isValidIsoCode(account.email)) {
                countryCodes.add(account.email.toLowerCase());
            }
        }

        NewspaperFilter countryFilter = new NewspaperFilter(NewspaperFilter.FilterType.Favorites);
        List<Country> favoriteCountryStats = PressReaderApplication.instance.getCatalogRepository().getCountries(countryFilter);
        // Sorts favorite countries by newsCount, largest first, so busier countries come earlier
        // among the codes not already added.
        Collections.sort(favoriteCountryStats, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                if (lhs.newsCount > rhs.newsCount) {
                    return -1;
                } else if (lhs.newsCount < rhs.newsCount) {
                    return 1;
                }
                return 0;
            }
        });

        for (Country item : favoriteCountryStats) {
            countryCodes.add(item.isoCode.toLowerCase());
        }
        // Falls back to Country.getCurrentCountry only when no earlier source gave a code.
        if (countryCodes.isEmpty()) {
            Country current = Country.getCurrentCountry();
            if (current != null) {
                countryCodes.add(current.isoCode.toLowerCase());
            }
        }

        for (String code : countryCodes) {
            if (!TextUtils.isEmpty(code)) {
                // A code whose Country has no name is skipped. So is a country whose filtered row
                // count is zero, so a country button appears only when it has matching newspapers.
                Country country = new Country(code, null, 0);
                if (!TextUtils.isEmpty(country.name)) {
                    MenuItem2 item = new MenuItem2(2, country.name);
                    item.itemFilter = (NewspaperFilter) filter.clone();
                    item.itemFilter.country = country;
                    item.itemFilter.label = country.name;

                    // The item filter gets the services again as a new copy from getServices, not
                    // the list already set on the adapter's filter.
                    List<Service> services = controller.getServices();
                    item.itemFilter.services = services;
                    item.count = PressReaderApplication.instance.getCatalogRepository().countNewspaperRows(item.itemFilter);

                    if (item.count > 0) {
                        items.add(item);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view = convertView;

        // These settings run only when a view is inflated, and recycled views keep their height,
        // text size and paddings. The height is 100dp on tablets, and 68dp plus the shadow's top
        // and bottom padding on phones.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.filter_button, null);
            view.setLayoutParams(new AbsHListView.LayoutParams(
                    DisplayUtils.isTablet()? DisplayUtils.dpToPx(100) : DisplayUtils.dpToPx(68) + padding.top + padding.bottom));
            float textSize = DisplayUtils.isTablet()? 16.0f : 14.0f;

            // Phones with a view height of at most 800, and tablets of density 1.5 or less below
            // xlarge size, drop the text to 13sp.
            if (!DisplayUtils.isTablet() && settings.viewHeight <= 800) {
                textSize = 13.0f;
            }

            if (DisplayUtils.isTablet() && DisplayUtils.density <= 1.5f && DisplayUtils.screenSize < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                textSize = 13.0f;
            }
            ((TextView) view.findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

            float padding = PressReaderApplication.instance.getResources().getDimensionPixelOffset(R.dimen.default_padding);
            if (!DisplayUtils.isTablet()) {
                // On phones the inner padding is capped at 2dp.
                padding = Math.min(padding, 2 * DisplayUtils.density);
            }
            view.findViewById(R.id.filterSelectable).setPadding((int) padding, (int) padding, (int) padding, (int) padding);
            view.findViewById(R.id.counter).setPadding(0, 0, DisplayUtils.dpToPx(4) + this.padding.right, DisplayUtils.dpToPx(4) + this.padding.bottom);
        }

        // buttonWidth stays 0 until a rule picks a width. squeeze marks widths that may still be
        // stretched to fill the row.
        float buttonWidth = 0;
        int maxWidth = DisplayUtils.isTablet()? settings.viewHeight - settings.getMenuItemWidth() : settings.viewHeight;
        boolean squeeze = true;
            float extraSpace = maxWidth;
            // Landscape tablets with more than three items fit 3.5 buttons, or 4.5 when 1.05 times
            // the height-to-width ratio reaches 16:9. With exactly four items and 4.5 slots, the
            // count is not above the slot count, so the fallback rule below applies.
            if (DisplayUtils.isTablet() && settings.landscape && getCount() > 3) {
                float buttons = 3.5f;
                float screenRatio = 1.05f * settings.viewHeight * 1.0f / settings.viewWidth;
                if (screenRatio >= 1.7777778f) {
                    buttons = 4.5f;
                }
                if (getCount() > buttons) {
                    buttonWidth = (int) (extraSpace / buttons);
                    squeeze = false;
                }
            }

            // Fallback widths: on landscape tablets, a grid cell plus two default paddings;
            // otherwise the available width divided by 2.5 on tablets or 2.25 on phones.
            if (buttonWidth == 0) {
                if (DisplayUtils.isTablet() && settings.landscape) {
                    buttonWidth = settings.getCellWidth();
                    buttonWidth += context.getResources().getDimensionPixelOffset(R.dimen.default_padding) * 2;
                } else {
                    float buttons = DisplayUtils.isTablet()? 2.5f : 2.25f;
                    buttonWidth = (int) (extraSpace / buttons);
                }
            }

            // Spread the buttons evenly over the width left beside the gutters
            if (squeeze) {
                float totalWidth = buttonWidth * getCount();
                int baseLink = maxWidth;
                // Example on a phone: a maxWidth of 720 gives 320 per button. With two items the
                // total of 640 is below 720. With a gutter of 16 at density 2 the space stays 720,
                // so two buttons fit and each becomes 360 wide. Landscape tablets always take this
                // path.
                if (totalWidth < baseLink || DisplayUtils.isTablet() && settings.landscape) {
                    extraSpace = maxWidth - ((settings.gutter - 8 * DisplayUtils.density) * 2);
                    int buttons = (int) (extraSpace * 1.0f / buttonWidth);
                    buttons = Math.min(getCount(), buttons);
                    buttonWidth = extraSpace / buttons;
                }
            }

        View leftCorner = view.findViewById(R.id.firstItem);
        // The first button carries an invisible spacer as wide as the gutter less 8dp, and grows
        // by that width so its content keeps the same room. Other buttons drop the spacer with
        // GONE.
        if (index == 0) {
            leftCorner.setVisibility(View.INVISIBLE);
            leftCorner.getLayoutParams().width = (int) (settings.gutter - 8 * DisplayUtils.density);
            buttonWidth += leftCorner.getLayoutParams().width;
        } else {
            leftCorner.setVisibility(View.GONE);
        }

        view.getLayoutParams().width = (int) buttonWidth;

        MenuItem2 item = (MenuItem2) this.getItem(index);
        int textPadding = DisplayUtils.isTablet()? 20 : 10;
        // The text gets the button width minus the side text padding (20dp on tablets, 10dp on
        // phones, on each side) and the shadow's side padding. A further 36dp is taken off when a
        // country flag may sit beside it.
        int textWidth = (int) (buttonWidth - textPadding * 2 * DisplayUtils.density - this.padding.left - this.padding.right);

        if (item.itemFilter.country != null) {
            textWidth -= 36 * DisplayUtils.density;
        }

        TextView titleView = ((TextView)view.findViewById(R.id.title));
        String words[] = item.title.split(" ");
        StaticLayout newlayout;
            // Measures the uppercased title at that width to choose how the title view is laid
            // out.
            newlayout = new StaticLayout(item.title.toUpperCase(), titleView.getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 1, false);

        boolean oneWorldPerLine = false;
        // More lines than words means some word was broken across lines. The title is then centred
        // across the full width with no line limit, and the flag is left hidden below.
        if (newlayout.getLineCount() > words.length) {
            oneWorldPerLine = true;
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding((int) (this.padding.left + 3 * DisplayUtils.density), 0, (int) (this.padding.right + 3 * DisplayUtils.density), 0);
            titleView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            titleView.setMaxLines(Integer.MAX_VALUE);
        } else {
            titleView.setGravity(Gravity.NO_GRAVITY);
            titleView.setPadding(0, 0, 0, 0);

            // Otherwise the view is made exactly as wide as the widest measured line plus one
            // pixel. It is limited to the measured lines, or to at least two on phones when the
            // title has several words.
            int width = 0;
            for (int i = 0; i < newlayout.getLineCount(); i++) {
                width = (int) Math.max(width, newlayout.getLineWidth(i));
            }
            titleView.getLayoutParams().width = (int) (width + 1);
            if (DisplayUtils.isTablet() || words.length <= 1) {
                titleView.setMaxLines(newlayout.getLineCount());
            } else {
                titleView.setMaxLines(Math.max(2, newlayout.getLineCount()));
            }
        }
        titleView.requestLayout();
        titleView.setText(item.title);

        ((TextView)view.findViewById(R.id.counter)).setText(String.valueOf(item.count));

        ImageView thumbnail = (ImageView)view.findViewById(R.id.image);
        // A recycled view may still show another item's flag, so its tag and visibility are reset
        // before deciding. A cached flag is shown at once; when there is none, the loader is asked
        // for it, with the country already set as the tag.
        thumbnail.setTag(null);
        thumbnail.setVisibility(View.GONE);
        if (!oneWorldPerLine && item.type == 2 && !TextUtils.isEmpty(item.title) && item.itemFilter.country != null) {
            thumbnail.setVisibility(View.VISIBLE);
            Bitmap b = item.itemFilter.country.getFlag();
            thumbnail.setImageBitmap(b);
            thumbnail.setTag(item.itemFilter.country);
            if (b == null) {
                imageCache.loadCatalogThumbnail(thumbnail, item.itemFilter.country);
            }
        }

        return view;
    }

    /**
     * Notifies at once with the current items, then rebuilds the list off the main thread.
     * Cancelling the earlier task with false lets its work finish, but the isCancelled check stops
     * it from replacing the items, so only the latest build is applied.
     */
    @Override
    public void notifyDataSetChanged() {
        if (loadTask != null) {
            loadTask.cancel(false);
        }
        super.notifyDataSetChanged();

        loadTask = new AsyncTask<Void, Void, List<MenuItem2>>() {
            @Override
            protected List<MenuItem2> doInBackground(Void[] params) {
                return buildItems();
            }

            @Override
            protected void onPostExecute(List<MenuItem2> result) {
                if (!isCancelled()) {
                    items = result;
                    // Goes through notifyItemsChanged because calling the override again would
                    // start another rebuild, and so on without end.
                    notifyItemsChanged();
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reaches the base notification without starting a rebuild.
     */
    protected final void notifyItemsChanged() {
        super.notifyDataSetChanged();
    }
}
