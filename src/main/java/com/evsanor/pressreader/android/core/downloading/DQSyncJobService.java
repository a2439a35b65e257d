/*
 * Periodic job that runs a library sync when auto-delivery is enabled in settings.
 * DownloadService.scheduleSync schedules it on API 21 and later.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import com.evsanor.pressreader.android.PressReaderApplication;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DQSyncJobService extends JobService {
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("DQSyncJobService", "Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("DQSyncJobService", "Service destroyed");
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d("DQSyncJobService", "onStartJob");
        if (PressReaderApplication.instance.getSettings().isAutoDelivery()) {
            PressReaderApplication.instance.getMyLibrary().sync();
        }
        // The job is reported finished as soon as sync() returns, with false so the system does
        // not retry it. The periodic schedule then triggers the next run.
        jobFinished(jobParameters, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the system not to reschedule a run that is stopped early.
        return false;
    }
}
