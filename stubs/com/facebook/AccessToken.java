// Stand-in for the Facebook SDK's AccessToken: the token of a login, and the current one (none unless a
// test's login handed one in).
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    private final String token;

    /**
     * The real constructor also needs app and user ids.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
