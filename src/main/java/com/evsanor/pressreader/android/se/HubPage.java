/*
 * Main local-store page for this build: it shows an optional RSS side view, a fixed sequence of
 * section ids and a custom action-bar title. For one publication group it also narrows the catalog
 * to titles in the account's subscription products. Config is read from the application's
 * AppConfig on each call, so sections, RSS visibility and filtering follow the current config.
 * After each catalog update the layout is refreshed through the view's message queue, and the RSS
 * view's width is reported as the left panel width.
 */
package com.evsanor.pressreader.android.se;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.AuthBaseActivity;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.ReadStateCache;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.bundles.BundleCatalog;
import com.evsanor.pressreader.android.se.view.rss.RssVerticalView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HubPage extends LocalStoreMain {

	/**
	 * Null when the content view has no rss_vertical_view; each use checks for that.
	 */
	private RssVerticalView rssView;
	
	public HubPage(Context context, ReadStateCache readStates) {
        super(context, readStates);
        
        // contentView and imageCache come from the base constructor, so this lookup must follow
        // super.
        rssView = (RssVerticalView) contentView.findViewById(R.id.rss_vertical_view);
    	if (rssView != null) {
    		rssView.setImageLoaderManager(imageCache);
    	
    		AppConfig config = (AppConfig) PressReaderApplication.instance.getAppConfig();
    		// Shown only when RSS is enabled and an RSS URL is set; otherwise GONE, so it takes no
    		// space.
    		rssView.setVisibility(config.rssSupport && !ParseUtils.isBlank(config.rssUrl) 
    				? View.VISIBLE : View.GONE);
    	}
    }
	
	@Override
	public final void initTooltip() {
		// The tip is marked seen before the base runs, so super.initTooltip already finds it seen.
		PressReaderApplication.instance.getSettings().markTipSeen("localstore_accordion_tools_invisibility");
		
		super.initTooltip();
	}
	
	 @Override
    public String[] getMainSections() {
		 // Section ids in display order are 8, optional 2, 7, then optional 9. With favorites on
		 // and purchase advice off the result is [8, 2, 7].
		 List<String> sections = new ArrayList<String>();
		 sections.add("8");
		 		 
		 if (((AppConfig) PressReaderApplication.instance.getAppConfig()).showFavorites) {
			 sections.add("2");
		 }
		 sections.add("7");
		 
		 if(PressReaderApplication.instance.getAppConfig().showPurchaseAdviceSection)
			 sections.add("9");
		 
    	 return sections.toArray(new String[sections.size()]);
	     
    }
	
	@Override
	public final void onItemsUpdated(CatalogManager catalogManager, boolean editionsUpdated, 
			List<Publication> purchased) {
		super.onItemsUpdated(catalogManager, editionsUpdated, purchased);
		
		// updateLayouts runs later on the UI thread from the view's queue, after the base has
		// finished handling the update.
		post(new Runnable() {
			@Override
			public final void run() {
				updateLayouts();
			}
		});
	}
	
	@Override
    public int getLeftPanelWidth() {
		// Returns 0 when there is no RSS view; getWidth is also 0 until the view has been laid
		// out, and while it is GONE.
		if (rssView == null) {
			return 0;
		}
		
        return rssView.getWidth();
    }
	
	@Override
	public final void setupActionBar() {
		// Requires the context to be an AuthBaseActivity, or the cast throws.
		ActionBar actionBar = ((AuthBaseActivity)getContext()).getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            
            // Replaces the default title with a centered white text view wrapped in a full-size
            // LinearLayout.
            android.widget.LinearLayout actionbarLayout = new android.widget.LinearLayout(getContext());
            android.widget.LinearLayout.LayoutParams linearLayoutParams = new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            actionbarLayout.setLayoutParams(linearLayoutParams);
            final String title = PressReaderApplication.instance.getString(R.string.local_store_title);
            TextView titleView = new TextView(getContext());
            titleView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            titleView.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            titleView.setTextColor(getResources().getColor(R.color.white));
            titleView.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0,
                    getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
            titleView.setText(title);
            actionbarLayout.addView(titleView);
            actionBar.setCustomView(actionbarLayout);
           
        }
	}

	// Limits the catalog to the titles covered by the account's subscription products
	@Override
	public final List<Publication> queryCatalog(PressReaderApplication application, NewspaperFilter filter) {
		List<Publication> catalog = super.queryCatalog(application, filter);
		
		Set<String> accountCids = new HashSet<String>();
		// Filtering applies only for the LA_NACION_GROUP publication, and only when a default
		// service exists.
		boolean filterEnabled = ((AppConfig) PressReaderApplication.instance.getAppConfig()).publication == AppConfig.Publication.LA_NACION_GROUP;
		Service service = filterEnabled ? ServiceRegistry.getDefault() : null;
		if (service != null) {
			BundleCatalog.create(service);
			// The allowed set is the union of cids over all the account's products; duplicates
			// collapse in the HashSet.
			List<SubscriptionProduct> products = SubscriptionProduct.loadByServiceId(service.rowId);
			for (SubscriptionProduct product : products) {
				accountCids.addAll(product.cids);
			}
		}

		// An empty set, which includes the case where filtering is off, returns the base catalog
		// unchanged rather than an empty list. Otherwise the order is kept: catalog ids [a, b, c]
		// with allowed {a, c} give [a, c].
		if (accountCids.isEmpty()) {
			return catalog;
		} else {
			List<Publication> newCatalog = new ArrayList<Publication>();
			for (Publication pub : catalog) {
				if (accountCids.contains(pub.catalogId)) {
					newCatalog.add(pub);
				}
			}
			return newCatalog;
		}
	}
}
