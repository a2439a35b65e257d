/*
 * Receives push broadcasts and passes each intent, retargeted at GcmIntentService, to a wakeful
 * service start, which holds a wake lock until that service completes the intent.
 */
package com.evsanor.pressreader.android.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // From API 26 on, the service is first started as a foreground service, and
        // GcmIntentService.onCreate answers with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, new Intent(context, GcmIntentService.class));
        }
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName())));
    }

}
