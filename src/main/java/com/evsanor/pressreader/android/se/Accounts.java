/*
 * Accounts screen for the service edition, built on the base Accounts activity. It supplies its
 * own title fragment and one page per service, where a page can send subscription updates to a
 * configured web address. In single-service mode, a lone first-type service has its account opened
 * directly. In that mode the back button closes the screen.
 */
package com.evsanor.pressreader.android.se;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.feed.StringUtils;
import com.evsanor.pressreader.android.view.MenuListItem;

import java.util.Arrays;
import java.util.List;

public class Accounts extends com.evsanor.pressreader.android.Accounts
{
	public static final class ServiceAccountsTitle extends AccountsTitle
	{
		/**
		 * The default title is used when there is no default service or when the default service
		 * is not first type.
		 */
		@Override
		protected final boolean useDefaultTitle() 
		{
			Service s = ServiceRegistry.getDefault();
			return (s != null) ? !s.isFirstType() : true;
		}
		
		@Override
		protected final String getTitle()
		{
			// Swaps the literal "PressReader" in the string resource for the configured app name.
			return getString(R.string.pressreader_account)
					.replace("PressReader", GApp.instance.getAppConfig().appName);			
		}
	}
	
	public static final class ServiceAccountsPage extends AccountsPage
	{
		/**
		 * Passes the service's row id in the fragment arguments under "service_id".
		 */
		public static ServiceAccountsPage newInstance(Service service)
		{
			ServiceAccountsPage page = new ServiceAccountsPage();
			Bundle args = new Bundle();
			args.putLong("service_id", service.rowId);
			page.setArguments(args);
			return page;
		}
		
		/**
		 * Returns false when updates are disabled in config and true when there is no account or
		 * product name. Otherwise it returns true unless the trimmed product name is listed in
		 * non_updatable_subscriptions; for example, " Basic " is hidden if "Basic" is listed.
		 */
		@Override
		protected final boolean shouldShowUpdate()
		{
			AppConfig config = (AppConfig)GApp.instance.getAppConfig();
			if (!config.enableUpdateSubscription)
				return false;
			if (account == null || account.productName == null)
				return true;
			
			String[] nonUpdatableArry = GApp.instance.getResources().getStringArray(R.array.non_updatable_subscriptions);
			String[] nonUpdatable = Arrays.asList(nonUpdatableArry).toArray(new String[0]);
			
			return !Arrays.asList(nonUpdatable).contains(account.productName.trim());
		}
		
		@Override
		protected final void onSubscriptionUpdate(String pid)
		{
			AppConfig config = (AppConfig)GApp.instance.getAppConfig();
			String webUpdateSubscriptionUrl = config.webUpdateSubscriptionUrl;
			// A non-empty web URL is opened with a view intent and the base update flow is
			// skipped.
			if (!StringUtils.isEmpty(webUpdateSubscriptionUrl))
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUpdateSubscriptionUrl)));
				return;
			}
			
			super.onSubscriptionUpdate(pid);
		}
		
		/**
		 * Builds the row with serviceId first and info second, and a fixed false flag.
		 */
		@Override
		protected final AccountRow createRow(String info, String serviceId, MenuListItem.ItemClickListener listener)
		{
			return new AccountRow(serviceId, info, false, listener);
		}
		
		/**
		 * Forwards to the base version with the two strings in reverse order, info first.
		 */
		@Override
		protected final AccountRow createRow(String serviceId, String info)
		{
			return super.createRow(info, serviceId);
		}
	}

	@Override
	protected final void onAccountsFinished()
	{
		finish();
	}
	
	@Override
	protected final AccountsPage createPage(Service service)
	{
		return ServiceAccountsPage.newInstance(service);
	}
	
	@Override
	protected final AccountsTitle createTitle()
	{
		return new ServiceAccountsTitle();
	}
	
	/**
	 * Opens the account directly only in single-service mode with exactly one registered service
	 * of the first type; all other cases use the base loading.
	 */
	@Override
	protected final void loadAccounts()
	{
		List<Service> services = ServiceRegistry.getAll();
		if (isSingleServiceMode() && services.size() == 1 && services.get(0).isFirstType())
		{
			openServiceAccount(services.get(0));
		}
		else
			super.loadAccounts();
	}
	
	@Override
	public void onBackPressed()
	{
		if(singleServiceMode)
			finish();
		else
			super.onBackPressed();
	}
}
