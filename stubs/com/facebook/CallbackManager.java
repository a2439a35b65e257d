// Stand-in for the Facebook SDK's CallbackManager: where the app forwards activity results; the stand-in
// login starts no activity, so there is nothing for it to take.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the real one returns true for handled requests.
                    return false;
                }
            };
        }
    }
}
