// Stand-in for the Janrain Engage library's JRProvider: a sign-in provider (the stand-in knows none).
package com.janrain.android.engage.session;

/**
 * Empty here; the library's provider carries its name.
 */
public class JRProvider {
}
