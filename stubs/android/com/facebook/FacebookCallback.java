// Stand-in for the Facebook SDK (sign-in service, not served here), written from the app's
// calls: only the members FacebookLoginHelper uses.
package com.facebook;

/**
 * Outcome of a Facebook sign-in.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
