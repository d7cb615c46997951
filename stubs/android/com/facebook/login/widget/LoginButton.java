// Stand-in for the Facebook SDK (sign-in service, not served here), written from the app's
// calls: only the members the layouts, LoginActivity, LoginOverviewActivity and
// FacebookLoginHelper use.
package com.facebook.login.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

/**
 * The Facebook sign-in button. The stand-in signs nobody in by itself: a click reports a cancel
 * to the registered callback. Only a test's call of {@link #signInForTest(String)} delivers a
 * token.
 */
public class LoginButton extends Button implements View.OnClickListener {

    /**
     * Buttons with a registered callback, the latest last.
     */
    private static final ArrayList<LoginButton> REGISTERED = new ArrayList<>();

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(this);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
        REGISTERED.remove(this);
        REGISTERED.add(this);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        if (this.callbackManager == callbackManager) {
            this.callbackManager = null;
            this.callback = null;
            REGISTERED.remove(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (callback != null) {
            callback.onCancel();
        }
    }

    /**
     * Test hook: delivers the access token to the callback of the latest registered button, as a
     * successful sign-in would. Call it on the main thread.
     *
     * @return false when no button has a callback
     */
    public static boolean signInForTest(String accessToken) {
        if (REGISTERED.isEmpty()) {
            return false;
        }
        LoginButton button = REGISTERED.get(REGISTERED.size() - 1);
        button.callback.onSuccess(new LoginResult(new AccessToken(accessToken)));
        return true;
    }
}
