/*
 * Contract for objects that hand out a view click listener when asked.
 */
package com.evsanor.pressreader.android.search;

import android.view.View;

public interface ClickListenerProvider {
	public View.OnClickListener getOnClickListener2();
}
