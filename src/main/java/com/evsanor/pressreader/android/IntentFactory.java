/*
 * Builds the Intents that open the app's screens, each aimed at a component class with
 * PressReaderApplication.instance as its context; no method here starts anything itself. Extras go
 * under string keys the target reads, and some builders reuse others, such as the create-account
 * and new-order variants. accountIntent picks the profile news feed, Accounts or Authorization
 * from the default service and app config, and aboutIntent and blogIntent return null when their
 * URL resource is empty, so callers must check the result.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.view.DrawerLayoutEx;

public class IntentFactory {
	public Intent articleIntent(String id) {
		return new Intent(PressReaderApplication.instance, ArticleView.class).putExtra("com.evsanor.pressreader.android.ArticleId", id);
	}
	
	@SuppressWarnings("static-method")
	public Intent localStoreIntent() {
		// setFlags replaces any other flags with CLEAR_TOP, so when LocalStore is already in the
		// task the activities above it are closed.
		return new Intent(PressReaderApplication.instance, LocalStore.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	@SuppressWarnings("static-method")
	public Intent settingsIntent() {
		return new Intent(PressReaderApplication.instance, Settings.class);
	}
	
	@SuppressWarnings("static-method")
	public Intent splashIntent() {
		return new Intent(PressReaderApplication.instance, SplashActivity.class);
	}
	
	@SuppressWarnings("static-method")
	public Intent accountsIntent() {
		return new Intent(PressReaderApplication.instance, Accounts.class);
	}
	
	/**
	 * Both extras are written even when response is null, as in accountIntent's fallback, so the
	 * receiver must cope with a missing issues result.
	 */
	public Intent authorizationIntent(boolean toLocalStore, GetIssuesResponse response) {
		Intent newSources = new Intent(PressReaderApplication.instance, Authorization.class);
        newSources.putExtra("toLocalStore", toLocalStore);
        newSources.putExtra("get_issues_result", response);
        return newSources;
	}

	public Intent authorizationIntent(GetIssuesResponse response) {
		return authorizationIntent(false, response);
	}
	
	@SuppressWarnings("static-method")
	public Intent myLibraryIntent() {
		// NEW_TASK allows starting from a non-Activity context such as the application, and
		// CLEAR_TOP closes activities above an existing MyLibrary.
		return new Intent(PressReaderApplication.instance, MyLibrary.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	@SuppressWarnings("static-method")
	public Intent filteredLibraryIntent(NewspaperFilter.FilterType ft) {
		// Delegates to myLibraryIntent, so target and flags are the same.
		return myLibraryIntent();
	}
	
	@SuppressWarnings("static-method")
	public Intent newOrderIntent() {
		return new Intent(PressReaderApplication.instance, NewOrder.class);
	}
	
	@SuppressWarnings("static-method")
	public final Intent newOrderIntentForCid(String cid) {
		return newOrderIntent()
					.putExtra("new_order_cid", cid);
	}
	
	@SuppressWarnings("static-method")
	public Intent newspaperViewIntent() {
		return new Intent(PressReaderApplication.instance, NewspaperView.class);
	}
	
	@SuppressWarnings("static-method")
	public Intent radioIntent(String title, String cid, String date, String name, boolean isBackPage) {
		// isBackPage is stored as a boolean extra and the other four values as strings, all under
		// issue_* keys.
		Intent i = new Intent(PressReaderApplication.instance, Radio.class);
		i.putExtra("issue_title", title);
		i.putExtra("issue_cid", cid);
		i.putExtra("issue_date", date);
		i.putExtra("issue_service_name", name);
		i.putExtra("issue_back_pageview", isBackPage);
		return i;
	}
	
	@SuppressWarnings("static-method")
	public Intent registrationIntent() {
		return createAccountIntent();
	}
	
	@SuppressWarnings("static-method")
	public Intent createAccountIntent() {
		return new Intent(PressReaderApplication.instance, CreateAccount.class);
	}
	
	@SuppressWarnings("static-method")
	public Intent paymentCreateAccountIntent(GetIssuesResponse issuesResponse) {
		// Differs from issuesCreateAccountIntent only by return_to_payment set to true; both pass
		// the issues result under get_issues_result, the key authorization and payment options
		// also use.
		return new Intent(PressReaderApplication.instance, CreateAccount.class)
					.putExtra("return_to_payment", true)
					.putExtra("get_issues_result", issuesResponse);
	}
	
	@SuppressWarnings("static-method")
	public Intent issuesCreateAccountIntent(GetIssuesResponse issuesResponse) {
		return new Intent(PressReaderApplication.instance, CreateAccount.class)
					.putExtra("get_issues_result", issuesResponse);
	}
	
	@SuppressWarnings("static-method")
	public static Intent paymentOptionsIntent(GetIssuesResponse issuesResponse) {
		return new Intent(PressReaderApplication.instance, PaymentOptions.class)
					.putExtra("get_issues_result", issuesResponse);
	}
	
	@SuppressWarnings("static-method")
	public static Intent webViewerIntent(String url) {
		Intent intent = new Intent(PressReaderApplication.instance, WebViewer.class);
		intent.putExtra("WEB_URL", url);
		return intent;
	}
	
	@SuppressWarnings("static-method")
	public static Intent newsfeedIntent(ArticleHtmlController.ViewMode mode) {
	    // The mode travels as its enum name, so ViewMode.Profile becomes the string Profile and
	    // the receiver must map it back; a null mode throws NullPointerException here. addFlags
	    // keeps any flags already set rather than replacing them.
	    return new Intent(PressReaderApplication.instance, Newsfeed.class)
                    .putExtra("mode", mode.name())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	@SuppressWarnings("static-method")
	public static Intent paymentConfirmationIntent(SubscriptionPlan plan, RegistrationViewAnalyser.BillingInfoUiData billingInfo, Service service) {
	    return new Intent(PressReaderApplication.instance, PaymentConfirmation.class)
                    .putExtra("selected_subscription", plan)
                    .putExtra("extra_service", service)
                    .putExtra("billing_info", billingInfo);
	}
	
	@SuppressWarnings("static-method")
	public static Intent aboutIntent() {
		// An empty url_about string yields null rather than a WebViewer with an empty address;
		// blogIntent applies the same rule to url_blog.
		String url = PressReaderApplication.instance.getString(R.string.url_about);
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return webViewerIntent(url);
	}
	
	@SuppressWarnings("static-method")
	public static Intent blogIntent() {
		String url = PressReaderApplication.instance.getString(R.string.url_blog);
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return webViewerIntent(url);
	}
	
	@SuppressWarnings("static-method")
	public final Intent accountIntent() {
		// A first-type default service leads to the profile news feed when the profile is enabled
		// and not hidden, else to Accounts; no default service, or one of another type, leads to
		// Authorization without an issues result.
		Service service = ServiceRegistry.getDefault();
		if (service != null && service.isFirstType()) {
		    if (PressReaderApplication.instance.getAppConfig().isProfileEnabled() && !PressReaderApplication.instance.getAppConfig().isProfileHidden()) {
		        return newsfeedIntent(ArticleHtmlController.ViewMode.Profile);
		    }
			return accountsIntent();
		} else {
			return authorizationIntent(false, null);
		}
	}
	
	/**
	 * A channel deep link opens the news feed on a profile; the caller adds "profileId".
	 */
	public Intent getChannelIntent() {
		return newsfeedIntent(ArticleHtmlController.ViewMode.Profile);
	}

	public DrawerLayoutEx createDrawerLayout(Context context) {
	    return DrawerLayoutEx.create(context);
	}
}
