package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.resources.ResourceIds.StringIds;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Radio screen that logs one view event on creation.
 */
public class Radio extends com.evsanor.pressreader.android.Radio {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsTracker.getInstance().trackViewEvent(new HashMap<String, String>() {
			{
				put("name", "radio");
				put(getString(StringIds.cid), cid);
				// Depends on the base onCreate having set date; a null date makes the formatter
				// throw.
				put(getString(StringIds.issuedate), new SimpleDateFormat("yyyy-MM-dd").format(date));
				put(getString(StringIds.titleid), getIntent().getStringExtra("issue_title"));
			}
		});
	}
}
