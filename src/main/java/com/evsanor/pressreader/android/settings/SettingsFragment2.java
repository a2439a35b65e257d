/*
 * Builds the general settings page: the fragment asks the hosting Settings activity's
 * preferenceManager for a PreferenceScreen, fills it through addPreferences, and binds it to a
 * ListView that it returns as its view. Each preference reads its starting state from the
 * application's Settings object and writes changes back through that object in its change or click
 * listener, so the fragment keeps no state of its own between calls. Some entries are added only
 * when checks made while the screen is built pass: the app config is not white-label, an external
 * SD card is found, or external storage is not writable. The storage-path entry gathers candidate
 * directories, removes overlapping ones with StorageOption.equals, and on a choice either saves
 * the new directory at once or asks whether to move files, submitting a FileMoveTask to the
 * application's common queue.
 */
package com.evsanor.pressreader.android.settings;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.TransferManager;
import com.evsanor.pressreader.android.core.util.TransferManager.FileMoveTask;
import com.evsanor.pressreader.android.view.MenuListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the general preferences in a code-built list; the hosting activity must be a Settings
 * instance, because onCreateView casts it to reach its preferenceManager field.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SettingsFragment2 extends Fragment {

    /**
     * Builds a new preference screen each time the view is created, so every preference rereads
     * its state from the application settings after a view rebuild. The ListView is made in code,
     * and PreferenceScreen.bind gives it the adapter and row click handling that open each
     * preference's dialog.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState) {
      PreferenceScreen screen = ((Settings) getActivity()).preferenceManager
            .createPreferenceScreen(getActivity());
        addPreferences(getActivity(), screen);
        ListView listView = new ListView(getActivity());
        screen.bind(listView);
        return listView;
    }

    /**
     * Appends general preferences to group in a fixed order: start screen, tips, cleanup, storage
     * path, Wi-Fi data access, auto delivery, then internal memory. It is static and takes the
     * activity as a parameter, so it can fill any PreferenceGroup; the listeners capture that
     * activity for their dialogs, strings and finishing checks.
     */
    protected static void addPreferences(final FragmentActivity activity,
        PreferenceGroup group) {
        final ListPreference preference = new ListPreference(activity);
        preference.setTitle(activity.getString(R.string.start_screen));
        preference.setLayoutResource(R.layout.preference);
        // entries and values are parallel arrays: entries[i] is the label shown for the activity
        // class name held in values[i]. Both are final so the change listener below can match a
        // chosen value back to its label.
        final String entries[], values[];
        // With newsfeed enabled the list has three choices, otherwise two; in both cases the
        // stored values are class names, and those names are what setUserStartActivity receives.
        if (PressReaderApplication.instance.getAppConfig().newsfeedEnabled) {
            entries = new String[] { activity.getString(R.string.downloaded),
                    activity.getString(R.string.newsfeed),
                    activity.getString(R.string.local_store_title) };
            values = new String[] { MyLibrary.class.getName(),
                    Newsfeed.class.getName(), LocalStore.class.getName() };
        } else {
            entries = new String[] { activity.getString(R.string.downloaded),
                    activity.getString(R.string.local_store_title) };
            values = new String[] { MyLibrary.class.getName(),
                    LocalStore.class.getName() };
        }
        // Looks up the label for the saved start activity by comparing class names; for example a
        // saved LocalStore class name sets the local store title as the summary and stops the
        // loop.
        String defaultValue = PressReaderApplication.instance.getSettings().getUserStartActivity();
        for (int i = 0; i < entries.length; ++i) {
            if (values[i].equals(defaultValue)) {
                preference.setSummary(entries[i]);
                break;
            }
        }
        // No match, such as a saved newsfeed value while newsfeed is disabled, leaves the summary
        // empty, so the downloaded screen is used for both the summary and the default selection.
        // The saved setting itself is left unchanged here.
        if (TextUtils.isEmpty(preference.getSummary())) {
            defaultValue = MyLibrary.class.getName();
            preference.setSummary(activity.getString(R.string.downloaded));
        }
        preference.setEntries(entries);
        preference.setEntryValues(values);
        // The matched or fallback class name is handed to the list preference as its default
        // value, so the choice dialog opens on the entry the summary shows.
        preference.setDefaultValue(defaultValue);
        preference.setDialogTitle(activity.getString(R.string.select_start_screen));
        preference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference pref,
                Object newValue) {
                // newValue is one of the strings in values; it is saved first and then mapped back
                // to its label for the summary. Returning true lets the ListPreference accept the
                // change.
                String defaultValue = (String) newValue;
                PressReaderApplication.instance.getSettings().setUserStartActivity(defaultValue);
                for (int i = 0; i < entries.length; ++i) {
                    if (values[i].equals(defaultValue)) {
                        pref.setSummary(entries[i]);
                        break;
                    }
                }
                return true;
            }
        });
        // In white-label configs the start-screen preference is still built but is not added to
        // the group, so it never appears.
        if (!PressReaderApplication.instance.getAppConfig().isWhiteLabel()) {
          group.addPreference(preference);
        }

        Preference tipsPreference = new Preference(activity);
        // The title comes from getTipsText, so white-label configs show their own app name in it.
        tipsPreference.setTitle(getTipsText(activity));
        tipsPreference.setLayoutResource(R.layout.preference);
        tipsPreference.setSummary(activity.getString(R.string.pref_tips_summary,
              activity.getString(R.string.app_name)));
        tipsPreference
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(Preference pref) {
                        // Guards against handling both buttons of the dialog
                        final Holder<Boolean> handled = new Holder<Boolean>(false);
                        // A new dialog and a new handled flag are made on every click, so each
                        // dialog acts at most once and earlier dialogs do not affect later ones.
                        new AlertDialog.Builder(activity)
                                .setCancelable(true)
                                .setTitle(getTipsText(activity))
                                .setMessage(activity.getString(R.string.dlg_show_tips))
                                .setPositiveButton(R.string.btn_yes,
                                        new OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Once the activity is finishing, the callback does
                                                // nothing: the dialog is not cancelled and tips are
                                                // not cleared.
                                                if (activity.isFinishing())
                                                    return;
                                                if ((Boolean) handled.value)
                                                    return;
                                                // The flag is set before cancel, so any further
                                                // callback for this dialog returns at the check
                                                // above.
                                                handled.value = true;
                                                dialog.cancel();
                                                // Yes clears the stored tips state through
                                                // Settings.clearTips; the No button below only
                                                // closes the dialog.
                                                PressReaderApplication.instance.getSettings().clearTips();
                                            }
                                        })
                                .setNegativeButton(R.string.btn_no,
                                        new OnClickListener() {
                                            @Override
                                            public final void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                if (activity.isFinishing())
                                                    return;
                                                if ((Boolean) handled.value)
                                                    return;
                                                handled.value = true;
                                                dialog.cancel();
                                            }
                                        }).show();
                        return true;
                    }
                });

        // Uses the same white-label check as the start-screen entry, so both hide together.
        if (!PressReaderApplication.instance.getAppConfig().isWhiteLabel()) {
          group.addPreference(tipsPreference);
        }

        Preference cleanUpPreference = new Preference(activity);
        cleanUpPreference.setTitle(R.string.pref_cleanup);
        cleanUpPreference.setLayoutResource(R.layout.preference);
        // getAutoCleanup returns a day count; zero or below is shown as never, while for example
        // 14 shows the keep_back_issues text filled with 14.
        int days = PressReaderApplication.instance.getSettings().getAutoCleanup();
        cleanUpPreference
                .setSummary(days <= 0 ? activity
                        .getString(R.string.cleanup_never) : activity
                        .getString(R.string.keep_back_issues, days));
        cleanUpPreference
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public final boolean onPreferenceClick(
                            final Preference pref) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.pref_cleanup);
                        // options holds five day counts and six labels, with labels[0] standing
                        // for never.
                        final CleanupOptions options = new CleanupOptions();
                        // indexOfDays maps the saved count to its row, for example 7 to row 2; a
                        // count not in the list, including -1, selects row 0.
                        builder.setSingleChoiceItems(options.labels, options.indexOfDays(PressReaderApplication.instance
                                        .getSettings().getAutoCleanup()),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dlg, int which) {
                                        // Picking a row closes the dialog at once, so no confirm
                                        // button is needed; only a cancel button is added.
                                        dlg.dismiss();
                                        // Row 0 stores -1; any other row maps back through which -
                                        // 1, so row 3 gives dayOptions[2], which is 14. The
                                        // summary is then rebuilt from that stored count.
                                        int days = which == 0 ? -1
                                                : options.dayOptions[which - 1];
                                                PressReaderApplication.instance.getSettings()
                                                        .setAutoCleanup(days);
                                                pref.setSummary(days == -1 ? activity
                                                        .getString(R.string.cleanup_never) : activity
                                                        .getString(R.string.keep_back_issues, days));
                                    }
                                });
                        builder.setNegativeButton(R.string.btn_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dlg, int which) {
                                        dlg.dismiss();
                                    }
                                });
                        builder.show();
                        return true;
                    }
                });
        group.addPreference(cleanUpPreference);
        // The storage-path entry is added only when findExternalSdCard returns a directory.
        if (DataStorageHelper.findExternalSdCard() != null) {
            Preference preference_storagePath = new Preference(activity);
            preference_storagePath.setTitle(R.string.data_storage_path);
            preference_storagePath.setLayoutResource(R.layout.preference);
            // Sets the starting summary to the selected directory's path or the default storage
            // label.
            updateStoragePathSummary(preference_storagePath);
            preference_storagePath
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                        @Override
                        public final boolean onPreferenceClick(final Preference pref) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.data_storage_path);
                            // items and options are rebuilt on every click; each MenuListItem
                            // keeps its StorageOption in tag, so a row index in the dialog leads
                            // back to its option.
                            final List<MenuListItem> items = new ArrayList<MenuListItem>();
                            final List<StorageOption> options = new ArrayList<StorageOption>();
                            // getStorageDir(true) gives the default root; it goes in first with
                            // isDefault set, and the overlap pass below starts at index 1, so this
                            // entry is never removed.
                            File defaultRoot = DataStorageHelper
                                    .getStorageDir(true);
                            options.add(new StorageOption(defaultRoot,
                                    defaultRoot,
                                    PressReaderApplication.instance
                                            .getString(R.string.default_storage)));
                            options.get(0).isDefault = true;
                            // Before KitKat, secondary volumes come from the SECONDARY_STORAGE and
                            // THIRD_VOLUME_STORAGE environment variables; from KitKat on,
                            // getExternalFilesDirs gives the app's files directory on each volume
                            // it reports.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                String[] envVariables = new String[] {
                                        System.getenv("SECONDARY_STORAGE"),
                                        System.getenv("THIRD_VOLUME_STORAGE") };
                                for (String path : envVariables) {
                                    // A path is used only when it is non-empty and reports more
                                    // than zero free bytes. Its option keeps the app's files
                                    // folder under that volume as directory and label, and the
                                    // volume path itself as root.
                                    if (!TextUtils.isEmpty(path)
                                            && DataStorageHelper
                                                    .getAvailableBytes(new File(
                                                            path)) > 0) {
                                        File root = new File(path);
                                        File appRoot = new File(path,
                                                "/Android/data/"
                                                        + PressReaderApplication.instance
                                                                .getPackageName()
                                                        + "/files");
                                        options.add(new StorageOption(appRoot,
                                                root, appRoot.getAbsolutePath()));
                                    }
                                }

                            } else {
                                // Here root is the app-specific files directory from the system
                                // and directory is appFolderName inside it; the label shows root.
                                // Null entries in the returned array are skipped.
                                File[] paths = PressReaderApplication.instance
                                        .getExternalFilesDirs(null);
                                if (paths != null && paths.length > 0) {
                                    for (File root : paths) {
                                        if (root != null
                                                && DataStorageHelper
                                                        .getAvailableBytes(root) > 0) {
                                            File appRoot = new File(root,
                                                    DataStorageHelper.appFolderName);
                                            options.add(new StorageOption(
                                                    appRoot, root, root
                                                            .getAbsolutePath()));
                                        }
                                    }
                                }
                            }
                            // The currently selected directory is added as its own option so it
                            // can be listed even when no scanned volume covers it; with nothing
                            // selected, the default root stands in as the current choice.
                            File currentRoot = PressReaderApplication.instance
                                    .getSettings().selectedDir;
                            if (currentRoot != null) {
                                options.add(new StorageOption(currentRoot,
                                        currentRoot, currentRoot
                                                .getAbsolutePath()));
                            } else {
                                currentRoot = defaultRoot;
                            }
                            // Drop options that overlap an earlier one
                            for (int i = 1; i < options.size();) {
                                StorageOption option = options.get(i);
                                boolean found = false;
                                for (int j = i - 1; j >= 0; --j) {
                                    if (option.equals(options.get(j))) {
                                        found = true;
                                        options.remove(i);
                                        break;
                                    }
                                }
                                if (!found) {
                                    ++i;
                                }
                            }
                            // This option stands for the current choice; rows are marked checked
                            // when they overlap it under StorageOption.equals, not only when their
                            // paths are identical.
                            final StorageOption defaultStorage = new StorageOption(
                                currentRoot, currentRoot,
                                currentRoot.getAbsolutePath()
                            );
                            final int size = options.size();
                            for (int i = 0; i < size; ++i) {
                                StorageOption option = options.get(i);
                                // Free and total space are read from the option's root, not from
                                // its app directory.
                                long freeSpace = DataStorageHelper
                                        .getAvailableBytes(option.root);
                                long totalSpace = DataStorageHelper
                                        .getTotalBytes(option.root);
                                MenuListItem item = new MenuListItem();
                                items.add(item);
                                item.tag = option;
                                item.checked = defaultStorage.equals(option);
                                // The subtitle is filled from free_of_total, with both sizes
                                // formatted by FileUtils.formatFileSize, only when both are above
                                // zero; otherwise it is left unset.
                                if (freeSpace > 0 && totalSpace > 0) {
                                    item.subtitle = PressReaderApplication.instance
                                            .getString(
                                                    R.string.free_of_total,
                                                    FileUtils
                                                            .formatFileSize(freeSpace),
                                                    FileUtils
                                                            .formatFileSize(totalSpace));
                                }
                                item.setTitle(option.label);
                                // The default row keeps the enabled value MenuListItem starts
                                // with; any other row is selectable only with at least 100 * 1024
                                // * 1024 = 104,857,600 bytes free and a root that exists and can
                                // be read and written.
                                if (!option.isDefault)
                                    item.enabled = freeSpace >= 100 * 1024 * 1024
                                            && option.root.exists()
                                            && option.root.canRead()
                                            && option.root.canWrite();
                            }
                            // The adapter serves the prepared items in list order; isEnabled
                            // blocks clicks on disabled rows, and getView shows the checked state,
                            // title and subtitle for each row.
                            builder.setAdapter(new BaseAdapter() {
                                @Override
                                public final int getCount() {
                                    return items.size();
                                }

                                @Override
                                public final Object getItem(int position) {
                                    return items.get(position);
                                }

                                @Override
                                public final long getItemId(int position) {
                                    // Row ids are not used anywhere, so each row reports 0.
                                    return 0;
                                }

                                @Override
                                public boolean isEnabled(int position) {
                                    return items.get(position).enabled;
                                }

                                @Override
                                public View getView(int position,
                                        View contentView, ViewGroup parent) {
                                    // Reuses contentView when the list passes one, and inflates
                                    // storage_list_item only when it does not.
                                    if (contentView == null) {
                                        contentView = LayoutInflater
                                                .from(activity)
                                                .inflate(
                                                        R.layout.storage_list_item,
                                                        null);
                                    }
                                    MenuListItem mi = (MenuListItem) getItem(position);
                                    // Greys out rows that isEnabled also blocks, so look and
                                    // behaviour match.
                                    contentView.setEnabled(mi.enabled);
                                    CheckedTextView tv = (CheckedTextView) contentView
                                            .findViewById(R.id.title);
                                    tv.setChecked(mi.checked);
                                    tv.setText(mi.getTitle());
                                    ((TextView) contentView
                                            .findViewById(R.id.count))
                                            .setText(mi.subtitle);
                                    return contentView;
                                }
                            },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dlg, int which) {
                                        // which is the row index, and it matches items because the
                                        // adapter serves items in the same order.
                                        final StorageOption option = (StorageOption) ((MenuListItem) items
                                                .get(which)).tag;
                                        // The default row stores null, which
                                        // updateStoragePathSummary shows as the default label; any
                                        // other row stores option.directory.
                                        final File newRoot = option.isDefault ? null
                                                : option.directory;
                                        // With an empty library nothing needs moving, so the new
                                        // directory is saved at once without the confirmation
                                        // dialog.
                                        if (PressReaderApplication.instance
                                                .getMyLibrary().getItems().isEmpty()) {
                                            PressReaderApplication.instance
                                                    .getSettings()
                                                    .setSelectedDir(newRoot);
                                            updateStoragePathSummary(pref);
                                            return;
                                        }
                                        AlertDialog.Builder confBuilder = new AlertDialog.Builder(activity);
                                        confBuilder
                                                .setTitle(R.string.data_storage_path);
                                        // The question is followed by the chosen option's label on
                                        // a new line.
                                        confBuilder
                                                .setMessage(PressReaderApplication.instance
                                                        .getString(R.string.do_you_want_move_files)
                                                        + "\n" + option.label);
                                        confBuilder.setPositiveButton(
                                                R.string.btn_yes,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(
                                                            DialogInterface dialog,
                                                            int button) {
                                                        // Yes saves the new directory first, then shows a
                                                        // progress dialog that cannot be cancelled, which
                                                        // stays up until the move task runs the completion
                                                        // handler.
                                                        PressReaderApplication.instance
                                                                .getSettings()
                                                                .setSelectedDir(newRoot);
                                                        updateStoragePathSummary(pref);
                                                        final ProgressDialog pd = ProgressDialog
                                                                .show(activity,
                                                                        "",
                                                                        PressReaderApplication.instance
                                                                                .getString(R.string.dlg_processing),
                                                                        false);
                                                        pd.setCancelable(false);
                                                        pd.show();
                                                        Runnable completionHandler = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // When the activity is finishing, the handler
                                                                // returns without dismissing; otherwise dismissal is
                                                                // posted through runOnUiThread, so the handler works
                                                                // on whichever thread FileMoveTask calls it from.
                                                                if (activity
                                                                        .isFinishing())
                                                                    return;
                                                                activity.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        pd.dismiss();
                                                                    }
                                                                });
                                                            }
                                                        };
                                                        // Only one move is tracked, in the static
                                                        // TransferManager.currentTask; a task already there
                                                        // is cancelled before the new one replaces it and is
                                                        // submitted to the common queue.
                                                        if (TransferManager.currentTask != null) {
                                                            TransferManager.currentTask
                                                                    .cancel();
                                                        }
                                                        TransferManager.currentTask = new FileMoveTask(
                                                                "Move newspapers",
                                                                newRoot,
                                                                completionHandler);
                                                        PressReaderApplication.instance
                                                                .getCommonQueue()
                                                                .submit(TransferManager.currentTask);
                                                    }
                                                });
                                        confBuilder.setNegativeButton(
                                                R.string.btn_no,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public final void onClick(
                                                            DialogInterface dialog,
                                                            int button) {
                                                        // No saves the new directory without submitting a
                                                        // move task; the neutral Cancel button below leaves
                                                        // the setting unchanged.
                                                        PressReaderApplication.instance
                                                                .getSettings()
                                                                .setSelectedDir(newRoot);
                                                        updateStoragePathSummary(pref);
                                                    }
                                                });
                                        confBuilder
                                                .setNeutralButton(R.string.btn_cancel,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public final void onClick(
                                                                    DialogInterface dialog,
                                                                    int button) {
                                                                // Do nothing
                                                            }
                                                        });
                                        confBuilder.create().show();
                                    }
                                });
                            builder.setNegativeButton(R.string.btn_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(
                                                DialogInterface dlg, int which) {
                                            dlg.dismiss();
                                        }
                                    });
                            builder.show();
                            return true;
                        }
                    });
            group.addPreference(preference_storagePath);
        }

        // The checkbox state is read once when the screen is built; each toggle writes the Boolean
        // newValue through setDataAccessWifi, and returning true lets the checkbox show the new
        // state.
        CheckBoxPreference dataAccessPreference = new CheckBoxPreference(activity);
        dataAccessPreference.setTitle(R.string.pref_dataaccess);
        dataAccessPreference.setLayoutResource(R.layout.preference);
        dataAccessPreference.setSummary(R.string.pref_dataaccess_caption);
        dataAccessPreference
                .setChecked(PressReaderApplication.instance.getSettings().isDataAccessWifi());
        dataAccessPreference
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        PressReaderApplication.instance.getSettings().setDataAccessWifi(
                                (Boolean) newValue);
                        return true;
                    }
                });
        group.addPreference(dataAccessPreference);

        CheckBoxPreference autoDeliveryPreference = new CheckBoxPreference(activity);
        autoDeliveryPreference.setTitle(R.string.pref_autodelivery);
        autoDeliveryPreference.setLayoutResource(R.layout.preference);
        autoDeliveryPreference
                .setSummary(R.string.pref_autodelivery_caption);
        // Starts from isAutoDelivery, and each toggle writes the new checked state through
        // setAutoDelivery, passing true as its second argument.
        autoDeliveryPreference
                .setChecked(PressReaderApplication.instance.getSettings()
                        .isAutoDelivery());
        autoDeliveryPreference
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        PressReaderApplication.instance.getSettings().setAutoDelivery(
                                (Boolean) newValue, true);
                        return true;
                    }
                });
        group.addPreference(autoDeliveryPreference);

        // The internal-memory checkbox is added only when isExternalWritable returns false;
        // toggling it writes through setUseInternalMemory.
        if (!DataStorageHelper.isExternalWritable()) {
            CheckBoxPreference storageOption = new CheckBoxPreference(activity);
            storageOption.setTitle(R.string.pref_storage);
            storageOption.setLayoutResource(R.layout.preference);
            storageOption.setSummary(R.string.pref_storage_summary);
            storageOption
                    .setChecked(PressReaderApplication.instance
                            .getSettings().useInternalMemory());
            storageOption
                    .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference p,
                                Object newValue) {
                            PressReaderApplication.instance.getSettings()
                                    .setUseInternalMemory((Boolean) newValue);
                            return true;
                        }
                    });
            group.addPreference(storageOption);
        }
    }

    /**
     * Shows Settings.selectedDir in the summary as its absolute path, or the default storage label
     * when it is null, so a null selection means the default location.
     */
    private static void updateStoragePathSummary(Preference pref) {
        File storagePath = PressReaderApplication.instance.getSettings()
                .selectedDir;
        if (storagePath != null) {
            pref.setSummary(storagePath.getAbsolutePath());
        } else {
            pref.setSummary(PressReaderApplication.instance.getString(
                    R.string.default_storage));
        }
    }

    /**
     * For white-label configs, replaces each occurrence of a fixed literal name in the pref_tips
     * text with config.appName; other configs get the string unchanged.
     */
    private static String getTipsText(final FragmentActivity activity) {
        AppConfig config = PressReaderApplication.instance.getAppConfig();
        if (config.isWhiteLabel()) {
            return activity.getString(R.string.pref_tips).replace(
                    "PressReader", config.appName);
        }
        return activity.getString(R.string.pref_tips);
    }
    /**
     * Logs a view of the General section each time the fragment is attached; getActivity already
     * returns the host here, since super.onAttach has run.
     */
    @Override
    public void onAttach(Context ctx) {
      super.onAttach(ctx);
      PressReaderApplication.instance.getAnalyticsTracker().logSectionScreen(getActivity(), "General");
    }

    /**
     * Holds the cleanup choices as aligned arrays: labels[0] means never and labels[i] describes
     * dayOptions[i - 1], giving six labels for five day counts.
     */
    public static final class CleanupOptions {

        public final int[] dayOptions = new int[] { 3, 7, 14, 30, 60 };

        public final String[] labels = new String[dayOptions.length + 1];

        public CleanupOptions() {
            labels[0] = PressReaderApplication.instance
                    .getString(R.string.cleanup_never);
            int index = 1;
            // Fills labels 1 to 5 in dayOptions order, so labels[3] describes 14 days.
            for (Integer days : dayOptions) {
                labels[index++] = PressReaderApplication.instance.getString(
                        R.string.keep_back_issues, days);
            }
        }

        /**
         * Returns the dialog row for a day count, the inverse of which - 1 in the choice handler:
         * 3 gives 1, 60 gives 5, and any other value, such as -1 or 10, gives 0.
         */
        public final int indexOfDays(int days) {
            int index = 1;
            for (int d : dayOptions) {
                if (d == days)
                    return index;
                ++index;
            }
            return 0;
        }
    }

    /**
     * One storage choice: directory is where data would go, root is the volume whose free and
     * total space are shown, label is the row text, and isDefault marks the default storage row.
     */
    static final class StorageOption {

        public File directory, root;

        public String label;

        public boolean isDefault;

        public StorageOption(File directory, File root, String label) {
            this.directory = directory;
            this.root = root;
            this.label = label;
        }

        /**
         * True when the files are equal or either absolute path string starts with the other, so
         * /mnt/sd and /mnt/sd/Android/data overlap. The test is a plain string prefix, so /mnt/sd
         * and /mnt/sd2 also count as overlapping.
         */
        private static boolean pathsOverlap(File p1, File p2) {
            return p1.equals(p2)
                    || p1.getAbsolutePath().startsWith(p2.getAbsolutePath())
                    || p2.getAbsolutePath().startsWith(p1.getAbsolutePath());
        }

        /**
         * Serves the overlap pass and the checked-row test: the same reference matches at once
         * through Object.equals; otherwise two options match when any of the four directory and
         * root pairings overlap.
         */
        @Override
        public boolean equals(Object another) {
            if (super.equals(another)) {
                return true;
            }
            StorageOption other = (StorageOption) another;
            if (another != null) {
                return pathsOverlap(directory, other.directory)
                        || pathsOverlap(root, other.root)
                        || pathsOverlap(directory, other.root)
                        || pathsOverlap(root, other.directory);
            }
            return false;
        }
    }
}
