/*
 * Holds the listener types the sharing and sign-in code calls back through; it is never
 * instantiated.
 */
package com.evsanor.pressreader.android.core.sharing;

/**
 * Callbacks of the sharing and external sign-in flows.
 */
public final class ShareCallbacks {

    private ShareCallbacks() {
    }

    /**
     * Told how a sign-in page shown in an {@link AuthWebDialog} ended.
     */
    public interface AuthWebCallback {
        void onSuccess();

        void onFailure();

        void onCancel();
    }
}
