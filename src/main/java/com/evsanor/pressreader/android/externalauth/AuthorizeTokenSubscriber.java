/*
 * Turns the JSON reply of an authorization request into an AuthCallback outcome. An authKey string
 * means success; a null reply, a JSON-null key or a stream error means failure.
 */
package com.evsanor.pressreader.android.externalauth;

import com.google.gson.JsonElement;

import rx.Subscriber;

final class AuthorizeTokenSubscriber extends Subscriber {
    final AuthProvider.AuthCallback callback;

    AuthorizeTokenSubscriber(AuthProvider.AuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onError(Throwable e) {
        callback.onFailure();
    }

    @Override
    public final void onCompleted() {
        // Completion only releases the subscription and reports nothing, because onNext has
        // already told the callback the outcome.
        unsubscribe();
    }

    @Override
    public final void onNext(Object o) {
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
