// Stand-in for Google Sign-In's client calls. It signs nobody in: the sign-in screen it opens answers
// "cancelled by the user" at once, and nothing is cached for a silent sign-in, unless a test hands it an
// account through setAccountForTest.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    /** Status code of a sign-in that the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private volatile GoogleSignInAccount testAccount;

    /** For tests only: the account that the next sign-ins answer with (null: cancelled again). */
    public void setAccountForTest(GoogleSignInAccount account) {
        testAccount = account;
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInAccount account = testAccount;
        // With no test account this never completes or calls back; the real call answers later.
        return new OptionalPendingResult<>(account != null ? new GoogleSignInResult(account, new Status(0, null)) : null);
    }

    /**
     * data is ignored; the real call reads the result from it.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = testAccount;
        if (account != null) {
            return new GoogleSignInResult(account, new Status(0, null));
        }
        return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, null));
    }
}
