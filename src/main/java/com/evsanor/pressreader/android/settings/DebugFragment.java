/*
 * Builds a debug-only preference list with a checkbox that turns debug mode on or off and a list
 * that picks the server requests go to. onCreateView makes a preference screen from the hosting
 * Settings activity's preference manager, fills it through addDebugPreferences and binds it to a
 * plain ListView. SettingsFragment calls the same static method to put the two rows in its own
 * category. Each listener saves the new value to the application's settings before it switches the
 * server.
 */
package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.HttpRequestHelper;

public final class DebugFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView view = new ListView(getActivity());
        // The cast means only the Settings activity can host this fragment; any other host throws
        // ClassCastException here.
        Settings activity = (Settings) getActivity();
        PreferenceScreen screen = activity.preferenceManager.createPreferenceScreen(getActivity());
        addDebugPreferences(getActivity(), screen);
        screen.bind(view);

        return view;
    }

    public static void addDebugPreferences(FragmentActivity activity, PreferenceGroup group) {
        final ListPreference serviceName = new ListPreference(activity);
        serviceName.setTitle("Service name");
        // Summary and default both show the saved server name, so the row shows the current choice
        // before its dialog is opened.
        serviceName.setSummary(PressReaderApplication.instance.getSettings().getDebugServerMode());
        // Entries and values come from the same array, so the value passed to the listener is the
        // displayed server name itself.
        serviceName.setEntries(HttpRequestHelper.getServerNames());
        serviceName.setEntryValues(HttpRequestHelper.getServerNames());
        serviceName.setDefaultValue(PressReaderApplication.instance.getSettings().getDebugServerMode());
        serviceName.setDialogTitle("Select service");
        // The list starts disabled while debug mode is off; the checkbox listener below enables or
        // disables it later.
        serviceName.setEnabled(PressReaderApplication.instance.getSettings().isDebugMode());
        // A new choice is saved, the server is switched and all application data is cleared before
        // the summary is updated; returning true accepts the change.
        serviceName.setOnPreferenceChangeListener((preference, newValue) -> {
            String stringValue = (String) newValue;
            PressReaderApplication.instance.getSettings().setDebugServerMode(stringValue);
            HttpRequestHelper.selectServer(stringValue);
            PressReaderApplication.instance.clearAllData();
            preference.setSummary(stringValue);
            return true;
        });

        CheckBoxPreference debugPreference = new CheckBoxPreference(activity);
        debugPreference.setTitle("Enable debug mode");
        debugPreference.setChecked(PressReaderApplication.instance.getSettings().isDebugMode());
        // Turning debug mode on re-selects the saved debug server and clears all data, while
        // turning it off only resets the server and keeps the data.
        debugPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean value = (boolean) newValue;
            PressReaderApplication.instance.getSettings().setDebugMode(value);
            serviceName.setEnabled(value);
            if (value) {
                HttpRequestHelper.selectServer(PressReaderApplication.instance.getSettings().getDebugServerMode());
                PressReaderApplication.instance.clearAllData();
            } else {
                HttpRequestHelper.resetServer();
            }
            return true;
        });

        // The checkbox is added first, so it sits above the server list it enables.
        group.addPreference(debugPreference);
        group.addPreference(serviceName);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        PressReaderApplication.instance.getAnalyticsTracker().logSectionScreen(getActivity(), "Debug");
    }
}
