// Stand-in for the Facebook SDK (sign-in service, not served here), written from the app's
// calls: only the members FacebookLoginHelper uses.
package com.facebook;

/**
 * Error of a Facebook sign-in.
 */
public class FacebookException extends RuntimeException {
}
