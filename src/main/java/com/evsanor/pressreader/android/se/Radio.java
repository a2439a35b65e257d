/*
 * Sends a radio view event once the base radio screen is created, with its cid, issue date and the
 * title passed in the launching intent.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Radio extends com.evsanor.pressreader.android.Radio {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsTracker.getInstance().trackViewEvent(new HashMap<String, String>() {
			{
				put("name", "radio");
				put(getString(R.string.cid), cid);
				// The date must be set by the base onCreate, because SimpleDateFormat.format
				// throws on a null date.
				put(getString(R.string.issuedate), new SimpleDateFormat("yyyy-MM-dd").format(date));
				put(getString(R.string.titleid), getIntent().getStringExtra("issue_title"));
			}
		});
	}
}
