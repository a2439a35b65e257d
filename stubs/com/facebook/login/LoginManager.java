// Stand-in for the Facebook SDK's LoginManager. It signs nobody in: a login it starts answers "cancelled
// by the user" (on the main thread), unless a test handed it a result through setResultForTest.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public final class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private LoginResult testResult;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** For tests only: the result that the next logins answer with (null: cancelled again). */
    public synchronized void setResultForTest(LoginResult result) {
        testResult = result;
    }

    /**
     * callbackManager is ignored; the real manager registers the callback with it.
     */
    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Unchecked permissions; the real manager throws FacebookException for publish ones here.
        answer();
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        answer();
    }

    /**
     * Clears only the token; the real one also clears the Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void answer() {
        final FacebookCallback<LoginResult> target;
        final LoginResult result;
        synchronized (this) {
            target = callback;
            result = testResult;
        }
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    AccessToken.setCurrentAccessToken(result.getAccessToken());
                    target.onSuccess(result);
                } else {
                    target.onCancel();
                }
            }
        });
    }
}
