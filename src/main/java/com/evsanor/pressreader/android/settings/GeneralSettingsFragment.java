/*
 * Builds a settings screen with a feedback entry and a version entry, and sends a feedback email
 * with the exported log attached. onCreateView has the hosting Settings activity create a
 * preference screen, fills it through addFeedbackPreferences and binds it to a plain ListView.
 * Tapping feedback calls exportAndSendLogs. On Android 6.0 and later, that method first asks for
 * storage write permission; otherwise it exports the log in the background and composes the email
 * on the main thread. Three quick taps on the version entry flip the static debugMode flag and
 * recreate the activity.
 */
package com.evsanor.pressreader.android.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.resource.OnlineResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GeneralSettingsFragment extends Fragment {

	/**
	 * Process-wide flag held only in memory, so it is false again in a new process;
	 * SettingsMenuFragment shows its debug entry when this flag or the stored settings flag is
	 * true.
	 */
	public static boolean debugMode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host to be the Settings activity; any other activity throws
		// ClassCastException here.
		PreferenceScreen preferenceScreen = ((Settings)getActivity()).preferenceManager.createPreferenceScreen(getActivity());
		
		addFeedbackPreferences(getActivity(), preferenceScreen);

		ListView listView = new ListView(getActivity());
		preferenceScreen.bind(listView);
		return listView;
	}
    
	/**
	 * Each call either asks for permission and stops, or exports the log and opens an email app,
	 * never both.
	 */
	public static void exportAndSendLogs(final Activity activity) {
	    boolean needsStoragePermission = false;
	    // Runtime checks apply only from API 23; on older versions the export runs directly.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
	        needsStoragePermission = true;
	    }

	    if (needsStoragePermission) {
	        // 85 is the request code matched in onRequestPermissionsResult, whose case calls this
	        // method again once the permission is granted.
	        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 85);
	    }

	    if (!needsStoragePermission){

            // Log export runs on the io scheduler and the callback is observed on the scheduler
            // returned by AndroidSchedulers.mainThread() (the main thread).
            AppLogger.instance.exportLogFile().subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Action1<File>() {
                @Override
                public void call(File logFile) {
                    // SENDTO with a mailto URI offers only apps that handle mail links, addressed
                    // to the configured feedback address.
                    Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", PressReaderApplication.instance.getAppConfig().feedbackEmail, null));
                    // The export may yield null or a missing file; the mail is then composed
                    // without an attachment.
                    if (logFile != null && logFile.exists()) {
                        feedbackIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                    }

                    String appName = activity.getString(R.string.app_name);
                    String citypackCode = PressReaderApplication.instance.appInfo.affiliation;

                    List<String> activeServices = new ArrayList<>();
                    // A service contributes its client number, or its activation number when the
                    // client number is empty; a service with both empty is left out. Services with
                    // ids A and B put "[A, B]" in the subject.
                    for (Service s : ServiceRegistry.getAll()) {
                        String serviceId = s.clientNumber;
                        if (TextUtils.isEmpty(serviceId)) {
                            serviceId = s.activationNumber;
                        }
                        if (!TextUtils.isEmpty(serviceId)) {
                            activeServices.add(serviceId);
                        }
                    }

                    feedbackIntent.putExtra(Intent.EXTRA_SUBJECT,
                            activity.getString(R.string.pref_feedback_subject, appName, citypackCode, Arrays.toString(activeServices.toArray())));

                    // The arguments are positional, so their order must match the placeholders in
                    // pref_feedback_text: manufacturer, model, OS release, app version, then four
                    // resource versions.
                    String extraInfo = String.format(activity.getString(R.string.pref_feedback_text),
                            PressReaderApplication.instance.appInfo.manufacturer,
                            PressReaderApplication.instance.appInfo.model,
                            Build.VERSION.RELEASE,
                            PressReaderApplication.instance.appInfo.versionName,
                            OnlineResource.onlineViewFiles.version,
                            OnlineResource.onlineViewFonts.version,
                            OnlineResource.dialogs.version,
                            OnlineResource.pdfFonts.version);
                    extraInfo += "\nPackage: " + PressReaderApplication.instance.getPackageName();
                    feedbackIntent.putExtra(Intent.EXTRA_TEXT, extraInfo + "\nPush device token: " + PressReaderApplication.instance.getSettings().pushId);

                    // With no app able to take the intent, startActivity throws
                    // ActivityNotFoundException; the toast is then skipped if the activity is
                    // already finishing.
                    try {
                        activity.startActivity(feedbackIntent);
                    } catch (ActivityNotFoundException e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing()) {
                                    Toast.makeText(activity, activity.getString(R.string.dlg_no_email_client), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
		}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 85:
                // An empty grantResults array is treated like a denial, and nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    exportAndSendLogs(getActivity());
        }
    }

	public static void addFeedbackPreferences(final FragmentActivity activity, PreferenceGroup preferenceGroup) {
		Preference feedback = new Preference(activity);
		feedback.setTitle(R.string.pref_feedback);
		feedback.setSummary(R.string.pref_feedback_summary);
		
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
             exportAndSendLogs(activity);
			 return true;
		}
		});
		preferenceGroup.addPreference(feedback);
		 
    	// Tap timestamps shared by every call of the listener below, trimmed to the latest three.
    	final ArrayList<Long> clicks = new ArrayList<>();
    	Preference version = new Preference(activity);
		version.setTitle(R.string.pref_version);
		
		String versionText = PressReaderApplication.instance.appInfo.versionName;
		version.setSummary(PressReaderApplication.instance.getString(R.string.pref_version_caption
				, PressReaderApplication.instance.getString(R.string.app_name)
				, versionText));
		// Three quick taps on the version toggle debug mode
		version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

	        @Override
	        public boolean onPreferenceClick(Preference pref) { 
	        	clicks.add(System.currentTimeMillis());
	        	while (clicks.size() > 3) {
	        		clicks.remove(0);
	        	}
	        	if (clicks.size() >= 3) {
		        	// The span from the first to the last of three taps, divided by three, must be
		        	// at most 2000 ms, so three taps within 6000 ms qualify. Taps at 0, 2500 and
		        	// 5000 ms give 5000 / 3 ≈ 1667 ms, which toggles the flag.
		        	float totalTime = Math.abs(clicks.get(0) - clicks.get(clicks.size() - 1));
		        	float avgTime = totalTime * 1f / clicks.size();
		        	if (avgTime <= 2000.0f) {
		        		// Clearing makes another toggle need three fresh taps; recreating the
		        		// activity rebuilds its screens, so they read the new debugMode, as
		        		// getMenuItemCount does.
		        		clicks.clear();
		        		debugMode = !debugMode;
		        		pref.setEnabled(false);
		        		activity.recreate();
		        	}
	        	}
	        	// Returning false reports the click as unhandled, even after a toggle.
	        	return false;
	        }
	    });
		preferenceGroup.addPreference(version);
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		PressReaderApplication.instance.getAnalyticsTracker().logSectionScreen(getActivity(), "Information");
	}
	

}
