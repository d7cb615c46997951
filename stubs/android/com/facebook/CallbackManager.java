// Stand-in for the Facebook SDK (sign-in service, not served here), written from the app's
// calls: only the members FacebookLoginHelper uses.
package com.facebook;

import android.content.Intent;

/**
 * Takes the activity results of the Facebook sign-in. The stand-in starts no Facebook activity,
 * so no result is ever its own.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Never claims a result, unlike the SDK.
                    return false;
                }
            };
        }
    }
}
