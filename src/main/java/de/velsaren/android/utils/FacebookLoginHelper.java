package de.velsaren.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.net.HttpURLConnection;

/**
 * Wires the Facebook login button of an activity. When Facebook delivers an access token, the
 * customer is logged in at the shop (POST /auth/facebook), the Facebook credentials are stored,
 * cache and shopping cart are reloaded, and the activity finishes with RESULT_OK.
 */
public class FacebookLoginHelper {

	private final BaseActivity activity;
	private CallbackManager callbackManager;
	private LoginButton loginButton;

	/**
	 * Only stores the activity; it is created in a field initialiser, before onCreate.
	 */
	public FacebookLoginHelper(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Registers the sign-in callback on the button. Call from onCreate.
	 */
	public void onActivityCreate(LoginButton loginButton) {
		this.loginButton = loginButton;
		// Created here rather than in the constructor, because the helper exists before onCreate.
		this.callbackManager = CallbackManager.Factory.create();
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The token is also stored with the customer id once the shop accepts it.
				loginAtShop(loginResult.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				// nothing to do, the screen stays open
			}

			@Override
			public void onError(FacebookException error) {
				// The activity stays open, so the user can try again.
				new AlertDialog.Builder(activity).setTitle(R.string.login_failed_title)
						.setMessage(R.string.unexpected_error).setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	/**
	 * Hands the activity result on to the Facebook SDK.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is null before onActivityCreate and after onActivityDestroy, so results arriving
		// then are ignored.
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Unregisters the callback. Call from onDestroy.
	 */
	public void onActivityDestroy() {
		if (loginButton != null) {
			// Unregister while callbackManager is still set; it is cleared only afterwards.
			loginButton.unregisterCallback(callbackManager);
			loginButton = null;
		}
		callbackManager = null;
	}

	private void loginAtShop(final String accessToken) {
		// The body is form-encoded, so the token is URL-encoded to keep characters like & and =
		// from splitting fields.
		NetworkRequest<Customer> networkRequest = new NetworkRequest<Customer>(Customer.class, "/auth/facebook",
				NetworkRequest.HttpMethod.POST, NetworkRequest.ContentType.FORM_URL_ENCODED,
				"access_token=" + Utilities.getStringAsURLEncoded(accessToken),
				activity.getString(R.string.loading_data_undefined), new OnNetworkRequestCompletedListener<Customer>() {

					@Override
					public void onNetworkRequestCompleted(NetworkResponse<Customer> networkResponse) {
						Customer customer = networkResponse.getResponseObject();
						// Other statuses get NetworkManager's error dialog.
						if (networkResponse.getStatusCode() == HttpURLConnection.HTTP_OK && customer != null) {
							// The login counts only once the credentials are stored. If storing
							// returns false, an error is shown and the screen stays open.
							if (AppPreferences.getInstance().setFacebookLoggedIn(activity, customer.getCustomerId(), accessToken)) {
								onLoginSuccess();
							} else {
								new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.unexpected_error)
										.setPositiveButton(R.string.ok, null).show();
							}
						}
					}
				});
		// A new manager for each request, bound to this activity.
		NetworkManager networkManager = new NetworkManager(activity);
		networkManager.doHttpRequest(networkRequest);
	}

	/**
	 * As LoginHelper after a full login: new login timestamp, cache cleared for the new customer,
	 * shopping cart reloaded; then the activity finishes with RESULT_OK.
	 */
	private void onLoginSuccess() {
		// Timestamp and cache come first, and the cart is reloaded after the cache is cleared for
		// the new customer.
		AppPreferences.getInstance().updateLoginTimestamp();
		DataProvider.getInstance().clearCache();
		ShoppingCartHelper.getInstance().reloadShoppingCart(activity, new Runnable() {
			@Override
			public void run() {
				// RESULT_OK is set, and the activity finished, only once the cart reload calls
				// back.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		});
	}
}
