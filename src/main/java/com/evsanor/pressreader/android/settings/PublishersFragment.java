/*
 * Shows one preference row inviting publishers to get in touch, with the publishing email as a
 * mailto link inside its summary, and tapping the row opens an email chooser addressed to that
 * email. onCreateView puts the row on a screen of its own bound to a ListView, while
 * SettingsFragment calls addPublisherPreference to place it under its publishers category.
 */
package com.evsanor.pressreader.android.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ShareCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;

public final class PublishersFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Settings activity = (Settings) getActivity();
        PreferenceScreen screen = activity.preferenceManager.createPreferenceScreen(getActivity());
        addPublisherPreference(getActivity(), screen);
        ListView view = new ListView(getActivity());
        screen.bind(view);

        return view;
    }

    public static void addPublisherPreference(FragmentActivity activity, PreferenceGroup group) {
        Preference preference = new Preference(activity);

        final String email = PressReaderApplication.instance.getString(R.string.publishing_email);
        // The email is used twice, once as the mailto href and once as the visible link text.
        String emailHtml = String.format("<a href=\"mailto:%s\">", email) + email + "</a>";

        // The publishers body is a format resource: its first argument is the app name and its
        // second the mailto link, and Html.fromHtml then turns the filled text into a styled
        // summary.
        preference.setSummary(Html.fromHtml(PressReaderApplication.instance.getString(R.string.for_publishers_body, PressReaderApplication.instance
                        .getString(R.string.app_name),
                emailHtml)));
        preference.setOnPreferenceClickListener(preference11 -> {
            try {
                // The message/rfc822 type makes the chooser offer email apps, with the address
                // already filled in.
                final ShareCompat.IntentBuilder intentBuilder = ShareCompat.IntentBuilder.from(activity);
                intentBuilder.setEmailTo(new String[]{email});
                intentBuilder.setType("message/rfc822").startChooser();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        });

        group.addPreference(preference);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        PressReaderApplication.instance.getAnalyticsTracker().logSectionScreen(getActivity(), "ForPublisher");
    }
}
