// Stand-in for the Janrain Engage library's delegate: told how a sign-in ended.
package com.janrain.android.engage;

import com.janrain.android.engage.types.JRDictionary;

/**
 * Declares only two of the library delegate's callbacks.
 */
public interface JREngageDelegate {
    /** A user signed in; authInfo holds the "profile" dictionary. */
    void jrAuthenticationDidSucceedForUser(JRDictionary authInfo);

    /** The user cancelled the sign-in. */
    default void jrAuthenticationDidNotComplete() {
    }
}
