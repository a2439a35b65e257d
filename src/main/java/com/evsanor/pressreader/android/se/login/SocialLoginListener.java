/*
 * Receives Gigya login UI events and, on login, registers the social account with the default
 * service on the shared background queue. The registration gets a user name taken from the login
 * data, plus the UID, its signature, the signature timestamp and the full data as JSON. Results go
 * to the constructor's Handler as LAYOUT_LOADING, then PARSING and USER_AUTH, or as ERROR with the
 * generic error id in arg1 and a readable text in obj. onError reports on the calling thread, and
 * closing or loading the UI sends nothing.
 */
package com.evsanor.pressreader.android.se.login;

import android.os.Handler;
import android.os.Message;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.android.event.GSLoginUIListener;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.se.account.ServiceRegistrar;
import com.evsanor.pressreader.android.se.feed.StringUtils;

public final class SocialLoginListener implements GSLoginUIListener {

    private Handler handler;
    private static final int USER_AUTH = 1;
    private static final int PARSING = 15;
    private static final int ERROR = 16;
    private static final int LAYOUT_LOADING = 0;

    public SocialLoginListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public final void onLogin(final String provider, final GSObject data, Object parameter) {
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("Social account authorization") {
            @Override public final void run() {
                String username;

                try {
                    // Stays null when no login data arrives. Any exception from the lookups below
                    // reaches the catch before LAYOUT_LOADING is sent.
                    username = null;
                    if (data != null) {
                        // fall back to the nickname and then the UID when no e-mail is given
                        username = data.getString("email");
                        if (StringUtils.isEmpty(username)) {
                            username = data.getString("nickname");
                        }

                        if (StringUtils.isEmpty(username)) {
                            username = data.getString("UID");
                        }
                    }

                    handler.sendEmptyMessage(LAYOUT_LOADING);

                    // The getSafeString arguments become null when a key lookup throws, and also
                    // when data is null, since the resulting NullPointerException is caught there
                    // too.
                    final Service service = ServiceRegistry.getDefault();
                    ((ServiceRegistrar) PressReaderApplication.instance.getDownloadManager()).register(service.url, service.name, username, "", PressReaderApplication.instance.appInfo.model, getSafeString(data, "UID"), getSafeString(data, "UIDSignature"), getSafeString(data, "signatureTimestamp"), data != null ? data.toJsonString() : null);

                    // PARSING goes before USER_AUTH here, the reverse of the Janrain listener's
                    // order.
                    handler.sendEmptyMessage(PARSING);
                    handler.sendEmptyMessage(USER_AUTH);
                } catch (Exception exception) {
                    // obj first holds the exception message if it is non-empty. For response codes
                    // 200, 201 and 403 it is replaced by the matching localized string, e.g. 403
                    // gives the social-network authentication text, while arg1 stays the generic
                    // error id.
                    Message message = new Message();
                    message.what = ERROR;
                    message.arg1 = R.string.error_user_authorization;
                    if (!StringUtils.isEmpty(exception.getMessage()))
                        message.obj = exception.getMessage();

                    if (exception instanceof HttpRequestHelper.ResponseException) {
                        switch (((HttpRequestHelper.ResponseException)exception).errorCode) {
                        case 200:
                            message.obj = PressReaderApplication.instance.getString(R.string.error_response_200);
                            break;
                        case 201:
                            message.obj = PressReaderApplication.instance.getString(R.string.error_response_201);
                            break;
                        case 403:
                            message.obj = PressReaderApplication.instance.getString(R.string.error_social_network_authentication);
                            break;
                        }
                    }
                    handler.sendMessage(message);
                }
            }
        });
    }

	/**
	 * Returns null for any failure, including a null object, so optional login fields never abort
	 * registration.
	 */
	private static String getSafeString(GSObject gsObject, String key) {
		try {
			return gsObject.getString(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends ERROR right away on the caller's thread without reading the response, always with the
	 * unexpected-error string id.
	 */
	@Override
	public final void onError(GSResponse response, Object parameter) {
    	Message message = new Message();
    	message.what = ERROR;
    	message.arg1 = R.string.error_unexpected_social_network_authentication;
        handler.sendMessage(message);
    }

    /**
     * No message is sent when the login UI closes, whether or not it was cancelled.
     */
    @Override
    public final void onClose(boolean cancelled, Object parameter) {
    }

    @Override
    public final void onLoad(Object parameter) {
    }

}
