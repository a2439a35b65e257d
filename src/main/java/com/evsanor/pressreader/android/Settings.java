/*
 * Builds its layout in code: a horizontal row holding a menu frame and a content frame on tablets,
 * or the content frame alone on phones. The frames are filled with fragments only on a first
 * start. Menu rows reach onItemClick, which maps a row number to a section fragment and title and
 * passes them to showFragment, which replaces the content frame. A storage permission result for
 * the log export comes back here and restarts that export.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.settings.DebugFragment;
import com.evsanor.pressreader.android.settings.GeneralSettingsFragment;
import com.evsanor.pressreader.android.settings.HotSpotFragment;
import com.evsanor.pressreader.android.settings.PublishersFragment;
import com.evsanor.pressreader.android.settings.ReadingSettingsFragment;
import com.evsanor.pressreader.android.settings.SettingsFragment;
import com.evsanor.pressreader.android.settings.SettingsFragment2;
import com.evsanor.pressreader.android.settings.SettingsMenuFragment;

/**
 * Settings screen. On a tablet the section menu (createSettingsModel) stands on the left and the
 * chosen section on the right; on a phone one list stacks every category (createHeaderFragment).
 * The fragments build their preference screens with this activity's preferenceManager.
 */
public class Settings extends AppCompatActivity {

	/**
	 * Request code of the log export's storage permission (GeneralSettingsFragment.exportAndSendLogs)
	 */
	private static final int REQUEST_STORAGE_FOR_LOGS = 85;

	/**
	 * Public, and assigned first in onCreate before any fragment transaction below is committed,
	 * so the section fragments find a ready manager.
	 */
	public PreferenceManager preferenceManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = createPreferenceManager(this);
		setTitle(R.string.main_settings);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.HORIZONTAL);
		boolean twoPane = DisplayUtils.isTablet();
		if (twoPane) {
			FrameLayout menu = new FrameLayout(this);
			menu.setId(R.id.settings_menu_frame);
			// With zero widths and weights 1 and 2, the menu takes one third of the row and the
			// content two thirds.
			root.addView(menu, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.settings_content_frame);
		// On a phone this is the only child, so its weight of 1 fills the whole row.
		root.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, twoPane ? 2 : 1));
		setContentView(root);

		// After a recreate the fragment manager brings the fragments back itself.
		if (savedInstanceState == null) {
			// On a tablet no section is shown until a row is chosen. On a phone the header list is
			// later replaced by showFragment in the same frame, and no back stack entry is added,
			// so Back leaves the screen.
			if (twoPane) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.settings_menu_frame, createSettingsModel()).commit();
			} else {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.settings_content_frame, createHeaderFragment()).commit();
			}
		}
	}

	/**
	 * The constructor that preference screens need is not public in the SDK; it is the one
	 * PreferenceFragment uses (request codes from 100).
	 */
	private static PreferenceManager createPreferenceManager(Activity activity) {
		try {
			java.lang.reflect.Constructor<PreferenceManager> constructor =
					PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
			constructor.setAccessible(true);
			// A failure to look up, open or call the constructor is rethrown as
			// IllegalStateException, so onCreate fails rather than running without a manager.
			return constructor.newInstance(activity, 100);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager not available", e);
		}
	}

	/**
	 * Called by the section menu with a one-based row number.
	 */
	public final void showMenuItem(ListView view, int position) {
		onItemClick(view, position);
	}

	/**
	 * Rows of SettingsMenuFragment: general, reading, information, publishers, hotspot sponsors,
	 * debug.
	 */
	public void onItemClick(ListView view, int position) {
		// Any position outside 1 to 6 falls through the switch with fragment still null. Case 6
		// sets no title, so the debug section appears under main_settings.
		Fragment fragment = null;
		int title = R.string.main_settings;
		switch (position) {
		case 1:
			fragment = new SettingsFragment2();
			title = R.string.general;
			break;
		case 2:
			fragment = new ReadingSettingsFragment();
			title = R.string.reading;
			break;
		case 3:
			fragment = new GeneralSettingsFragment();
			title = R.string.information;
			break;
		case 4:
			fragment = new PublishersFragment();
			title = R.string.for_publishers;
			break;
		case 5:
			fragment = new HotSpotFragment();
			title = R.string.for_hotspotsponsors;
			break;
		case 6:
			fragment = new DebugFragment();
			break;
		}
		showFragment(fragment, title);
	}

	/**
	 * Shows the section on the right and its name as the title; a null fragment (a row that opens
	 * another screen, or none) leaves both as they are.
	 */
	protected final void showFragment(Fragment fragment, int title) {
		// isFinishing keeps fragments off a closing activity. commitAllowingStateLoss lets the
		// replace run even after state was saved, but it is then missing from that saved state.
		if (fragment != null && !isFinishing()) {
			setTitle(title);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.settings_content_frame, fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Overridable factories, so a subclass can supply another menu or header fragment.
	 */
	protected SettingsMenuFragment createSettingsModel() {
		return new SettingsMenuFragment();
	}

	protected SettingsFragment createHeaderFragment() {
		return new SettingsFragment();
	}

	/**
	 * The log export asks for the storage permission through this activity, so the grant lands
	 * here and resumes the export.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults is empty when the request was interrupted, so its length is checked before
		// the first entry is read. A denial does nothing.
		if (requestCode == REQUEST_STORAGE_FOR_LOGS && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			GeneralSettingsFragment.exportAndSendLogs(this);
		}
	}
}
