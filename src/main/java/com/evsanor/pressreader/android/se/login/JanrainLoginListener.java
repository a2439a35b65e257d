/*
 * Handles a successful Janrain sign-in by choosing a user name from the session profile and
 * registering the account with the default service on the shared background queue. Progress and
 * failures go to the Handler given at construction as Message.what codes: LAYOUT_LOADING first,
 * then USER_AUTH and PARSING once registration returns, or ERROR with a string resource id in arg1
 * if anything throws.
 */
package com.evsanor.pressreader.android.se.login;

import android.os.Handler;
import android.os.Message;

import com.janrain.android.engage.JREngageDelegate;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.se.account.ServiceRegistrar;
import com.evsanor.pressreader.android.se.feed.StringUtils;

public final class JanrainLoginListener implements
        JREngageDelegate {

    /**
     * Message.what codes read by the handler; SocialLoginListener uses the same numbers.
     */
    private static final int USER_AUTH = 1;
    private static final int PARSING = 15;
    private static final int ERROR = 16;
    private static final int LAYOUT_LOADING = 0;

    Handler handler;

    public JanrainLoginListener(Handler inHandler) {
        handler = inHandler;
    }

    @Override
    public final void jrAuthenticationDidSucceedForUser(com.janrain.android.engage.types.JRDictionary session) {
        com.janrain.android.engage.types.JRDictionary profile = session.getAsDictionary("profile", false);
        String email = null;
        // Takes the first non-empty value of email, displayName, preferredUsername, then
        // identifier. For example, an empty email and a displayName of "Ann" give "Ann". With no
        // profile the user name stays null.
        if (profile != null) {
            email = profile.getAsString("email", "");
            if (StringUtils.isEmpty(email))
                email = profile.getAsString("displayName", "");
            if (StringUtils.isEmpty(email))
                email = profile.getAsString("preferredUsername", "");
            if (StringUtils.isEmpty(email))
                email = profile.getAsString("identifier", "");
        }
        // Copied into a final local so the anonymous task below can capture it.
        final String userName = email;

        // Registration runs on the common queue, so this callback returns at once and every
        // handler message is sent from the worker thread.
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Social account authorization") {
            @Override public final void run() {
                try{
                    handler.sendEmptyMessage(LAYOUT_LOADING);

                    final Service service = ServiceRegistry.getDefault();
                    ((ServiceRegistrar) PressReaderApplication.instance.getDownloadManager()).register(service.url, service.name, userName, "", PressReaderApplication.instance.appInfo.model, profile == null ? null : profile.getAsString("identifier", ""), null, null, null);
                    // Sent only if register returns without throwing.
                    handler.sendEmptyMessage(USER_AUTH);

                    handler.sendEmptyMessage(PARSING);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // arg1 starts as the generic authorization error. Only response codes 200, 201
                    // and 403 replace it, and any other code or exception type keeps the generic
                    // text.
                    Message message = handler.obtainMessage();
                    message.what = ERROR;
                    message.arg1 = R.string.error_user_authorization;
                    if (exception instanceof HttpRequestHelper.ResponseException) {
                        switch (((HttpRequestHelper.ResponseException)exception).errorCode) {
                        case 200:
                            message.arg1 = R.string.error_response_200;
                            break;
                        case 201:
                            message.arg1 = R.string.error_response_201;
                            break;
                        case 403:
                        	message.arg1 = R.string.error_social_network_authentication;
                            break;
                        }
                    }
                    handler.sendMessage(message);
                }
            }
        });

    }
}
