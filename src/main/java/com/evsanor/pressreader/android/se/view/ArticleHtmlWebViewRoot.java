/*
 * Subclasses the base article web view root so that each attachArticle call, after the base class
 * has attached the article, reports a "smartflow" view event to analytics.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;

import java.util.HashMap;

public class ArticleHtmlWebViewRoot extends
		com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot {

	public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void attachArticle(ViewGroup root, MyLibraryItem libItem, Issue issue, ArticleHtmlController.ViewMode mode) {
		super.attachArticle(root, libItem, issue, mode);

		// analytics
		{
			final HashMap<String, String> dict = new HashMap<String, String>();
			dict.put("name", "smartflow");
			
			// A null library item still produces an event, but it carries only the name entry.
			if(libItem != null) {
				// Both keys come from string resources. The cid key receives the item's year, and
				// the issue date is formatted as year-month-day, e.g. "2021-03-05" style.
				dict.put(PressReaderApplication.instance.getString(R.string.cid), libItem.getYear());
				dict.put(PressReaderApplication.instance.getString(R.string.issuedate), libItem.formatDate("yyyy-MM-dd"));
			}
			
			AnalyticsTracker.getInstance().trackViewEvent(dict);
		
			}
		}
}
