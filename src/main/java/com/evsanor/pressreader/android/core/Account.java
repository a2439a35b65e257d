/*
 * Plain holder for an account's email, login, password and tokens, with no logic.
 */
package com.evsanor.pressreader.android.core;

public final class Account {
    public String email;
    String refreshToken;
    String accessToken;
    String login;
    String password;
}
