// Stand-in for the Facebook SDK (sign-in service, not served here), written from the app's
// calls: only the members FacebookLoginHelper uses.
package com.facebook;

/**
 * The access token a Facebook sign-in delivers.
 */
public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
