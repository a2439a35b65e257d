package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;

import java.util.HashMap;

public class ArticleView extends com.evsanor.pressreader.android.ArticleView
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The base screen closes itself when it finds no article, e.g. when Android restores it
		// after the app's process was gone.
		if (currentArticle == null) {
			return;
		}
		// Runs after super.onCreate because currentIssue and currentArticle must already be set.
		AnalyticsTracker.getInstance().trackViewEvent(new HashMap<String, String>()
	    	{
    			{
    				put("name", "textview");
    				put(getString(R.string.cid), currentIssue.getYear());
    				// The date pattern has spaces around the dashes, e.g. "2020 - 01 - 31".
    				put(getString(R.string.issuedate), currentIssue.formatDate("yyyy - MM - dd"));
    				put(getString(R.string.page), Integer.toString(currentArticle.section.pageNumber));
    			}
	    	});
	}
}
