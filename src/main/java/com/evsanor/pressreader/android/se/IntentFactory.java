/*
 * Builds the screen intents of this edition by overriding the base IntentFactory. Most methods
 * take the intent the base builds and only swap its target class through setClass, with the
 * application instance as the package context. The registration builders instead make fresh
 * intents for RegistrationActivity, and the library filter adds its type again under "mode". The
 * drawer comes from this edition's DrawerLayoutEx factory, returned where the base drawer type is
 * expected.
 */
package com.evsanor.pressreader.android.se;

import android.content.Intent;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

/**
 * This edition's intent builder (GApp.createSharedState): the base builders, pointed at this
 * edition's screens, the se subclasses of the base activities. Extras and flags stay the base's.
 */
public class IntentFactory extends com.evsanor.pressreader.android.IntentFactory {

	/**
	 * Opens the registration screen in update mode: mode 1 updates the card, mode 2 the plan.
	 */
	public static Intent accountsUpdateIntent(int mode) {
		// Built from scratch rather than from a base intent, so only these two extras travel.
		// update_mode is always true, and mode is passed through unchecked.
		return new Intent(PressReaderApplication.instance, RegistrationActivity.class)
				.putExtra("update_mode", true)
				.putExtra("mode", mode);
	}

	@Override
	public Intent articleIntent(String id) {
		return super.articleIntent(id).setClass(PressReaderApplication.instance, ArticleView.class);
	}

	@Override
	public Intent localStoreIntent() {
		return super.localStoreIntent().setClass(PressReaderApplication.instance, LocalStore.class);
	}

	@Override
	public com.evsanor.pressreader.android.view.DrawerLayoutEx createDrawerLayout(android.content.Context context) {
		// Returns the edition's drawer subclass, made by its static create factory, in place of
		// the base type.
		return com.evsanor.pressreader.android.se.view.DrawerLayoutEx.create(context);
	}

	@Override
	public Intent settingsIntent() {
		return super.settingsIntent().setClass(PressReaderApplication.instance, Settings.class);
	}

	@Override
	public Intent splashIntent() {
		return super.splashIntent().setClass(PressReaderApplication.instance, Main.class);
	}

	@Override
	public Intent accountsIntent() {
		return super.accountsIntent().setClass(PressReaderApplication.instance, Accounts.class);
	}

	@Override
	public Intent authorizationIntent(boolean toLocalStore, GetIssuesResponse response) {
		return super.authorizationIntent(toLocalStore, response).setClass(PressReaderApplication.instance, Authorization.class);
	}

	@Override
	public Intent myLibraryIntent() {
		return super.myLibraryIntent().setClass(PressReaderApplication.instance, MyLibrary.class);
	}

	/**
	 * This edition's library reads the filter from the "mode" extra.
	 */
	@Override
	public Intent filteredLibraryIntent(NewspaperFilter.FilterType ft) {
		// The base target class is kept here. putExtra only adds the filter, overwriting any
		// "mode" extra the base intent already set.
		return super.filteredLibraryIntent(ft).putExtra("mode", ft);
	}

	@Override
	public Intent newOrderIntent() {
		return super.newOrderIntent().setClass(PressReaderApplication.instance, NewOrder.class);
	}

	@Override
	public Intent newspaperViewIntent() {
		return super.newspaperViewIntent().setClass(PressReaderApplication.instance, NewspaperView.class);
	}

	@Override
	public Intent radioIntent(String title, String cid, String date, String name, boolean isBackPage) {
		return super.radioIntent(title, cid, date, name, isBackPage).setClass(PressReaderApplication.instance, Radio.class);
	}

	/**
	 * This edition registers through its registration wizard.
	 */
	@Override
	public Intent registrationIntent() {
		// Unlike the other overrides this never calls the base builder, so no base extras or flags
		// are set on this intent.
		return new Intent(PressReaderApplication.instance, RegistrationActivity.class);
	}
}
