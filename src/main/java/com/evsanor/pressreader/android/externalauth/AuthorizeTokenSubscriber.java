package com.evsanor.pressreader.android.externalauth;

import com.google.gson.JsonElement;

import rx.h;

final class AuthorizeTokenSubscriber extends h {
    final AuthProvider.AuthCallback callback;

    AuthorizeTokenSubscriber(AuthProvider.AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void a(Throwable e) {
        callback.onFailure();
    }

    @Override
    public final void q_() {
        d_3.h_();
    }

    @Override
    public final void a(Object o) {
        JsonElement element = (JsonElement) o;
        if (null != element) {
            element = element.getAsJsonObject().get("authKey");
            if (!element.isJsonNull()) {
                callback.onSuccess(element.getAsString());
                return;
            }
        }

        callback.onFailure();
    }
}
