/*
 * Adds analytics to the newspaper reader. It sends a reader view event on create. Each time the
 * page title updates, it also sends page-view tracking, but only if the page number differs from
 * the last one tracked. Clicking a link of type Url sends an event carrying that URL.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;

import java.util.HashMap;

public class NewspaperView extends com.evsanor.pressreader.android.NewspaperView {
	/**
	 * Starts at 0, so if the reader opens on page 0 no page event is sent until the page changes.
	 */
	private int lastPage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsTracker.getInstance().trackView("name", "reader");

		refreshSearchHighlight();
	}

	@Override
	public final void updatePageTitle() {
		super.updatePageTitle();

		refreshSearchHighlight();
	}
	
	@Override
	public final void handleClickTarget(Object target) {
		super.handleClickTarget(target);

		if (target instanceof Link) {

			final Link link = (Link) target;

			// The link type is matched case-insensitively, so "url" and "URL" both count.
			if (link.type.equalsIgnoreCase("Url")) {
				final String url = link.target;

				// The link event is sent only while the tracker is enabled.
				if (AnalyticsTracker.getInstance().enabled) {
					AnalyticsTracker.getInstance().trackViewEvent(new HashMap<String, String>() {
						{
							put("name", "reader");
							put(getString(R.string.cid), issue.getYear());
							put(getString(R.string.url), url);
							put(getString(R.string.issuedate), issue.formatDate("yyyy-MM-dd"));
							put(getString(R.string.page), Integer.toString(currentPage));
						}
					});
				}
			}
		}
	}
	
	private void refreshSearchHighlight() {
		// updatePageTitle may run several times for one page, and this guard keeps one page view
		// from being tracked twice.
		if (lastPage == currentPage) {
			return;
		}

		lastPage = currentPage;
		
		// This screen hit goes through the payment manager and is sent even when the analytics
		// tracker is disabled.
		PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/read/page");
		

		if (AnalyticsTracker.getInstance().enabled) {
			AnalyticsTracker.getInstance().trackViewEvent(new HashMap<String, String>() {
				{
					put("name", "reader");
					put(getString(R.string.cid), issue.getYear());
					put(getString(R.string.issuedate), issue.formatDate("yyyy-MM-dd"));
					put(getString(R.string.page), Integer.toString(currentPage));
				}
			});
		}
	}
}
