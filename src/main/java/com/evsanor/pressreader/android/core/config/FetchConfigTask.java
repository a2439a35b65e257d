/*
 * Runs AppConfig.fetchRemoteConfig for the given config as a TaskExecutor task registered under
 * the supplied key.
 */
package com.evsanor.pressreader.android.core.config;

import com.evsanor.pressreader.android.core.TaskExecutor;

public final class FetchConfigTask extends TaskExecutor.Task {

    final AppConfig appConfig;

    public FetchConfigTask(AppConfig appConfig, String taskKey) {
        super(taskKey);
        this.appConfig = appConfig;
    }

    @Override
    public final void run() {
        appConfig.fetchRemoteConfig();
    }
}
