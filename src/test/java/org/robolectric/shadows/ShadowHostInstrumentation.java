/*
 * Replaces Robolectric's Instrumentation shadow so that several runs of the app in one JVM behave
 * more like separate device processes. The constructor clears RxJava hooks and plugins left by an
 * earlier run and reports external storage as mounted; callApplicationOnCreate then installs,
 * after onCreate, the computation scheduler taken from the new app's hook. Started activities
 * receive a copy of their intent that has gone through a Parcel, and bindService creates each of
 * the app's services once per shadow, binds it and delivers the binder later on the main looper.
 */
package org.robolectric.shadows;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: on a device the system creates a bound service of the app and hands its binder to the
 * connection; Robolectric hands a null binder. Here the app's own services are created and bound as a device does.
 * An activity started is handed its intent as a device hands it, after the intent has crossed to the system as a
 * parcel; Robolectric hands on the caller's own object.
 */
@Implements(Instrumentation.class)
public class ShadowHostInstrumentation extends ShadowInstrumentation {
    /**
     * Services created by bindService, keyed by class name, so later binds to the same class reuse
     * one instance and its onCreate runs only once.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();

    public ShadowHostInstrumentation() {
        // work an earlier run left behind schedules without asking the plugins until this run's app has started
        rx.plugins.RxJavaHooks.clear();
        rx.plugins.RxJavaPlugins.getInstance().reset();
        rx.android.plugins.RxAndroidPlugins.getInstance().reset();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    @org.robolectric.annotation.Implementation
    protected void callApplicationOnCreate(android.app.Application app) {
        app.onCreate();
        // reset brings back the default hooks that the constructor cleared, now that onCreate has
        // run.
        rx.plugins.RxJavaHooks.reset();
        // a new process makes its computation scheduler from this app's hook; one made by an earlier run in this
        // JVM runs on that run's pool, shut down with it
        final rx.Scheduler computation = rx.plugins.RxJavaPlugins.getInstance().getSchedulersHook().getComputationScheduler();
        // When the hook gives null, the default computation scheduler stays in place.
        if (computation != null) rx.plugins.RxJavaHooks.setOnComputationScheduler(s -> computation);
    }

    @Override
    void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            // registered by an earlier run of the app in this JVM
        }
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        // Both overloads start the activity with a parcelled copy, so the target gets a separate
        // object and only what survives parceling, as on a device.
        return super.execStartActivity(who, contextThread, token, target, parcelled(intent), requestCode, options);
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            String target, Intent intent, int requestCode, Bundle options) {
        return super.execStartActivity(who, contextThread, token, target, parcelled(intent), requestCode, options);
    }

    /**
     * Writes the intent into a Parcel, rewinds to position 0 and reads a new Intent back; the
     * parcel is recycled in finally even when reading throws.
     */
    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = intent.getComponent();
        // Only explicit intents for classes in the app's package are handled here; implicit
        // intents and other packages go to Robolectric's default handling.
        if (component == null || !component.getClassName().startsWith("com.evsanor.pressreader.android.")) {
            return super.bindService(intent, connection, flags);
        }
        Service service = services.get(component.getClassName());
        try {
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                // buildService(...).create() runs onCreate only; onStartCommand is never called
                // here.
                service = Robolectric.buildService(type, intent).create().get();
                services.put(component.getClassName(), service);
            }
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded makes the bind report failure.
            return false;
        }
        final IBinder binder = service.onBind(intent);
        // The connection is called back through the main looper, not at once, so
        // onServiceConnected runs only once the looper idles, after bindService has returned true.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(component, binder);
            }
        });
        return true;
    }
}
