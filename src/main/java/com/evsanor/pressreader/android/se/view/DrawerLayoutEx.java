/*
 * Drawer that rebuilds its navigation menu from network state, the session's services, AppConfig
 * and optional string resources, and opens the account screen as its profile action. rebuildMenu
 * may run more than once, so the profile header is added only when the list has none, and the
 * adapter is replaced each time. The menu holds an optional online entry and a news entry, then
 * the publications entry, an item built with type 1 and no content, and the settings entry.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.IntentFactory;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.view.MenuListItem;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayoutEx extends com.evsanor.pressreader.android.view.DrawerLayoutEx {
	
    /**
     * Builds the drawer without attributes and calls refresh before returning it.
     */
    public static DrawerLayoutEx create(Context context) {
        DrawerLayoutEx layout = new DrawerLayoutEx(context, null);
        layout.refresh();
        return layout;
    }

    public DrawerLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	@Override
	public final void rebuildMenu() {
    	final boolean isConnected = NetworkUtils.isConnected();
    	// Publications count as present only while connected and when the session manager reports
    	// at least one service.
    	final boolean havePublications = 
    		isConnected 
    		&& PressReaderApplication.instance.getSessionManager().getServices(false,false).size() > 0;
    	
    	final boolean registered = 
    		havePublications && PressReaderApplication.instance.getAppConfig().isLoggedIn() && ServiceRegistry.getDefault() != null ? 
    		ServiceRegistry.getDefault().valid : 
    		false;
    	
    	final AppConfig config = (AppConfig) PressReaderApplication.instance.getAppConfig();
    	
    	final MenuListItem.MenuAdapter adapter = new MenuListItem.MenuAdapter(PressReaderApplication.instance, null, R.style.Theme_Pressreader) {
	
	    	@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	    		
	    		MenuListItem item = items.get(position);
	    		View view = super.getView(position, convertView, parent);
	    		
	            // Favorite rows are drawn as a group: a top shadow where the previous row is not a
	            // favorite or at position 0, a bottom shadow where the next row is not a favorite
	            // or at the last row; for layouts [favorite, favorite, other], row 0 shows only
	            // the top shadow and row 1 only the bottom. INVISIBLE keeps the shadow's space so
	            // rows keep their height.
	            if (item.layoutRes == R.layout.menu_list_item_favorite){
		            final boolean top = (position == 0 || (position > 0 && items.get(position - 1).layoutRes != R.layout.menu_list_item_favorite));
		            final boolean bottom = (position == items.size() - 1 || (position < items.size() + 1 && items.get(position + 1).layoutRes != R.layout.menu_list_item_favorite));
		            view.findViewById(R.id.shadowTop).setVisibility(top ? View.VISIBLE : View.INVISIBLE);
		            view.findViewById(R.id.shadowBottom).setVisibility(bottom ? View.VISIBLE : View.INVISIBLE);
	            }
	
	            return view;
	        }

        };
	      
        adapter.setLayouts(R.layout.menu_list_item, R.layout.menu_list_item_header);
        
        List<MenuListItem> items = new ArrayList<MenuListItem>();
        if (drawerList.getHeaderViewsCount() == 0){
        	drawerList.addHeaderView(createProfileView());
        }
        
        if (config.showOnlineView) {
        	// Starts from the configured button name and keeps it if the resource lookup throws.
        	String buName = config.onlineButtonName;
        	try {
				buName = getResources().getString(ParseUtils.getResourceId("string", "onlinebutton_title"));
			} catch (Exception e) {
				e.printStackTrace();
			}
            
        	String newsName = null;
        	String newsUrl = null;
            // If either lookup throws, one of the two stays null and the news entry is left out.
            try {
            	newsName = getResources().getString(ParseUtils.getResourceId("string", "latest_news_name"));
            	newsUrl = getResources().getString(ParseUtils.getResourceId("string", "latest_news_url"));
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
            items.add(new MenuListItem(0, R.drawable.lm_home, buName, null, new MenuListItem.ItemClickListener() {
                @Override
                public void onItemClick(MenuListItem item, int position) {
                    Intent intent;
                    // The URL is read when the item is clicked; one containing
                    // "pressreader_register" opens the registration intent instead of the web
                    // viewer.
                    if (config.onlineUrl.contains("pressreader_register")) {
                    	intent = PressReaderApplication.instance.getSharedState().registrationIntent();
                    } else {
                        PressReaderApplication.instance.getSharedState();
                        intent = IntentFactory.webViewerIntent(config.onlineUrl);
                    }
                    launchIntent(intent);
                }
            }));
            if(newsName != null && newsUrl != null){
                // Copied into a final local so the anonymous listener can capture it.
                final String newsLink = newsUrl;
                items.add(new MenuListItem(0, R.drawable.lm_home, newsName, null, new MenuListItem.ItemClickListener() {
	                @Override
	                public void onItemClick(MenuListItem item, int position) {
	                    Intent intent;
	                    PressReaderApplication.instance.getSharedState();
	                    intent = IntentFactory.webViewerIntent(newsLink);
	                    launchIntent(intent);
	                }
	            }));
            }
        }
        addPublicationsItem(items, havePublications);
        items.add(new MenuListItem(1, 0, null, null, null));
        addSettingsItem(items);
        adapter.setItems(items);

        drawerList.setAdapter(adapter);
	}
	
	@Override
	public final void openProfile() {
        Intent intent = PressReaderApplication.instance.getSharedState().accountIntent();
        launchIntent(intent);
	}
}
