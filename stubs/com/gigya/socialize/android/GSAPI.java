// Stand-in for the Gigya SDK's GSAPI. It signs nobody in: a login or login screen it starts answers
// "cancelled by the user" (on the main thread), unless a test handed it a user through setUserForTest.
package com.gigya.socialize.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;

public final class GSAPI {
    /** Gigya's error code of an operation that the user cancelled. */
    public static final int OPERATION_CANCELED = 200001;

    private static GSAPI instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GSSocializeEventListener socializeEventListener;
    private GSObject testUser;

    private GSAPI() {
    }

    public static synchronized GSAPI getInstance() {
        if (instance == null) {
            instance = new GSAPI();
        }
        return instance;
    }

    /** For tests only: the user that the next logins answer with (null: cancelled again). */
    public synchronized void setUserForTest(GSObject user) {
        testUser = user;
    }

    /**
     * apiKey is ignored; the real call sets up the SDK with it.
     */
    public void initialize(Context context, String apiKey) {
    }

    public void logout() {
        final GSSocializeEventListener listener;
        synchronized (this) {
            listener = socializeEventListener;
        }
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLogout(null);
                }
            });
        }
    }

    public synchronized void setSocializeEventListener(GSSocializeEventListener listener) {
        socializeEventListener = listener;
    }

    /**
     * activity, params and silent are ignored, so the provider named in params has no effect.
     */
    public void login(Activity activity, final GSObject params, final GSResponseListener listener, boolean silent, final Object context) {
        final GSObject user;
        synchronized (this) {
            user = testUser;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GSResponse response = user != null
                        ? new GSResponse("socialize.login", 0, null, user)
                        : new GSResponse("socialize.login", OPERATION_CANCELED, "Operation canceled", null);
                if (listener != null) {
                    listener.onGSResponse("socialize.login", response, context);
                }
            }
        });
    }

    /**
     * plugin and params are ignored: every screen-set loads, logs in the test user if any, and is
     * dismissed at once, without showing anything.
     */
    public void showPluginDialog(String plugin, GSObject params, final GSPluginListener pluginListener, final GSDialogListener dialogListener) {
        final GSObject user;
        final GSSocializeEventListener eventListener;
        synchronized (this) {
            user = testUser;
            eventListener = socializeEventListener;
        }
        final GSPluginFragment fragment = new GSPluginFragment();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pluginListener != null) {
                    pluginListener.onLoad(fragment, new GSObject());
                }
                if (user != null && eventListener != null) {
                    eventListener.onLogin(user.getString("loginProvider", "site"), user, null);
                }
                if (dialogListener != null) {
                    dialogListener.onDismiss(user == null, null);
                }
            }
        });
    }

    /** The stand-in asks for no permissions, so it handles no permission result. */
    public boolean handleAndroidPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }
}
