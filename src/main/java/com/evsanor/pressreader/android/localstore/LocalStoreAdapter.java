/*
 * Backs the local-store list. It keeps a flat list of publications, sorts it by the filter's order
 * and cuts it into groups of getColumnCount publications, one group per adapter position. getView
 * fills a row layout with one newspaper view per publication in its group, reusing children by
 * index and removing leftovers. The constructor and setItems both go through sortItems. That
 * method re-sorts, may move local free titles forward, truncates to the filter's maximum, regroups
 * and notifies. Priority catalog ids and a priority title prefix, read once from resources, steer
 * the title sort.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LocalStoreAdapter extends NewspapersBaseAdapter {
    /**
     * Titles starting with this prefix sort first, but only when no priority ids are set.
     */
    private static String prioritySortString;
    /**
     * Catalog ids that sort first by title, in listed order. The array is empty when the resource
     * is missing or blank.
     */
    private static String[] prioritySortCids;
    protected ItemData data;
    private final NewspaperFilter filter;
    private final ViewOptions options;
    /**
     * Receives row taps; taps are dropped while it is null.
     */
    OnItemClickListener itemClickListener;

    private final ReadStateCache readStateCache;

    public LocalStoreAdapter(Context context, LayoutMetrics metrics, ImageLoaderManager manager, NewspaperFilter filter, List<Publication> items, LocalStoreAdapter.ViewOptions viewOptions, NewspapersBaseAdapter.ViewMode vmode, ReadStateCache readStateCache) {
        super(context, metrics, manager, viewOptions.gridColumns, vmode);
        this.data=new ItemData();
        this.filter=filter;
        this.options=viewOptions;
        this.data.items=items!=null ? items : new ArrayList<Publication>();
        this.readStateCache=readStateCache;
        NewspaperFilter.SortOrder sortOrder=filter.sortOrder;
        sortItems();
    }

    /**
     * Returns null when no read-state cache was given.
     */
    @Override protected final MyLibraryBase getMyLibraryAdapter() {
        if(readStateCache!=null) {
            return readStateCache.shelf;
        }
        return null;
    }

    /**
     * Fills groups in order and starts a new one when the last is full: 7 publications with 3
     * columns give groups of 3, 3 and 1. With a column count of zero or less, each publication
     * gets its own group.
     */
    private void rebuildGroups() {
        data.groups.clear();
        int columns=getColumnCount();
        for (Publication item : data.items) {
            ItemData.ItemGroup group;
            if(data.groups.isEmpty()) {
                group=null;
            }
            else {
                group=data.groups.get(data.groups.size()-1);
            }
            if(group==null || group.items==null || group.items.size()>=columns) {
                group=new ItemData.ItemGroup();
                group.items=new ArrayList<Publication>();
                data.groups.add(group);
            }
            group.items.add(item);
        }
    }

    @Override
    public int getCount() {
        // Counts rows, not publications.
        return data.groups.size();
    }

    @Override
    public Object getItem(int i) {
        return data.groups.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
       return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        List<Publication> items = ((ItemData.ItemGroup)getItem(position)).items;
        // The flag marks the final row.
        ViewGroup rowLayout = getRowLayout(view, position, position == getCount()-1);
        int viewIndex = 0;
        for (int j = 0; j < items.size(); j++) {
            final Publication publication = items.get(j);
            final View rowContainer;
            final LocalStoreNewspaperView newspaperView;
            // Children of a recycled row are reused by index. Only missing ones are inflated and
            // given the progress binding, layout params and cache.
            if(viewIndex<rowLayout.getChildCount()) {
                rowContainer=rowLayout.getChildAt(viewIndex);
                newspaperView=(LocalStoreNewspaperView)rowContainer.findViewById(R.id.viewItem);
            }
            else {
                rowContainer=LayoutInflater.from(this.context).inflate(R.layout.local_store_newspaper_item, null);
                newspaperView=(LocalStoreNewspaperView)rowContainer.findViewById(R.id.viewItem);
                newspaperView.bindProgress(rowContainer, false);
                rowLayout.addView(rowContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                newspaperView.setImageCache(bitmapCache);
            }
            newspaperView.setShowFreeIcon(!readStateCache.unlimited);
            ImageLoaderManager.IssueThumbnailRequest thumbnailSpec=new ImageLoaderManager.IssueThumbnailRequest(publication, publication.getLatestIssueDate());
            thumbnailSpec.useDateRange=true;
            bindMyLibraryItem(newspaperView, publication, thumbnailSpec.date);
            // The supplement area shows for publications with editions, or for badged ones with a
            // positive display order. The download control is hidden whenever there are editions.
            boolean showSupplement = !publication.editions.isEmpty() || ((options.showBadges && publication.displayOrder > 0));
            newspaperView.getDownloadProgress().setVisibility(publication.editions.isEmpty()?View.VISIBLE:View.INVISIBLE);
            ViewMode mode=this.viewMode;
            // For the second-to-last row this is true when that row has more items than the final
            // row; for the final row it is always true. Example: with rows of 3, 3 and 1, rows 1
            // and 2 are true and row 0 is false.
            newspaperView.setIsLastItemInRow(position == getCount() - 2 ? ((ItemData.ItemGroup)getItem(position)).items.size() > ((ItemData.ItemGroup)getItem(position + 1)).items.size() : position == getCount() - 1);
            configureImageRequest(thumbnailSpec, newspaperView, mode);
            newspaperView.bindItem(thumbnailSpec.minWidth, thumbnailSpec.minHeight, graphics, null, thumbnailSpec, showSupplement, mode, filter);
            if(mode.equals(ViewMode.GridHorizontal)) {
                int margin=0;
                // In horizontal grids with badges, a view that follows one showing its supplement
                // is pulled left by the supplement width, so the two overlap.
                if (options.showBadges && j > 0 && rowLayout.getChildCount()>1) {
                    LocalStoreNewspaperView prevView=(LocalStoreNewspaperView)rowLayout.getChildAt(j-1).findViewById(R.id.viewItem);
                    if(prevView.isShowSupplement()) {
                        margin=- LocalStoreNewspaperView.supplementWidth;
                    }
                }
                ((LinearLayout.LayoutParams)rowContainer.getLayoutParams()).leftMargin=margin;
            }
            else {
                ((LinearLayout.LayoutParams)rowContainer.getLayoutParams()).leftMargin=0;
            }
            View progress = newspaperView.getProgressBar();
            if (progress != null) {
                int[] rules = ((RelativeLayout.LayoutParams) progress.getLayoutParams()).getRules();
                // List mode drops horizontal centering and offsets the bar by half the thumbnail
                // width. Other modes restore centering and a zero margin, because a view may be
                // reused across modes.
                if(mode.equals(ViewMode.List)) {
                    rules[RelativeLayout.CENTER_HORIZONTAL] = 0;
                    ((RelativeLayout.LayoutParams) progress.getLayoutParams()).leftMargin = thumbnailSpec.width / 2;
                }
                else {
                    rules[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
                    ((RelativeLayout.LayoutParams) progress.getLayoutParams()).leftMargin = 0;
                }

            }
            rowContainer.requestLayout();
            viewIndex++;
            // shared by both listeners: clicks within one second of the last one are ignored
            final Holder<Long> lastClickTime=new Holder<Long>(0L);
            final LocalStoreNewspaperView boundView=newspaperView;
            newspaperView.getDownloadProgress().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // abs keeps the one-second check working whichever time is larger; the initial
                    // 0 lets the first tap through.
                    long time=Math.abs(lastClickTime.value - System.currentTimeMillis());
                    if(time<=1000) {
                        return;
                    }
                    lastClickTime.value=System.currentTimeMillis();
                    updateMyLibraryItem(boundView.getMyLibraryGroupItem(), publication);
                    boundView.invalidate();
                }
            });
            rowContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long time=Math.abs(lastClickTime.value - System.currentTimeMillis());
                    if(time<=1000) {
                        return;
                    }
                    lastClickTime.value=System.currentTimeMillis();
                    if(LocalStoreAdapter.this.itemClickListener!=null) {
                        itemClickListener.onItemClick(publication);
                    }
                }
            });
            ViewUtils.installScaleClickListener(rowContainer);

        }
        // Removes children left over from a longer row previously bound to this layout.
        while(viewIndex<rowLayout.getChildCount()) {
            rowLayout.removeViewAt(viewIndex);
        }
        return rowLayout;
    }

    /**
     * Sorts by the filter's sort order; with none, the items keep the query's order.
     */
    private void sortItems() {
        NewspaperFilter.SortOrder sortOrder = filter.sortOrder;
        if(sortOrder==null) {
            rebuildGroups();
            notifyDataSetChanged();
            return;
        }
        Comparator<Publication> comparator=null;
        switch (sortOrder) {
            case Title:
                comparator=new Comparator<Publication>(){
                    @Override public int compare(Publication p1, Publication p2) {
                        Integer res=null;
                        // Priority ids win over the prefix, which is used only when the id list is
                        // empty. With ids a,b, a publication with b against one with a compares
                        // indexOf 1 to 0, so a comes first; two non-priority publications fall
                        // through.
                        if(prioritySortCids.length>0){
                            List<String> prioCids = Arrays.asList(prioritySortCids);
                            String cid1 = p1.catalogId;
                            String cid2 = p2.catalogId;
                            boolean isPrio1 = prioCids.contains(cid1);
                            boolean isPrio2 = prioCids.contains(cid2);
                            if (isPrio1 && !isPrio2) {
                                res = -1;
                            } else if (!isPrio1 && isPrio2) {
                                res = 1;
                            } else if (isPrio1 && isPrio2) {
                                res = Integer.valueOf(prioCids.indexOf(cid1)).compareTo(Integer.valueOf(prioCids.indexOf(cid2)));
                            }
                        }
                        else if(prioritySortString.length()>0) {
                            String title1 = p1.title;
                            String title2 = p2.title;
                            // Two titles that both start, or both don't start, with the prefix
                            // fall through to the next rule.
                            boolean isPrio1 = title1.startsWith(prioritySortString);
                            boolean isPrio2 = title2.startsWith(prioritySortString);
                            if (isPrio1 && !isPrio2) {
                                res = -1;
                            } else if (!isPrio1 && isPrio2) {
                                res = 1;
                            }
                        }
                        if(res==null) {
                            // Visible publications come before hidden ones; the case-insensitive
                            // display name breaks any remaining tie.
                            if(p1.visible!=p2.visible) {
                                res=p1.visible?-1:1;
                            }
                        }
                        if(res==null) {
                            return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
                        }
                        return res;
                    }
                };
                break;
            case Rate:
                comparator=new NewspaperDao.ByPriorityComparator();
                break;
            case Date:
                comparator=new NewspaperDao.ByDateComparator();
                break;
            case FeaturedOrder:
                comparator=new NewspaperDao.ByPositionComparator();
                break;
        }
        // data.items is sorted in place.
        Collections.sort(data.items, comparator);

        // Applies only to free titles sorted by rate, and only when selection is enabled.
        if(filter.filterType.equals(NewspaperFilter.FilterType.Free)
                && filter.sortOrder.equals(NewspaperFilter.SortOrder.Rate)
                && isSelectionEnabled()) {
            HashSet<String> countryIsos=new HashSet<String>();
            // The country from the resource cache takes precedence; the device's current country
            // is the fallback.
            if(Country.isValidIsoCode(PressReaderApplication.instance.getResourceCache().currentCountry)) {
                countryIsos.add(PressReaderApplication.instance.getResourceCache().currentCountry.toLowerCase());
            }
            if(countryIsos.isEmpty()) {
                Country curr = Country.getCurrentCountry();
                if(curr!=null) {
                    countryIsos.add(curr.isoCode.toLowerCase());
                }
            }
            if(!countryIsos.isEmpty()) {
                // move the publications of the local country to the front
                List<Publication> localFreePubs=new ArrayList<Publication>();
                int i = 0;
                // i is not advanced after a removal, because the next item shifts into slot i.
                // Both the moved items and the remaining ones keep their sorted order.
                while (i < data.items.size()) {
                    if(countryIsos.contains(data.items.get(i).getCountryIsoCode())) {
                        localFreePubs.add(data.items.remove(i));
                        continue;
                    }
                    i++;
                }
                data.items.addAll(0, localFreePubs);
            }
        }

        // A maxCount of zero or less means no limit. Otherwise, 25 items with maxCount 10 keep the
        // first 10 as a subList view of the sorted list.
        if(filter.maxCount>0 && filter.maxCount<data.items.size()) {
            data.items=data.items.subList(0, filter.maxCount);
        }
        // getCount and getView read only groups, so groups must be rebuilt after any change to
        // items.
        rebuildGroups();
        notifyDataSetChanged();
    }

    static {
        // Defaults are set first, so the comparator never sees null when a resource is missing.
        prioritySortString = "";
        prioritySortCids = new String[0];
        try {
            String sortOrder = PressReaderApplication.instance.getString(R.string.priv_sort_cids).trim();
            if (!TextUtils.isEmpty(sortOrder)) {
                // Ids are split on commas and trimmed, so "a, b" yields a and b.
                prioritySortCids = sortOrder.split(",");
                for (int i=0; i<prioritySortCids.length; i++){
                    prioritySortCids[i] = prioritySortCids[i].trim();
                }
            }
        }
        catch (Resources.NotFoundException e) {
            // optional resource, the default stays
        }
        try {
            String sortOrder=PressReaderApplication.instance.getString(R.string.priv_sort_string);
            prioritySortString=sortOrder;
        }
        catch (Resources.NotFoundException e) {
            // optional resource, the default stays
        }
    }

    /**
     * Remembers the first publication of the first visible row, replaces the list, then returns
     * that publication's new row index after re-sorting, or 0 if it is gone. Returns -1 when no
     * valid index was given or that row was empty. Example: a top publication moving from row 4 to
     * row 2 returns 2.
     */
    public final int setItems(List<Publication> items, Integer firstVisibleIndex, NewspaperFilter.SortOrder sort) {
        Publication top=null;
        if(firstVisibleIndex!=null && firstVisibleIndex>=0 && firstVisibleIndex<getCount()) {
            if(getCount()>0) {
                ItemData.ItemGroup topItem = (ItemData.ItemGroup)getItem(firstVisibleIndex);
                if (!topItem.items.isEmpty()) {
                    top=topItem.items.get(0);
                }
            }
        }
		this.data.items = items!=null ? items : new ArrayList<Publication>();
        // The new order is written into the filter, which sortItems reads.
        filter.sortOrder=sort;
        NewspaperFilter.SortOrder sortOrder = filter.sortOrder;
        sortItems();
        if(firstVisibleIndex!=null && firstVisibleIndex>=0 && top!=null) {
            return Math.max(0, indexOfItem(top.catalogId));
        }
        return - 1;
    }

    public final List<Publication> getItems() {
        return data.items;
    }

    /**
     * Only moves dates forward. An item's next-issue date is replaced when the update's date is
     * later or the item has none, and the latest date is compared against getLatestIssueDate the
     * same way. Nothing happens for the Recently filter or when items is null after a trim. The
     * list is redrawn only if a date changed.
     */
    public final void updateDates(java.util.Map<String, Publication> updated) {
        boolean changed=false;
        if(data.items==null || filter.filterType.equals(NewspaperFilter.FilterType.Recently)) {
            return;
        }
        for(Publication item : data.items) {
            Publication up=updated.get(item.catalogId);
            if(up!=null) {
                if(up.nextIssueDate!=null && (item.nextIssueDate==null || (item.nextIssueDate.getTime() < up.nextIssueDate.getTime()))) {
                    item.nextIssueDate=up.nextIssueDate;
                    changed=true;
                }
                Date latest = item.getLatestIssueDate();
                if(up.latestDate!=null && (latest==null || (latest.getTime() < up.latestDate.getTime()))) {
                    item.latestDate=up.latestDate;
                    changed=true;
                }
            }
        }
        if(changed){
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a row index, not a publication index. Returns -1 for an empty or null id, or when
     * there is no match.
     */
    public final int indexOfItem(String cid) {
        if(!TextUtils.isEmpty(cid)) {
            for(int i=0;i<getCount();i++) {
                ItemData.ItemGroup group=(ItemData.ItemGroup)getItem(i);
                for (Publication publication : group.items) {
                    if(cid.equals(publication.catalogId)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }


    public final static class ViewOptions {
        public boolean showBadges=true;
        /**
         * These defaults (badges on, 7 columns) are handed to the base adapter as its grid column
         * count.
         */
        public int gridColumns=7;
    }

    public interface OnItemClickListener {
        void onItemClick(Publication publication);
    }

    /**
     * Drops all rows: groups become empty and items null, so getCount is 0 and getItems returns
     * null until setItems supplies a new list.
     */
    @Override
    public void trimBitmapCache() {
        super.trimBitmapCache();
        this.data=new ItemData();
    }

    /**
     * items is the sorted flat list, and groups is derived from it by rebuildGroups.
     */
    public static final class ItemData {
        public final List<ItemGroup> groups=new ArrayList<ItemGroup>();
        public List<Publication> items;

        public static final class ItemGroup {
            public List<Publication>  items;
        }
    }

}
