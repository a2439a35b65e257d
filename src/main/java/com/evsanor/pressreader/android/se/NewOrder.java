/*
 * Customizes the order screen. It reads the favorites toggle from the app config and shows the
 * radio menu item only in some states. Once data loads, it fetches a catalog list on a background
 * thread. When that list holds one to four publications, the grids reload and onSectionsReady adds
 * a related section made of the publications other than the current one. It also sends an
 * analytics view event when supplements load and a download event when OK is clicked.
 */
package com.evsanor.pressreader.android.se;

import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueInfo;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class NewOrder extends com.evsanor.pressreader.android.NewOrder {
	@Override
	protected final boolean canShowFavorite() {
		return ((AppConfig) GApp.instance.getAppConfig()).showFavorites;
	}

	@Override
	protected final void updateRadioMenuItem(MenuItem item) {
		// Radio is offered only outside the DOWNLOAD state, for a loaded newspaper whose language
		// is supported and which the user cannot yet fully access.
		final boolean canShow = getOrderState() != OrderState.DOWNLOAD && newspaper != null
				&& newspaper.languageSupported && !newspaper.hasFullAccess();
		item.setVisible(canShow);
	}

	@Override
	protected final void selectDate(IssueInfo issue) {
		super.selectDate(issue);

		// The base selectDate may change the state this check reads, so the item's visibility is
		// recomputed after it returns.
		updateRadioMenuItem(radioMenuItem);
	}

	@Override
	protected final CompoundButton setupSupplementsCheckbox() {
		// Set before the base call so the checkbox the base builds already sees supplements as
		// shown.
		selection.showSupplements = true;

		return super.setupSupplementsCheckbox();
	}

	@Override
	protected final void onSectionsReady() {
		// show related section
		if (resizeGrids()) {

			// Built only when resizeGrids holds, so the related section appears only for one to
			// four related issues.
			final IssueSection related = newSection();
			related.title = getString(R.string.related_issues);
			for (Publication p : relatedIssues) {
				// Publications with the current newspaper's catalogId are skipped, so the title
				// being ordered is never listed as related to itself.
				if (!p.catalogId.equals(newspaper.catalogId)) {
					related.newspapers.add(p);
				}
			}

			// An empty section is never added, which happens when the only related issue is the
			// current title.
			if (!related.newspapers.isEmpty()) {
				final AppConfig.Publication publication = ((AppConfig) GApp.instance.getAppConfig()).publication;
				final boolean prsUkStyleOnly = publication == AppConfig.Publication.TIMES_UK;
				// Only the TIMES_UK publication setting puts related issues last; every other
				// setting puts them first.
				if (prsUkStyleOnly) {
					// related at the end of the list
					sections.add(related);
				} else {
					// related at the start of the list
					sections.add(0, related);
				}
			}
		}
	}

	private boolean resizeGrids() {
		// False while the background query has not finished (null), for an empty result, and for
		// five or more results; for example, 4 results pass and 5 do not.
		return relatedIssues != null && !relatedIssues.isEmpty() && relatedIssues.size() < 5;
	}

	@Override
	protected final void setSignInVisible(boolean visible) {
		final boolean legacyLayout = GApp.instance.getAppConfig().isLegacyLayout();
		super.setSignInVisible(!legacyLayout && visible);

		final boolean freeApp = !PressReaderApplication.instance.getAppConfig().allowAppPayment;
		if (freeApp) {
			signInButton.setText(ParseUtils.getResourceId("string", "sign_in"));
		}
	}

	@Override
	protected final void onDataLoaded() {
		// The thread pool executor lets the catalog query run in parallel rather than queue behind
		// other tasks on the serial default executor.
		new RelatedIssuesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private final class RelatedIssuesTask extends AsyncTask<Void, Void, List<Publication>> {

		@Override
		protected final void onPostExecute(List<Publication> result) {
			relatedIssues = result;

			// Outside the one-to-four range the grids are left as they are.
			if (resizeGrids()) {
				reloadIssueGrids();
			}
		}

		@Override
		protected final List<Publication> doInBackground(Void... params) {
			NewspaperFilter filter = new NewspaperFilter();
			// Without a service the filter queries the catalog unrestricted by service.
			if (service != null) {
				filter.setService(service);
			}
			// Results come back sorted by rate, with countries filled and selection enabled.
			filter.sortOrder = NewspaperFilter.SortOrder.Rate;
			filter.fillCountries = true;
			filter.selectionEnabled = true;
			return PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);
		}
	}

	@Override
	protected final void onSupplementsLoaded() {
		final Date date = selection.issue.date;
		AnalyticsTracker.getInstance().trackViewEvent(new HashMap<String, String>() {
			{
				put("name", "order");
				put(getString(R.string.cid), selection.cid);
				// A missing issue date is logged as an empty string instead of being formatted.
				put(getString(R.string.issuedate), date == null ? "" : new SimpleDateFormat("yyyy-MM-dd")
						.format(date));
				put(getString(R.string.titleid), getIntent().getExtras().getString("title"));
			}
		});
	}
	
	@Override
	protected final void onOkClick() {
		super.onOkClick();
		
		// One formatter serves both the issue date and today's download date.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		AnalyticsTracker.getInstance().trackHiddenEvent(new HashMap<String, String>() {
			{
				put("name", "download");
				put(getString(R.string.cid), selection.cid);
				// As in the view event, a missing issue date is logged as an empty string.
				put(getString(R.string.issuedate), selection.issue.date == null ? "" : format.format(selection.issue.date));
				put(getString(R.string.titleid), baseNewspaper.title);
				put(getString(R.string.auto_delivery), selection.autoDelivery ? "yes" : "no");
				put(getString(R.string.issue_type), baseNewspaper.free ? " free" : " payable");
				// DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long
				// from currentTimeMillis is formatted as today's date.
				put(getString(R.string.downloaddate), format.format(System.currentTimeMillis()));
				put(getString(R.string.downloadtime), new SimpleDateFormat("HH:mm:ss").format(System.currentTimeMillis()));
				// The OK button's current label records which step of the download the user
				// confirmed.
				put(getString(R.string.download_step), okButton.getText().toString());
			}
		});
	}
}
