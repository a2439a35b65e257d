/*
 * Wraps three SharedPreferences files behind typed getters and setters: the main file named by the
 * app config, one for tips already seen, and one for per-newspaper view settings. Getters supply
 * their own default when a key is absent. Four values (highlight full screen, push id, postpone
 * sleep, selected directory) are also cached in public fields. The constructor loads them once,
 * and only their setters keep them in step with the stored values. Writes use apply(), so the
 * in-memory preferences change at once and the disk write happens later. Some setters do more than
 * store: a changed auto delivery schedules a sync and a changed auto cleanup notifies the library.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;

import java.io.File;
import java.util.List;

public class AppPreferences {
    /**
     * Sleep-postpone choices in milliseconds; 0 stands for the system setting. Their order is the
     * order of the labels from getPostponeSleepLabels and of the index from getPostponeSleepIndex.
     */
    public static final long[] postponeSleepValues = {
            0, 15 * 1000L, 30 * 1000L, 1 * 60 * 1000L, 2 * 60 * 1000L, 5 * 60 * 1000L
    };

    /**
     * Main file; most settings live here, while tips and view modes sit in their own files so that
     * clearTips can empty one without touching the rest.
     */
    protected final SharedPreferences defaultPrefs;

    protected final SharedPreferences tipsPrefs;

    protected final SharedPreferences newspaperViewPrefs;

    /**
     * Computed once from the application's manifest flags; it only serves as the default for
     * isDebugMode when no value is stored.
     */
    private boolean isDebuggable = (PressReaderApplication.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    /**
     * Cached copy of the stored value; assign it through its setter, because writing the field
     * directly does not persist it.
     */
    public boolean showHighlightFullScreen;
    public String pushId;
    public long postponeSleep;

    public File selectedDir;

    public AppPreferences() {
        defaultPrefs = PressReaderApplication.instance.getSharedPreferences(
                PressReaderApplication.instance.getAppConfig().getPreferencesName(),
                Context.MODE_PRIVATE);

        tipsPrefs = PressReaderApplication.instance.getSharedPreferences(
                "tips",
                Context.MODE_PRIVATE);

        newspaperViewPrefs = PressReaderApplication.instance.getSharedPreferences(
                "newspaper_view",
                Context.MODE_PRIVATE);

        // Each default here must match the one used after clearAll, so a fresh and a cleared
        // instance behave alike.
        showHighlightFullScreen = defaultPrefs.getBoolean("show_highlight_full_screen", true);
        pushId = defaultPrefs.getString("push_id", "");
        postponeSleep = defaultPrefs.getLong("postpone_sleep", 5 * 60 * 1000L);

        String dir = defaultPrefs.getString("selected_dir", "");
        // An absent or empty stored path means no directory has been chosen, and that case is
        // represented by null.
        selectedDir = TextUtils.isEmpty(dir) ? null : new File(dir);
    }

    /**
     * Records the current app version name the first time it differs from the last one recorded,
     * so the body runs at most once per version.
     */
    public final void updateRateVersion() {
        String version = PressReaderApplication.instance.appInfo.versionName;
        if (!version.equals(defaultPrefs.getString("rate_version", ""))) {
            defaultPrefs
                    .edit()
                    .putString("rate_version", version)
                    .apply();

            // Only state 1 is reset to 2, which lets shouldAskRate ask again after an update;
            // state 3 is kept, so a user in that state is never asked again.
            if (defaultPrefs.getInt("rate_ask", 2) == 1) {
                defaultPrefs.edit().putInt("rate_ask", 2).apply();
            }
        }
    }

    public final void clearAll() {
        defaultPrefs.edit().clear().apply();
        tipsPrefs.edit().clear().apply();
        newspaperViewPrefs.edit().clear().apply();

        // The files are now empty, so the cached fields are reset to the constructor defaults,
        // except that pushId becomes null rather than an empty string.
        showHighlightFullScreen = true;
        postponeSleep = 5 * 60 * 1000L;
        selectedDir = null;
        pushId = null;
    }

    /**
     * Picks the sort order in this precedence: the stored name, which any non-empty private sort
     * resource overrides with Title, then the local_store_sort_by resource, then Rate.
     */
    public final NewspaperFilter.SortOrder getLocalStoreSort() {
        NewspaperFilter.SortOrder sort = null;
        if (defaultPrefs.contains("localstore_sort") && !TextUtils.isEmpty(defaultPrefs.getString("localstore_sort", ""))) {
            try {
                // A stored name that matches no constant makes valueOf throw; the error is printed
                // and sort stays null, so the resource default is tried next.
                sort = NewspaperFilter.SortOrder.valueOf(defaultPrefs.getString("localstore_sort", ""));
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        // For example, a stored Rate still yields Title whenever priv_sort_titles is non-empty.
        if (!TextUtils.isEmpty(PressReaderApplication.instance.getString(R.string.priv_sort_cids)) || !TextUtils.isEmpty(PressReaderApplication.instance.getString(R.string.priv_sort_string)) || !TextUtils.isEmpty(PressReaderApplication.instance.getString(R.string.priv_sort_titles)))
            sort = NewspaperFilter.SortOrder.Title;

        if (sort == null) {
            try {
                sort = NewspaperFilter.SortOrder.valueOf(PressReaderApplication.instance.getString(R.string.local_store_sort_by));
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        // Rate is the last resort when neither the stored name nor the resource names a constant.
        return (sort != null) ? sort : NewspaperFilter.SortOrder.Rate;
    }

    public final void setLocalStoreSort(NewspaperFilter.SortOrder sort) {
        // The enum constant's name is stored, so renaming a constant turns old stored values into
        // the fallback path of getLocalStoreSort; sort must not be null.
        defaultPrefs.edit().putString("localstore_sort", sort.name()).apply();
    }

    public final SharedPreferences getDefaultPrefs() {
        return defaultPrefs;
    }

    // useInternalMemory
    public final boolean useInternalMemory() {
        return defaultPrefs.getBoolean("PressReader.UseInternalMemory", false);
    }

    public final void setUseInternalMemory(boolean value) {
        defaultPrefs.edit().putBoolean("PressReader.UseInternalMemory", value).apply();
    }

    // Download Data via Wifi
    public final boolean isDataAccessWifi() {
        return defaultPrefs.getBoolean("data_access_wifi", true);
    }

    public final boolean hasDataAccessWifiSetting() {
        // Tells a value the user stored apart from the default true that isDataAccessWifi returns
        // when none is stored.
        return defaultPrefs.contains("data_access_wifi");
    }

    public final void setDataAccessWifi(boolean value) {
        defaultPrefs.edit().putBoolean("data_access_wifi", value).apply();
    }

    // SmartZoom
    public final boolean isSmartZoom() {
        return defaultPrefs.getBoolean("smart_zoom", true);
    }

    public final void setSmartZoom(boolean value) {
        defaultPrefs.edit().putBoolean("smart_zoom", value).apply();
    }

    // NewArticleView
    public final boolean isNewArticleView() {
        // False whenever the app config has smart flow disabled, whatever is stored. Otherwise the
        // default comes from a resource string, and Boolean.parseBoolean treats anything but
        // "true" (any case) as false.
        return PressReaderApplication.instance.getAppConfig().isSmartFlowEnabled()
                && defaultPrefs.getBoolean(
                    "new_article_view",
                    Boolean.parseBoolean(PressReaderApplication.instance.getString(
                            R.string.smart_flow_default)));
    }

    public final void setPostponeSleep(long value) {
        // For getPostponeSleepIndex to find it, value should be one of postponeSleepValues; any
        // other value maps to index 0.
        postponeSleep = value;
        defaultPrefs.edit().putLong("postpone_sleep", value).apply();
    }

    public final boolean hasNewArticleSetting() {
        return defaultPrefs.contains("new_article_view");
    }

    public final void setNewArticleView(boolean value) {
        defaultPrefs.edit().putBoolean("new_article_view", value).apply();
    }

    // SingleTapZoom
    public final boolean isSingleTapZoom() {
        return defaultPrefs.getBoolean("single_tap_zoom", true);
    }

    public final void setSingleTapZoom(boolean value) {
        defaultPrefs.edit().putBoolean("single_tap_zoom", value).apply();
    }

    // Tips
    public boolean shouldShowTip(String tag) {
        // The tips file stores true under a tag once it is seen, so an unknown tag is shown.
        return !tipsPrefs.getBoolean(tag, false);
    }

    /**
     * Appends, in array order, each tip that is not already in the list and not yet seen. It asks
     * the application's settings instance, not a given one. A null or empty array leaves the list
     * unchanged.
     */
    public static void addUnseenTips(List<String> unseenTips, String[] tips) {
        if (tips != null && tips.length > 0) {
            for (String tip : tips) {
                if (!unseenTips.contains(tip) && PressReaderApplication.instance.getSettings().shouldShowTip(tip))
                    unseenTips.add(tip);
            }
        }
    }

    public final void markTipsSeen(List<String> tips) {
        // A null list is ignored; each tip is written with its own apply().
        if (tips != null) {
            for (String tip : tips) {
                markTipSeen(tip);
            }
        }
    }

    public final void markTipSeen(String tag) {
        tipsPrefs.edit().putBoolean(tag, true).apply();
    }

    public final void clearTips() {
        tipsPrefs.edit().clear().apply();
    }

    public final boolean isAutoDelivery() {
        return defaultPrefs.getBoolean("auto_delivery", false);
    }

    public final void setAutoDelivery(boolean value, boolean force) {
        // Computed before the write and against the effective value (default false), so the sync
        // below fires only on a real change.
        boolean changed = isAutoDelivery() != value;

        // An unforced call returns without writing when a value is stored and it was set manually,
        // or when the manual flag is absent. For example, after setAutoDelivery(true, true) a
        // later setAutoDelivery(false, false) stores nothing, while two unforced calls in a row
        // may each overwrite.
        if (!force &&
                defaultPrefs.contains("auto_delivery") &&
                (
                        !defaultPrefs.contains("auto_delivery_manually") ||
                                defaultPrefs.getBoolean("auto_delivery_manually", true)
                ))
            return;

        // Both keys go in one edit, so the value and how it was set never disagree.
        defaultPrefs
                .edit()
                .putBoolean("auto_delivery_manually", force)
                .putBoolean("auto_delivery", value)
                .apply();

        if (changed)
            DownloadService.scheduleSync(true);
    }

    public final int getAutoCleanup() {
        // -1 means no cleanup period has been chosen.
        return defaultPrefs.getInt("auto_cleanup", -1);
    }

    public final void setAutoCleanup(int days) {
        // Stores and notifies the library only when the number of days actually changes.
        if (days != getAutoCleanup()) {
            defaultPrefs.edit().putInt("auto_cleanup", days).apply();
            PressReaderApplication.instance.getMyLibrary().onAutoCleanupChanged();
        }
    }

    public final String getAutoCleanupVersion() {
        return defaultPrefs.getString("auto_cleanup_version", null);
    }

    public final void setAutoCleanupVersion(String version) {
        defaultPrefs.edit().putString("auto_cleanup_version", version).apply();
    }

    public final boolean isSinglePageMode(String cid) {
        return newspaperViewPrefs.getBoolean("single_page_mode_cid" + cid, false);
    }

    public final void setSinglePageMode(String cid, boolean value) {
        // The key is per cid. False removes the key instead of storing false; reads default to
        // false, so both give the same result and the file keeps only single-page entries.
        final String name = "single_page_mode_cid" + cid;
        if (value) {
            newspaperViewPrefs.edit().putBoolean(name, value).apply();
        }
        else {
            newspaperViewPrefs.edit().remove(name).apply();
        }
    }

    public final boolean isDebugMode() {
        // Without a stored value, debug mode follows whether the build is debuggable.
        return defaultPrefs.getBoolean("debug_mode", isDebuggable);
    }

    public final void setDebugMode(boolean value) {
        defaultPrefs.edit().putBoolean("debug_mode", value).apply();
    }

    public final boolean isUseLocalTts() {
        return defaultPrefs.getBoolean("use_local_tts", true);
    }

    public final void setUseLocalTts(boolean value) {
        defaultPrefs.edit().putBoolean("use_local_tts", value).apply();
    }

    public final String getDebugServerMode() {
        return defaultPrefs.getString("debug_mode.server_mode", "Productive");
    }

    public final void setDebugServerMode(String value) {
        defaultPrefs.edit().putString("debug_mode.server_mode", value).apply();
    }

    public final int getTextViewScale() {
        return defaultPrefs.getInt("text_view_scale", 2);
    }

    public final boolean isCheckOldDataDir() {
        return defaultPrefs.getBoolean("check_old_data_dir", true);
    }

    public final void disableCheckOldDataDir() {
        defaultPrefs.edit().putBoolean("check_old_data_dir", false).apply();
    }

    public final void setSendCrashReport(boolean value) {
        defaultPrefs.edit().putBoolean("SEND_CRASH_REPORT", value).apply();
    }

    public final boolean isCrashReportAsked() {
        return defaultPrefs.getBoolean("SEND_CRASH_REPORT_ASKED", false);
    }

    public final void markCrashReportAsked() {
        defaultPrefs.edit().putBoolean("SEND_CRASH_REPORT_ASKED", true).apply();
    }

    public final void setEnumPreference(NewspapersBaseAdapter.ViewMode value, String name) {
        defaultPrefs.edit().putString(name, value.name()).apply();
    }

    public final NewspapersBaseAdapter.ViewMode getEnumPreference(String name, NewspapersBaseAdapter.ViewMode def) {
        try {
            // The value is stored by constant name; def must not be null, since its name is the
            // fallback.
            return NewspapersBaseAdapter.ViewMode.valueOf(defaultPrefs.getString(name, def.name()));
        } catch (Throwable ignored) {
            // A stored name that matches no constant is removed, so the next read returns def
            // without throwing.
            defaultPrefs.edit().remove(name).apply();
        }

        return def;
    }

    public final String getUserStartActivity() {
        // When nothing is stored, the start screen's class name follows the app config: Newsfeed
        // for panel 0, MyLibrary for any other panel.
        return defaultPrefs.getString("user_start_activity", (PressReaderApplication.instance.getAppConfig().defaultAppPanel == 0 ? Newsfeed.class : MyLibrary.class).getName());
    }

    public final void setUserStartActivity(String value) {
        setUserStartActivityWithAsk(value, true);
    }

    public final void setUserStartActivityWithAsk(String value, boolean shouldAsk) {
        final SharedPreferences.Editor editor = defaultPrefs.edit();
        editor.putString("user_start_activity", value);
        // Putting the reset into the same edit means the new start activity and the ask counter
        // are written together.
        if (shouldAsk) {
            editor.putInt("user_start_activity_ask", 0);
        }
        editor.apply();
    }

    public final int getUserStartActivityAsk() {
        // -1 means the counter has never been set.
        return defaultPrefs.getInt("user_start_activity_ask", -1);
    }

    public final void setUserStartActivityAsk(int value) {
        defaultPrefs.edit().putInt("user_start_activity_ask", value).apply();
    }

    public final void setRateAsk(int value) {
        // Every call also stamps the current time, which starts the four-day wait in shouldAskRate
        // again.
        defaultPrefs.edit().putInt("rate_ask", value).putLong("rate_ask_date", System.currentTimeMillis()).apply();
    }

    public final void setPlaybackRate(int rate) {
        defaultPrefs.edit().putInt("playback_rate", rate).apply();
    }

    public final int getPlaybackRate() {
        return defaultPrefs.getInt("playback_rate", 20);
    }

    public final boolean shouldAskRate() {
        long date = defaultPrefs.getLong("rate_ask_date", 0);
        // Asks only when no time is stored or at least four days (345,600,000 ms) have passed
        // since setRateAsk, and only when the state is 2, the default when unset. Math.abs also
        // lets a clock moved back by four days count. Example: setRateAsk(2) at time T gives false
        // at T plus 3 days and true at T plus 4 days.
        if ((date == 0) || (Math.abs(date - System.currentTimeMillis()) >= (4 * 24 * 60 * 60 * 1000L))) {
            // shouldAsk
            switch (defaultPrefs.getInt("rate_ask", 2)) {
                case 1:
                case 3:
                    return false;

                case 2:
                    return true;

                default:
                    break;
            }
        }

        return false;
    }

    public final void setShowHighlightFullScreen(boolean showHighlightFullScreen) {
        this.showHighlightFullScreen = showHighlightFullScreen;
        defaultPrefs.edit().putBoolean("show_highlight_full_screen", showHighlightFullScreen).apply();
    }

    public static CharSequence[] getPostponeSleepLabels() {
        // One label per entry of postponeSleepValues, in the same order, so a list dialog index
        // maps straight to a value.
        final CharSequence[] result = new CharSequence[postponeSleepValues.length];
        for (int i = 0; i < postponeSleepValues.length; ++i) {
            if (postponeSleepValues[i] == 0) {
                result[i] = PressReaderApplication.instance.getString(R.string.postpone_sleep_system);
            }
            else {
                // Traced: 15000 gives 15 seconds; 60000 gives 60 seconds, so 1 minute and the
                // minutes_one string; 300000 gives 5 minutes.
                long seconds = postponeSleepValues[i] / 1000;

                if (seconds < 60) {
                    result[i] = PressReaderApplication.instance.getString(R.string.seconds, seconds);
                } else {
                    int minutes = (int) (seconds / 60);
                    if (minutes == 1) {
                        result[i] = PressReaderApplication.instance.getString(R.string.minutes_one);
                    } else {
                        result[i] = PressReaderApplication.instance.getString(R.string.minutes, minutes);
                    }
                }
            }
        }

        return result;
    }

    public static int getPostponeSleepIndex() {
        for (int i = 0; i < postponeSleepValues.length; ++i)
        {
            // Compares against the application's settings instance; only an exact match counts.
            if (postponeSleepValues[i] == PressReaderApplication.instance.getSettings().postponeSleep) {
                return i;
            }
        }
        // An unmatched value falls back to index 0, the system setting.
        return 0;
    }

    public final void setSelectedDir(File dir) {
        this.selectedDir = dir;

        // Null removes the key, and the constructor reads an absent key as null, so the value
        // survives a restart unchanged.
        if (this.selectedDir != null) {
            defaultPrefs.edit().putString("selected_dir", selectedDir.getAbsolutePath()).apply();
        }
        else {
            defaultPrefs.edit().remove("selected_dir").apply();
        }
    }

    public final void setPushId(String pushId) {
        this.pushId = pushId;
        defaultPrefs.edit().putString("push_id", pushId).apply();
    }

    public boolean isSubscriptionBookmarksAllowed(String uuid) {
        return defaultPrefs.getBoolean("subscription_bookmarks_allowed_" + uuid, false);
    }

    public final void setSubscriptionBookmarksAllowed(String uuid, boolean value) {
        defaultPrefs.edit().putBoolean("subscription_bookmarks_allowed_" + uuid, value).apply();
    }

    public final boolean getBoolean(String key) {
        return defaultPrefs.getBoolean(key, false);
    }

    // Double page is the reader's mode for a cid unless single page mode is stored for it
    public final boolean isDoublePageEnabled(String cid) {
        return !isSinglePageMode(cid);
    }

    public final void setDoublePageEnabled(String cid, boolean value) {
        // Enabling double page removes the per-cid single-page entry.
        setSinglePageMode(cid, !value);
    }

    public final boolean isSmartFlowDisabled() {
        return !isNewArticleView();
    }

    public final boolean isPreferExternal() {
        return !useInternalMemory();
    }

    public final boolean isFullScreenEnabled() {
        return defaultPrefs.getBoolean("full_screen", false);
    }

    public final boolean isFullScreen() {
        // Alias of isFullScreenEnabled that reads the same key.
        return isFullScreenEnabled();
    }

    public final void setFullScreenEnabled(boolean value) {
        defaultPrefs.edit().putBoolean("full_screen", value).apply();
    }

    public final boolean isAutoHideEnabled() {
        // The auto hide and tap toggle keys have no setter here; they default to true until
        // something else writes them to the main file.
        return defaultPrefs.getBoolean("auto_hide", true);
    }

    public final boolean isTapToggleEnabled() {
        return defaultPrefs.getBoolean("tap_toggle", true);
    }

    public final boolean isFreeAccessAllowed() {
        return defaultPrefs.getBoolean("free_access_allowed", false);
    }

    /**
     * Stores the state that Subscription reports; no caller forces it, so force stores the same value.
     */
    public final void setHasSubscriptions(boolean value, boolean force) {
        defaultPrefs.edit().putBoolean("has_subscriptions", value).apply();
    }

    public final boolean hasSubscriptions() {
        return defaultPrefs.getBoolean("has_subscriptions", false);
    }

    // A fresh database holds no subscriptions yet
    public final void onDatabaseCreate() {
        setHasSubscriptions(false, false);
    }

    // Never set: the subscription check of the readers that read it stays in force
    public boolean allowAll;
}
