/*
 * Replaces the base registration screen's content with this package's RegistrationFragment.
 */
package com.evsanor.pressreader.android.se;

import android.support.v4.app.Fragment;

import com.evsanor.pressreader.android.se.view.RegistrationFragment;

public class RegistrationActivity extends com.evsanor.pressreader.android.RegistrationActivity {
	@Override
	public final Fragment createFragment() {
		return new RegistrationFragment();
	}
}
