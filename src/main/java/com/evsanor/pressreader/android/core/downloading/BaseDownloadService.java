/*
 * Base for the download services: getResources returns the application instance's Resources
 * instead of the service's own context resources.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.app.Service;
import android.content.res.Resources;

import com.evsanor.pressreader.android.PressReaderApplication;

public abstract class BaseDownloadService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Resources getResources() {
        return PressReaderApplication.instance.getResources();
    }

}
