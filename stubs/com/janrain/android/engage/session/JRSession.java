// Stand-in for the Janrain Engage library's session: the dialog settings and the providers it knows (none:
// the stand-in loads no configuration).
package com.janrain.android.engage.session;

public class JRSession {
    /** Whether a returning user's landing page is skipped. */
    public boolean mSkipReturningUserLandingPage;
    /** Whether the provider configuration is loaded (nothing to load in the stand-in). */
    public boolean mConfigDataLoaded = true;

    /**
     * Always null here, unlike the library's lookup among configured providers.
     */
    public JRProvider getProviderByName(String name) {
        return null;
    }
}
