/*
 * Builds a filter menu of countries or regions, categories, languages and publication types from
 * the catalog repository. Each entry holds a clone of the current filter narrowed by one value.
 * The constructor builds the groups on the calling thread. notifyDataSetChanged redraws right away
 * with the current groups, then rebuilds on a background thread and swaps in the result unless
 * that task was cancelled. getChildView binds each entry by its type code, and clicks go to the
 * registered OnMenuItemClickListener.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.LogoDrawable;
import com.evsanor.pressreader.android.view.MenuListItem.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses only need to supply getServices; an empty service list yields an empty menu.
 */
public abstract class LocalStoreMenuAdapter extends BaseExpandableListAdapter {
    protected final Context context;

    private final LayoutMetrics settings;
    private final ImageLoaderManager imageLoader;

    /**
     * Holds the latest background rebuild so that a newer refresh or cancelLoading can cancel it.
     */
    private AsyncTask<Void, Void, LocalStoreMenuAdapter.GroupList> loadTask;

    /**
     * Holds up to 20 category cover bitmaps, keyed by the thumbnail request query. The least
     * recently used one is evicted first.
     */
    private final android.support.v4.util.LruCache<String, Bitmap> bitmapCache = new android.support.v4.util.LruCache<>(20);

    public LocalStoreMenuAdapter(Context context, ImageLoaderManager imageLoader, NewspaperFilter filter, LayoutMetrics settings) {
        this.context = context;
        this.imageLoader = imageLoader;
        // Keeps a clone of the caller's filter; setQuery, setFilterEnabled and buildGroups then
        // assign fields on this copy.
        this.filter = (NewspaperFilter) filter.clone();
        this.settings = settings;
        // This initial build runs the repository queries on the constructing thread.
        this.groups = buildGroups();
    }

    /**
     * The type code picks the binding in getChildView: 1 is a publication type, 2 a country, 3 a
     * category, 4 a language and 5 a region. A count above zero is shown as a badge.
     */
    public static class MenuItem2 {
        public final int type;
        public final String title;
        public int count;
        public NewspaperFilter itemFilter;

        public MenuItem2(int type) {
            this(type, null);
        }

        public MenuItem2(int type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    protected NewspaperFilter filter;

    public final void setQuery(String query) {
        // This only stores the query; the menu rebuilds only when notifyDataSetChanged is called.
        filter.title = query;
    }

    public final void setFilterEnabled(boolean enabled) {
        filter.allowDisplayFilterPanel = enabled;
        // With the panel disabled, buildGroups returns no groups, so the menu empties on this
        // refresh.
        notifyDataSetChanged();
    }

    public static final class MenuGroup extends MenuItem2 {
        public final List<MenuItem2> items = new ArrayList<>();
        public final boolean hasHeader;

        public MenuGroup(int type, String title) {
            super(type, title);
            hasHeader = true;
        }
    }

    protected static final class GroupList extends ArrayList<MenuGroup> {
    }

    private GroupList groups;

    protected OnMenuItemClickListener listener;

    public final void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // cancel(false) does not interrupt a build that is running; it only keeps a superseded
        // result from replacing the groups.
        if (loadTask != null) {
            loadTask.cancel(false);
        }

        // The current views are redrawn first, with the old groups, while the new ones load.
        applyGroups();
        loadTask = new AsyncTask<Void, Void, GroupList>() {
            @Override
            protected GroupList doInBackground(Void... params) {
                return buildGroups();
            }

            @Override
            protected void onPostExecute(GroupList result) {
                if (!isCancelled()) {
                    // onPostExecute runs on the main thread, so the group list is swapped there
                    // before views are redrawn.
                    groups = result;
                    applyGroups();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void applyGroups() {
        super.notifyDataSetChanged();
    }

    protected final GroupList buildGroups() {
        GroupList groups = new GroupList();
        // No menu is built when a single item is already selected, when viewing favourites, or
        // when the filter panel is disabled.
        if (filter.selected != null || NewspaperFilter.FilterType.Favorites.equals(filter.filterType) || !filter.allowDisplayFilterPanel) {
            return groups;
        }

        List<Service> services = new ArrayList<>(getServices());
        if (services.isEmpty()) {
            return groups;
        }
        // Stores the services on the shared filter, so every later query and every item clone in
        // this build carries them.
        filter.services = services;

        // With no country chosen, the menu offers countries; once one is chosen, it offers that
        // country's regions instead.
        if (filter.country == null) {
            addCountries(groups);
        } else {
            addLocations(filter, groups);
        }

        addCategories(groups);
        // The language group is left out once a language is chosen; categories and publication
        // types check their own conditions.
        if (filter.language == null) {
            addLanguages(groups);
        }
        addPublicationTypes(groups);

        // Each build also queues a task that caches country flags for the country rows.
        imageLoader.submit(new ImageLoaderManager.CacheCountryFlagsTask());

        return groups;
    }

    private void addPublicationTypes(GroupList groups) {
        // No group is added once a type is chosen, or when fewer than two types remain, since
        // there would be nothing to choose.
        if (filter.publicationType != null) {
            return;
        }

        List<NewspaperDao.TypeCount> typeList = PressReaderApplication.instance.getCatalogRepository().getTypes(filter);

        if (typeList.size() <= 1) {
            return;
        }

        // Tablets use the longer title string.
        String title = DisplayUtils.isTablet() ?
                PressReaderApplication.instance.getString(R.string.publication_types) :
                PressReaderApplication.instance.getString(R.string.types);
        MenuGroup group = new MenuGroup(1, title);
        groups.add(group);
        for (NewspaperDao.TypeCount t : typeList) {
            String typeItemTitle = t.type.getLocalizedName();
            MenuItem2 item = new MenuItem2(1, typeItemTitle);
            item.itemFilter = (NewspaperFilter) filter.clone();
            item.itemFilter.publicationType = t.type;
            item.count = t.count;
            item.itemFilter.label = typeItemTitle;
            group.items.add(item);
        }
    }

    private void addCountries(GroupList groups) {
        List<Country> countryList = PressReaderApplication.instance.getCatalogRepository().getCountries(filter);
        // A single country offers no choice, so the group is added only for two or more.
        if (countryList.size() > 1) {
            MenuGroup group = new MenuGroup(2, PressReaderApplication.instance.getString(R.string.countries));
            groups.add(group);
            for (Country g : countryList) {
                MenuItem2 item = new MenuItem2(2);
                item.itemFilter = (NewspaperFilter) filter.clone();
                item.itemFilter.country = g;
                item.itemFilter.label = g.name;
                item.count = g.newsCount;
                group.items.add(item);
            }
        }
    }

    /**
     * This method is static and takes the filter as a parameter, so its descent can replace its
     * local copy without touching the adapter's filter.
     */
    private static void addLocations(NewspaperFilter filter, GroupList groups) {
        // Descends into the only region while there is no choice between several
        for (; ; ) {
            // Example: a country has one region R, and R has three children. The first query
            // returns [R] with no region set, so the loop clones the filter with region R. The
            // second query returns three entries, so a group titled with R's name gets three
            // items. If a region is already set and the query returns one entry, nothing is added.
            List<Category> locationList = PressReaderApplication.instance.getCatalogRepository().getCategories(filter, true);
            if (locationList.size() > 1) {
                MenuGroup group = new MenuGroup(5, filter.region != null ? filter.region.displayName : filter.country.name);
                groups.add(group);
                for (Category l : locationList) {
                    MenuItem2 item = new MenuItem2(5);
                    item.itemFilter = (NewspaperFilter) filter.clone();
                    item.itemFilter.region = l;
                    item.itemFilter.label = l.displayName;
                    item.count = l.level;
                    group.items.add(item);
                }
                break;
            } else if (locationList.size() == 1 && filter.region == null) {
                // The clone keeps the descent from changing the filter the caller holds.
                filter = (NewspaperFilter) filter.clone();
                filter.region = locationList.get(0);
            } else {
                break;
            }
        }
    }

    private void addCategories(GroupList groups) {
        List<Category> categoryList = PressReaderApplication.instance.getCatalogRepository().getCategories(filter, false);
        if (categoryList.size() > 1) {
            // On tablets with a category already chosen, the header shows that category's name
            // instead of the generic title.
            String title = filter.category != null && DisplayUtils.isTablet() ? filter.category.displayName : PressReaderApplication.instance.getString(R.string.categories);
            MenuGroup group = new MenuGroup(3, title);
            groups.add(group);
            for (Category c : categoryList) {
                MenuItem2 item = new MenuItem2(3);
                item.itemFilter = (NewspaperFilter) filter.clone();
                item.itemFilter.category = c;
                item.itemFilter.label = c.displayName;
                item.count = c.level;
                group.items.add(item);
            }
        }
    }

    private void addLanguages(GroupList groups) {
        List<Language> languageList = PressReaderApplication.instance.getCatalogRepository().getLanguages(filter);
        if (languageList.size() > 1) {
            MenuGroup group = new MenuGroup(4, PressReaderApplication.instance.getString(R.string.languages));
            groups.add(group);
            for (Language l : languageList) {
                MenuItem2 item = new MenuItem2(4);
                item.itemFilter = (NewspaperFilter) filter.clone();
                item.itemFilter.language = l;
                item.itemFilter.label = l.displayName;
                item.count = l.sortIndex;
                group.items.add(item);
            }
        }
    }

    /**
     * Called from buildGroups, so it runs on the constructing thread and on the background thread
     * of each refresh.
     */
    protected abstract List<Service> getServices();

    public final void cancelLoading() {
        if (loadTask != null) {
            // Clearing the field as well means a later refresh has no old task to cancel.
            loadTask.cancel(false);
            loadTask = null;
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0, which fits hasStableIds being false in the list subclass.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final MenuGroup group = groups.get(groupPosition);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.local_store_menu_list_item_header, null);
        }

        // The header height is fixed at 44dp; at a density of 2.0 that is 88 pixels.
        int headerHeightPx = (int) (44 * DisplayUtils.density);
        convertView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeightPx));

        TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
        titleTextView.setText(group.title);
        // A null or empty title hides the text view instead of leaving a blank line.
        titleTextView.setVisibility(!TextUtils.isEmpty(group.title) ? View.VISIBLE : View.GONE);

        bindGroupState(groupPosition, convertView, isExpanded);

        return convertView;
    }

    /**
     * Shows the arrow and divider for a group header and hides its count. For groups of type 0 it
     * shows the count in place of the arrow and makes the header clickable.
     */
    public final void bindGroupState(int groupPosition, View convertView, boolean isExpanded) {
        TextView countTextView = (TextView) convertView.findViewById(R.id.count);
        countTextView.setVisibility(View.GONE);

        View arrowImageView = convertView.findViewById(R.id.imageArrowDown);
        arrowImageView.setVisibility(View.VISIBLE);
        // The arrow is dimmed more when the group is expanded.
        arrowImageView.setAlpha(isExpanded ? 0.15f : 0.5f);

        convertView.findViewById(R.id.bottomSplitter)
                .setVisibility(!isExpanded && groupPosition == getGroupCount() - 1 ? View.INVISIBLE : View.VISIBLE);

        final MenuGroup group = groups.get(groupPosition);
        // Type 0 groups act as single entries: a positive count replaces the arrow, and a tap
        // reports the group itself to the listener.
        if (group.type == 0) {
            if (group.count > 0) {
                countTextView.setText(String.format("%d", group.count));
                countTextView.setVisibility(View.VISIBLE);
                arrowImageView.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setPressed(true);
                    if (listener != null) {
                        listener.onItemClick(group);
                    }
                }
            });
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final MenuItem2 item = groups.get(groupPosition).items.get(childPosition);

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.local_store_menu_list_item, null);
        }

        // The listener is set on every bind, so a recycled view reports the item it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setPressed(true);
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });

        // Views are recycled across item types, so icon, tags, count and title are reset before
        // the type-specific binding.
        ItemViewHolder holder = new ItemViewHolder(convertView);
        holder.icon.setVisibility(View.GONE);
        holder.root.setTag(null);
        holder.icon.setTag(null);
        holder.icon.setBackgroundDrawable(null);
        holder.count.setVisibility(View.INVISIBLE);
        holder.title.setText(null);

        switch (item.type) {
            case 1: {
                holder.title.setText(item.title);
                if (item.count > 0) {
                    holder.count.setText(String.format("%d", item.count));
                    holder.count.setVisibility(View.VISIBLE);
                }
            }
            break;
            case 2: {
                Country country = item.itemFilter.country;
                holder.root.setTag(country);
                // Flags are shown on phones, and on tablets only in landscape; otherwise the row
                // shows just the name.
                if (!DisplayUtils.isTablet() || settings.landscape) {
                    int size = (int) (32 * DisplayUtils.density);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.icon.getLayoutParams();
                    lp.width = size;
                    lp.height = size;
                    lp.bottomMargin = 0;
                    lp.topMargin = 0;
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageBitmap(country.getFlag());
                    // When the country has no flag bitmap yet, the image loader is asked to fetch
                    // its thumbnail into the icon.
                    if (country.getFlag() == null) {
                        imageLoader.loadCatalogThumbnail(holder.icon, country);
                    }
                }
                holder.title.setText(country.name);
                if (item.count > 0) {
                    holder.count.setText(String.format("%d", item.count));
                    holder.count.setVisibility(View.VISIBLE);
                }
            }
            break;
            case 3: {
                Category category = item.itemFilter.category;
                holder.count.setVisibility(View.INVISIBLE);
                holder.root.setTag(category);
                holder.title.setText(category.displayName);
                Publication publication = category.section;
                // A 72dp slot with a logo placeholder background is set up. The icon becomes
                // visible only if the category's publication has a latest issue date to load a
                // cover for.
                if (!DisplayUtils.isTablet() || settings.landscape) {
                    holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.icon.setVisibility(View.INVISIBLE);
                    holder.icon.setBackgroundDrawable(new LogoDrawable());
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) holder.icon.getLayoutParams();
                    int size = DisplayUtils.dpToPx(72);
                    lp.width = size;
                    lp.height = size;
                    lp.topMargin = lp.bottomMargin = (int) (10 * DisplayUtils.density);
                    if (publication != null && publication.latestDate != null) {
                        holder.icon.setVisibility(View.VISIBLE);
                        final int width = size;
                        ImageLoaderManager.IssueThumbnailRequest request = new ImageLoaderManager.IssueThumbnailRequest(publication, publication.latestDate) {
                            @Override
                            public Bitmap transform(Bitmap bitmap) {
                                // Covers that would be taller than the slot are cut to a square from the top
                                if (bitmap != null && bitmap.getWidth() != bitmap.getHeight()) {
                                    // Example: with a 144px slot, a 100x150 cover would scale to
                                    // 216px high, which is more than 144, so its top 100x100
                                    // square is kept. A 150x100 cover would be 96px high and is
                                    // passed on unchanged.
                                    if ((int) (bitmap.getHeight() * width * 1f / bitmap.getWidth()) > width) {
                                        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth());
                                    }
                                }
                                return super.transform(bitmap);
                            }
                        };
                        request.width = width;
                        // A cached cover is shown at once; on a miss, the request is given the
                        // cache and the loader fetches the image with progress.
                        Bitmap bitmap = bitmapCache.get(request.buildQuery());
                        if (bitmap != null) {
                            holder.icon.setImageBitmap(bitmap);
                        } else {
                            request.memoryCache = bitmapCache;
                            imageLoader.loadIssueThumbnailWithProgress(holder.icon, request, null);
                        }
                    }
                }
                if (item.count > 0) {
                    holder.count.setText(String.format("%d", item.count));
                    holder.count.setVisibility(View.VISIBLE);
                }
            }
            break;
            case 4: {
                Language language = item.itemFilter.language;
                holder.root.setTag(language);
                holder.title.setText(language.displayName);
                if (item.count > 0) {
                    holder.count.setText(String.format("%d", item.count));
                    holder.count.setVisibility(View.VISIBLE);
                }
            }
            break;
            case 5: {
                // Region rows are bound from the item's filter region and also tag the row with
                // it.
                Category location = item.itemFilter.region;
                holder.root.setTag(location);
                holder.title.setText(item.itemFilter.region.displayName);
                if (item.count > 0) {
                    holder.count.setText(String.format("%d", item.count));
                    holder.count.setVisibility(View.VISIBLE);
                }
            }
            break;
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself selectable, so the expandable list can deliver child clicks.
        return true;
    }

    public interface OnMenuItemClickListener {
        void onItemClick(MenuItem2 item);
    }
}
