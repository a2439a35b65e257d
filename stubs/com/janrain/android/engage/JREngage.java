// Stand-in for the Janrain Engage library's JREngage. It signs nobody in: the sign-in dialog it is asked to
// show answers "cancelled by the user" to the delegate (on the main thread), unless a test handed it a
// sign-in through setAuthInfoForTest.
package com.janrain.android.engage;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.janrain.android.engage.session.JRProvider;
import com.janrain.android.engage.session.JRSession;
import com.janrain.android.engage.types.JRDictionary;

import java.util.ArrayList;
import java.util.List;

public class JREngage {
    private static JREngage instance;

    public final JRSession mSession = new JRSession();
    /** Dialogs waiting for the configuration to load. */
    public final List<Runnable> mDelayedAuthenticationDialogs = new ArrayList<>();

    private final JREngageDelegate delegate;
    private volatile JRDictionary testAuthInfo;

    private JREngage(JREngageDelegate delegate) {
        this.delegate = delegate;
    }

    /** Sets the library up for the app id and token URL; the stand-in loads no configuration. */
    public static synchronized JREngage initInstance(Context context, String appId, String tokenUrl, JREngageDelegate delegate) {
        instance = new JREngage(delegate);
        return instance;
    }

    /** Waits for initInstance to end; the stand-in's ends at once. */
    public static void blockOnInitialization() {
    }

    /** True when the session's data is broken and the dialog can't be shown (never, in the stand-in). */
    public boolean checkSessionDataError() {
        return false;
    }

    /** For tests only: the auth_info that the next sign-ins answer with (null: cancelled again). */
    public void setAuthInfoForTest(JRDictionary authInfo) {
        testAuthInfo = authInfo;
    }

    public void showAuthenticationDialog(Activity fromActivity) {
        showAuthenticationDialog(fromActivity, null, null, null);
    }

    /**
     * fromActivity and the other three arguments are ignored here and no dialog is shown, unlike
     * the library, which opens its sign-in dialog over fromActivity.
     */
    public void showAuthenticationDialog(Activity fromActivity, Boolean skipReturningUserLandingPage,
                                         JRProvider provider, String customInterface) {
        final JRDictionary authInfo = testAuthInfo;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                if (authInfo != null) {
                    delegate.jrAuthenticationDidSucceedForUser(authInfo);
                } else {
                    delegate.jrAuthenticationDidNotComplete();
                }
            }
        });
    }

    /** A sign-in dialog put off until the configuration loads: closes the progress dialog and shows it. */
    public static class DelayedAuthenticationDialog implements Runnable {
        private final JREngage engage;
        private final Activity activity;
        private final JRProvider provider;
        private final Dialog progressDialog;

        public DelayedAuthenticationDialog(JREngage engage, Activity activity, JRProvider provider, Dialog progressDialog) {
            this.engage = engage;
            this.activity = activity;
            this.provider = provider;
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            progressDialog.dismiss();
            engage.showAuthenticationDialog(activity, null, provider, null);
        }
    }
}
