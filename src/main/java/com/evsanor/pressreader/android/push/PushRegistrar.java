/*
 * Registers the device for push at most once, under a static lock so that concurrent callers
 * cannot register twice. It needs a project number, online mode, the push flag enabled, no stored
 * push id and usable Play services. It stores the returned token as the push id.
 */
package com.evsanor.pressreader.android.push;

import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;

public final class PushRegistrar {
    private static final Object LOCK = new Object();

    public static void register() {
        synchronized (LOCK) {
            String projectNumber = PressReaderApplication.instance.getString(R.string.gooogle_play_service_project_number);
            if (!TextUtils.isEmpty(projectNumber)
                    && !PressReaderApplication.instance.getAppConfig().isOfflineMode() && PressReaderApplication.instance.getResources().getBoolean(R.bool.gooogle_play_push_enabled)) {

                if (TextUtils.isEmpty(PressReaderApplication.instance.getSettings().pushId)) {
                    // 0 is the success code; any other result skips registration silently.
                    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(PressReaderApplication.instance) != 0) {
                        return;
                    }
                    try {
                        com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(PressReaderApplication.instance);
                        // register blocks until a token arrives; if it throws, the error is
                        // printed and pushId stays empty, so a later call tries again.
                        String gpsPushToken = gcm.register(projectNumber);
                        PressReaderApplication.instance.getSettings().setPushId(gpsPushToken);

                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }
}
