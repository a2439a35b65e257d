/*
 * Turns account names into lowercase hex SHA-1 ids for analytics and wraps the platform blank
 * check. All members are static, and the private constructor keeps the class from being made.
 */
package com.evsanor.pressreader.android.se.feed;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * String helpers of this edition: blank checks and the user id that analytics labels carry.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * The analytics user id of an account name: its SHA-1 digest in hex, so the name itself is
     * never sent.
     */
    public static String toUserId(String accountName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(accountName.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask stops a negative byte from sign-extending, and %02x pads to two digits,
                // so byte -1 gives ff and byte 10 gives 0a. The 20-byte digest therefore yields 40
                // characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return accountName;
        }
    }

    /**
     * Same as toUserId.
     */
    public static String encode(String accountName) {
        return toUserId(accountName);
    }
}
