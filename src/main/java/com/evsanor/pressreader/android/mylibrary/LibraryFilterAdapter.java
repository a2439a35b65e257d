/*
 * Builds and shows the library's filter list, one row per publication, grouped into sections.
 * buildItems reads library items through MyLibraryFilters with the cloned sort settings and groups
 * them with groupItems. It then puts the groups into favorite, newspaper, magazine and remaining
 * sections, and looks up catalog entries so getView can show an update icon. The constructor
 * builds the list on the calling thread. notifyDataSetChanged rebuilds it on a thread pool and
 * swaps it in on the main thread, cancelling any earlier load. getView draws each FilterItem and
 * passes clicks to the FilterListener.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.mylibrary.LibraryGroupItem.ItemGroup;
import com.evsanor.pressreader.android.view.MenuListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class LibraryFilterAdapter extends BaseAdapter {

	/**
	 * Receives the FilterItem of a row when getView's click handler fires.
	 */
	public interface FilterListener {

		void onFilterSelected(FilterItem filter);
	}
	
	public static final class FilterItem {
		
		/**
		 * Always 0, since the only constructor sets it to 0.
		 */
		public final int type;
		public String title;
		/**
		 * Set only on the first entry of each of the first three sections, and cleared again when
		 * just one section has a header.
		 */
		public String header;
		/**
		 * Number of group items with the same getYear() value as this row that are neither expired
		 * nor locked.
		 */
		public int count;
		/**
		 * Filled only after the list is built and only when services exist. It stays null when the
		 * catalog has no match.
		 */
		public Publication catalogItem;
		public MyLibraryItem publication;
		public boolean hasUpdate;
		/**
		 * True for nested entries taken from the rest of a group. getView draws these grey with
		 * the supplement indicator.
		 */
		public boolean sectionStart;
		
		public FilterItem(String title) {
			type	= 0;
			this.title = title;
		}
	}
	
	/**
	 * Holds the clone made in the constructor, not the caller's instance. buildItems reads it on
	 * the main thread and on background threads.
	 */
	private final SortSettings library;
	
	/**
	 * Replaced as a whole by the load task, never changed in place. getCount, getItem and getView
	 * read it.
	 */
	List<FilterItem> items;
	
	protected final Context context;
	protected FilterListener listener;	
	
	/**
	 * The latest background rebuild, kept so the next rebuild can cancel it.
	 */
	private AsyncTask<Void, Void, List<FilterItem>> loadTask;
	
	public LibraryFilterAdapter(Context context, SortSettings settings) {
		this.library = (SortSettings) settings.clone();
		this.context = context;
		// The first build runs synchronously, so the adapter has rows before any
		// notifyDataSetChanged call.
		items = buildItems();
	}
	
	public final void setListener(FilterListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// A cancelled task's result is never assigned, so only the newest rebuild replaces items.
		if (loadTask != null)
			loadTask.cancel(false);
		
		// Observers are told at once so views refresh with the current items while the rebuild
		// runs.
		notifyChanged();
		loadTask = new AsyncTask<Void, Void, List<FilterItem>>() {
			@Override
			protected final List<FilterItem> doInBackground(Void... params) {
				return buildItems();
			}
			@Override
			protected final void onPostExecute(List<FilterItem> result) {
				if (!isCancelled()) {
					items = result;
					notifyChanged();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Calls the base notification directly, so it does not start another load the way the override
	 * does.
	 */
	protected void notifyChanged()
	{
		super.notifyDataSetChanged();
	}
	
	/**
	 * Creates the group the first time a key is seen, then appends the entity wrapped in a
	 * LibraryGroupItem.
	 */
	private static void addToGroup(Hashtable<String, ItemGroup> groups, String groupId, MyLibraryItem entity)
	{
		ItemGroup group = groups.get(groupId);
		if (group == null) {
			group = new ItemGroup();
			groups.put(groupId, group);
		}
		group.add(new LibraryGroupItem(entity));
	}
	
	/**
	 * Groups the filtered items. Items returned by getAvailableItems are keyed by getYear(), and
	 * all others by getSelectedYear().
	 */
	private static Hashtable<String, ItemGroup> groupItems(final SortSettings settings)
	{		
		List<MyLibraryItem> items = new ArrayList<MyLibraryItem>(MyLibraryFilters.filterItems(settings, PressReaderApplication.instance.getMyLibrary().getItems()));
		Collections.sort(items, new Comparator<MyLibraryItem>() {
			@Override
			public int compare(MyLibraryItem lhs, MyLibraryItem rhs) {
				// Comparing rhs to lhs sorts newest date first. Any item with a null date would
				// make compareTo throw.
				return rhs.getDate().compareTo(lhs.getDate());
			}
		});
		List<MyLibraryItem> availableItems = MyLibraryFilters.getAvailableItems(items);
		Hashtable<String, ItemGroup> groups = new Hashtable<String, ItemGroup>();
		for (MyLibraryItem i : availableItems) {
			// Taking available items out of the list leaves only the rest for the second loop.
			items.remove(i);
			addToGroup (groups, i.getYear(), i);
		}
		
		for (MyLibraryItem i : items) {
			addToGroup (groups, i.getSelectedYear(), i);
		}
		
		return groups;
	}
	
	private List<FilterItem> buildItems()
	{		
		List<FilterItem> result = new ArrayList<FilterItem>();
		// A non-empty label means no filter rows at all.
		if (!TextUtils.isEmpty(library.label))
			return result;
		
		Hashtable<String, ItemGroup> groups =
				groupItems(library);
		
		Hashtable<String, Publication> publications = new Hashtable<String, Publication>();
		// The catalog is queried only when there are group keys. Results are indexed by catalogId
		// to match getYear() values later.
		if (!groups.isEmpty()) {
			NewspaperFilter filter = new NewspaperFilter();
			filter.cids	= new ArrayList<String>(groups.keySet());
			List<Publication> cent = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
			for (Publication p : cent) {
				publications.put(p.catalogId, p);
			}
		}
		
		// split every group by publication id
		List<ItemGroup> groupList = new ArrayList<ItemGroup>();
		// Each group is split again by its items' getSelectedYear() value, so one group can become
		// several.
		for (ItemGroup g : groups.values())
		{
			Hashtable<String, ItemGroup> sg = new Hashtable<String, ItemGroup>();
			for (int i = 0; i < g.size(); i++)
			{
				String id = g.get(i).item.getSelectedYear();
				if (sg.containsKey(id))
					sg.get(id).add(g.get(i));
				else
				{
					ItemGroup group = new ItemGroup(); group.add(g.get(i));
					sg.put(id, group);
				}
			}
			for (ItemGroup group : sg.values())
				groupList.add(group);
		}
		// Groups are ordered by the title of their first item, so entries within every section
		// come out alphabetically.
		Collections.sort(groupList, new Comparator<ItemGroup>() {
			@Override
			public int compare(ItemGroup lhs, ItemGroup rhs) {
				return lhs.get(0).item.getTitle().compareTo(rhs.get(0).item.getTitle());
			}
		});
		
		// first group - favorites
		// second groups folders with newspapers
		// third groups - folders with magazines
		// fourth other folders
		for (int i = 0; i < 4; ++i)
		{
			// Passes 0 to 2 take favorites, newspapers and magazines. Pass 3 has no case, so
			// category stays null and it takes every group still left, without a header.
			boolean isFirst = true;
			// index only moves forward on a skip. A removal shifts the next group into the same
			// index.
			for (int index = 0; index < groupList.size();)
			{
				ItemGroup g		= groupList.get(index);
				String category	= null;
				
				MyLibraryItem f 								= g.get(0).item;
				Publication p 									= publications.get(f.getYear());
				// The item's own catalogEntry wins over the catalog's type, so a group can be a
				// newspaper even without a catalog match.
				Publication.PublicationType publicationType 	= f.catalogEntry != null ? f.catalogEntry : ((p != null) ? p.type : null);
				
				switch(i)
				{
					case 0:
					{	
						if (p != null && p.favorite)
							category = PressReaderApplication.instance.getString(R.string.my_publications);
					}
					break;
					
					case 1:
					{
						if (publicationType != null && Publication.PublicationType.Newspaper.equals(publicationType))
							category = PressReaderApplication.instance.getString(R.string.newspapers);	
					}
					break;
					
					case 2:
					{
						if (publicationType != null && Publication.PublicationType.Magazine.equals(publicationType))
							category = PressReaderApplication.instance.getString(R.string.magazines);	
					}
				}
				
				// In passes 0 to 2, a group that does not match stays in groupList for a later
				// pass.
				if ((i < 3) && TextUtils.isEmpty(category))
				{
					index++;
					continue;
				}
				
				groupList.remove(index);

				// addEntry removes every item sharing g.get(0)'s getYear() value from g, so only
				// items with other values remain.
				FilterItem entry = addEntry (result, g.get(0), g, false);
				if (isFirst)
				{	
					entry.header = category;
					isFirst = false;
				}
					
				if (!g.isEmpty())
				{
					Collections.sort(g, new Comparator<LibraryGroupItem>() {
						@Override
						public int compare(LibraryGroupItem lhs, LibraryGroupItem rhs) {
							// Remaining items are listed by subtitle, which must not be null.
							return lhs.item.subtitle.compareTo(rhs.item.subtitle);
						}
					});
					
					// Each addEntry call removes at least g.get(0), because it matches its own
					// getYear() value, so this loop ends.
					while (!g.isEmpty())
						addEntry (result, g.get(0), g, true);
				}
			}
		}
				
		int ct = 0;
		for(FilterItem item : result)
		{
			if (!TextUtils.isEmpty(item.header))
				ct++;
		}
		
		// With a single section, its header is dropped.
		if (ct == 1)
		{
			for(FilterItem item : result)
				item.header = null;
		}
		
		// With two or more sections, nested rows get their publication title and lose their grey
		// style. For example, a subtitle row under Newspapers then shows the title, like a
		// top-level row.
		if (ct > 1)
		{
			for(FilterItem item : result)
			{
				item.title			= item.publication.getTitle();
				item.sectionStart	= false;
			}
		}
		
		// A list with one row is cleared, since there is nothing to choose between.
		if (result.size() == 1)
			result.clear();
			
		// load the catalog data as well to determine if there is an update available
		if (!groups.isEmpty() && !result.isEmpty()) {
			List<Service> services = PressReaderApplication.instance.getSessionManager().getServices(false, false);
			if (!services.isEmpty()) {
				// retrieve the information from the catalog
				NewspaperFilter filter = new NewspaperFilter();
				filter.services	= services;
				// Keys come from each row's publication, so the lookup below matches rows one to
				// one.
				filter.cids		= new ArrayList<String>(result.size());
				for (FilterItem i : result) {
					filter.cids.add(i.publication.getYear());
				}

				Hashtable<String, Publication> catPublications = new Hashtable<String, Publication>(result.size());
				List<Publication> cent = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
				for (Publication p : cent) {
					catPublications.put(p.catalogId, p);
				}
				for (FilterItem i : result) {
					i.catalogItem = catPublications.get(i.publication.getYear());
				}
			}
		}

		return result;
	}
	
	/**
	 * Adds one row for item and consumes from group every item that shares its getYear() value.
	 * Nested rows are titled by subtitle, top rows by title. hasUpdate is set if any of those
	 * items is new.
	 */
	private static FilterItem addEntry (List<FilterItem> items, final LibraryGroupItem item, ItemGroup group, boolean sectionStart)
	{
		FilterItem entry = new FilterItem(sectionStart ? item.item.subtitle : item.item.getTitle());
		for (LibraryGroupItem i : group)
		{
			if (i.item.getYear().equals(item.item.getYear()) && i.item.isNew)
			{
				entry.hasUpdate = true;
				break;
			}
		}
		
		String cid = item.item.getYear();
		int ct = 0;
		for (LibraryGroupItem i : group)
		{
			if (cid.equals(i.item.getYear()) && !i.item.isExpired() && !i.item.locked)
				++ct;
		}
		
		entry.count	= ct;
		entry.publication = item.item;
		entry.sectionStart = sectionStart;
		items.add(entry);
		
		// Same value as before; the removal loop below uses it as its key.
		cid = item.item.getYear();
		// i advances only when the item stays, because remove shifts later items down.
		for (int i = 0; i < group.size(); )
		{
			if (group.get(i).item.getYear().equals(cid))
				group.remove(i);
			else
				i++;
		}  
		
		return entry;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids carry no meaning.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FilterItem item	= items.get(position);
		// A recycled view is reused as is. A new one is inflated without a parent.
		if(convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.my_library_filter_list_item, null);

		View section = convertView.findViewById(R.id.section);
		TextView sectionTitle = (TextView)convertView.findViewById(R.id.sectionTitle);
		sectionTitle.setText(item.header);
		section.setVisibility(TextUtils.isEmpty(item.header) ? View.GONE : View.VISIBLE);
		
		TextView findViewById = (TextView) convertView.findViewById(R.id.titleSupplementIndicator);
		// listener is read at click time, so a listener set after binding still gets clicks.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				view.setPressed(true);
				if (listener != null)	listener.onFilterSelected(item);
			}
		});
		
		MenuListItem.ItemViewHolder holder = new MenuListItem.ItemViewHolder(convertView);
		// Icon and count start hidden on every bind, because a recycled view may still show the
		// last row's state.
		holder.icon.setVisibility(View.INVISIBLE);
		holder.count.setVisibility(View.INVISIBLE);
		
		SpannableStringBuilder sb = new SpannableStringBuilder(item.title);
		if (item.hasUpdate)
		{
			// Appends a non-breaking space and a dot, then draws the new-label image over that
			// last character with an ImageSpan.
			sb.append(Html.fromHtml("&#160;."))
				.setSpan(new ImageSpan(context, R.drawable.i_label_new, ImageSpan.ALIGN_BASELINE), 
						sb.length() - 1, sb.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		// nested entries are greyed out and marked with the supplement indicator
		if (item.sectionStart)
		{
			findViewById.setVisibility(View.VISIBLE);
			holder.title.setTextColor(context.getResources().getColor(R.color.grey_light));
			holder.title.setText(sb, TextView.BufferType.SPANNABLE);
		}
		else
		{
			findViewById.setVisibility(View.GONE);
			holder.title.setTextColor(context.getResources().getColorStateList(R.drawable.menu_list_item_text));
			holder.title.setText(sb, TextView.BufferType.SPANNABLE);
		}
		
		// A zero count leaves the count view hidden.
		if (item.count > 0)
		{
			holder.count.setText(String.format("%d", item.count));
			holder.count.setVisibility(View.VISIBLE);
		}
		
		if (item.publication != null && item.publication.getDate() != null)
		{
			// The update icon shows when the publication has expired or the catalog's latest issue
			// is newer than it. It shows only while the network is connected.
			boolean hasUpdate = item.publication.isExpired();
			if (item.catalogItem != null)
			{
				Date lastModification = item.catalogItem.getLatestIssueDate();
				if (lastModification != null && lastModification.after(item.publication.getDate()))
					hasUpdate = true;
			}
			
			if (hasUpdate && NetworkUtils.isConnected())
				holder.icon.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}	
}
