/*
 * Shows the settings section menu as a single-choice list of five entries, or six when either
 * debug flag is set, and forwards each tap to the hosting Settings activity. List rows are
 * 0-based, while showMenuItem and the label switch use 1-based section numbers.
 */
package com.evsanor.pressreader.android.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;

public class SettingsMenuFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final ListView listView = new ListView(getActivity());
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				((Settings) getActivity()).showMenuItem(listView, position
						+ 1);
			}
		});
		listView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return getMenuItemCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh row is inflated on every call; convertView is not reused.
				View view = View.inflate(getActivity(),
						R.layout.settings_menu_list_item, null);
				TextView titleView = (TextView) view
						.findViewById(R.id.title);
				setMenuItemLabel(position, titleView);
				return view;
			}
		});
		selectDefaultItem(listView);
		return listView;
	}

	public void selectDefaultItem(ListView listView) {
		// Simulates a tap on row 0, so section 1 opens as soon as the menu is built.
		listView.performItemClick(listView, 0, 0);
	}

	public void setMenuItemLabel(int position, TextView titleView) {
		// The same +1 shift as the click handler keeps labels and sections aligned.
		position = position + 1;
		switch (position) {
		case 1:
			titleView.setText(R.string.general);
			break;

		case 2:
			titleView.setText(R.string.reading);
			break;

		case 3:
			titleView.setText(R.string.information);
			break;

		case 4:
			titleView.setText(R.string.for_publishers);
			break;

		case 5:
			titleView.setText(R.string.for_hotspotsponsors);
			break;

		case 6:
			titleView.setText("DEBUG MODE");
			break;
		}
	}

	public int getMenuItemCount() {
		int result = 0;
		// Five base sections, plus one when either debug flag is true, giving 6.
		if (PressReaderApplication.instance.getSettings().isDebugMode()
				|| GeneralSettingsFragment.debugMode) {
			result += 1;
		}
		result += 5;
		return result;
	}
}
