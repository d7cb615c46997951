// Stand-in for the Facebook SDK (sign-in service, not served here), written from the app's
// calls: only the members FacebookLoginHelper uses.
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Result of a successful Facebook sign-in.
 */
public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
