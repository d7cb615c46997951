package de.velsaren.android.utils;

import android.app.AlertDialog;
import android.os.Build;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Performs an customer-info request after a successful login.
 * If isSoftLogin is not set, the login success request will store the login with the Email address and password in the local storage
 * and the shopping cart will be reloaded after completing the customer-info request.
 * See {@link ShoppingCartHelper} for more details.
 *
 */
public class LoginHelper {

	/**
	 * Set only in onLoginSuccess, so it stays false after a rejected login, an unexpected status,
	 * or a full login whose credentials could not be stored.
	 */
	private boolean isSuccess = false;
	private final boolean isSoftLogin;
	private final BaseActivity activity;
	/**
	 * Kept in a field because onLoginSuccess runs later, from the network callback, and reads the
	 * listener from here rather than from login().
	 */
	private Runnable completedListener;
	
	
	/**
	 * Construct a new LoginHelper.
	 * 
	 * @param activity  the activity from where this helper is called, must not be null.
	 * @param isSoftLogin  true for soft-login, false for full login.
	 */
	public LoginHelper(BaseActivity activity, boolean isSoftLogin) {
		this.activity = activity;
		this.isSoftLogin = isSoftLogin;
	}
	
	
	/**
	 * Load a login request which store the login with the Email address and password in the local storage after successful request.
	 * On failed login, a error dialog shows up.
	 * 
	 * @param email  the Email address from customer (as username), must not be null. 
	 * @param password  the password from customer, must not be null. 
	 * @param completedListener  a listener which will called after a successful login, must not be null.
	 */
	public void login(final String email, final String password, final Runnable completedListener) {
		
		// Each call overwrites the field, so if two logins overlap on one helper, both completions
		// run the listener passed last.
		this.completedListener = completedListener;
		
		// Create a network request and add it to the queue
		final NetworkRequest<Customer> networkRequest = new NetworkRequest<Customer>(Customer.class, "/auth", NetworkRequest.HttpMethod.POST, NetworkRequest.ContentType.FORM_URL_ENCODED,
				"username=" + Utilities.getStringAsURLEncoded(email) + "&password=" + Utilities.getStringAsURLEncoded(password), 
				activity.getString(R.string.loading_data_undefined), new OnNetworkRequestCompletedListener<Customer>() {

					@Override
					public void onNetworkRequestCompleted(final NetworkResponse<Customer> networkResponse) {
						final Customer customer = networkResponse.getResponseObject();
						// A 200 with no parsed customer matches neither this branch nor the
						// 400/401 branch, so no dialog shows and the listener never runs.
						if (networkResponse.getStatusCode() == HttpURLConnection.HTTP_OK && customer != null) {
							if (isSoftLogin) {
								onLoginSuccess(customer.getCustomerId());
							} else {
								// For a full login, the credentials are stored before success is
								// reported. If storing returns false, only a generic error shows,
								// and isSuccess and the listener stay untouched.
								boolean loginStored = AppPreferences.getInstance().setWiBLoggedIn(activity, customer.getCustomerId(), email, password);
								
								if (loginStored) {
									onLoginSuccess(networkResponse.getResponseObject().getCustomerId());
								} else {
									new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.unexpected_error).setPositiveButton(R.string.ok, null).show();
								}
							}
						} else if (networkResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || networkResponse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
							// Only 400 and 401 get this dialog; any other status leaves the user
							// without a message from this callback.
							new AlertDialog.Builder(activity).setTitle(R.string.login_failed_title).setMessage(
									R.string.login_failed_message).setPositiveButton(R.string.ok, null).show();
						}
					}
		});
		// These are the two statuses the callback above answers with its own login-failed dialog.
		networkRequest.addHandledErrorStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
		networkRequest.addHandledErrorStatusCode(HttpURLConnection.HTTP_UNAUTHORIZED);

		final NetworkManager networkManager = new NetworkManager(activity);
		networkManager.doHttpRequest(networkRequest);	
	}
	
	/**
	 * A full login clears the cache and sends the device details with the cart reload before
	 * calling the listener. A soft login calls the listener at once.
	 */
	private void onLoginSuccess(int customerId) {
		
		isSuccess = true;
		
		// renew timestamp of last login, i.e. timestamp of now
		AppPreferences.getInstance().updateLoginTimestamp();
		
		// only in case of full login (not soft-login)
		if (isSoftLogin == false) {
			BaseApplication.getInstance().trackLoginWithMailSuccessfulEvent(activity);

			// sync the cache with the newly logged in user
			DataProvider.getInstance().clearCache();

			// send customer-info together with the shopping cart reload
			final HashMap<String, String> customerInfoParams = new HashMap<String, String>();
			{
				// Reads like "<manufacturer> <model> (Android 14)".
				final String deviceName = Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
				customerInfoParams.put("device", deviceName);
				// If the package lookup throws, "app-version" is simply left out and the request
				// still goes.
				try {
					final String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
					customerInfoParams.put("app-version", appVersion);
				} catch (Exception e) {
					e.printStackTrace();
				}
				customerInfoParams.put("device-token", Installation.id(activity));
			}
			// Built but not sent here: it is handed to ShoppingCartHelper with the cart reload,
			// and its empty callback ignores the reply.
			final NetworkRequest<Customer> customerInfoRequest = new NetworkRequest<Customer>(Customer.class,"/customer-info/" + customerId, NetworkRequest.HttpMethod.PUT, NetworkRequest.ContentType.JSON,
				new Gson().toJson(customerInfoParams), activity.getString(R.string.sending_data_undefined), new OnNetworkRequestCompletedListener<Customer>() {
				@Override
				public void onNetworkRequestCompleted(NetworkResponse<Customer> networkResponse) {
				}
			});

			// send shopping cart and reload
			ShoppingCartHelper.getInstance().sendRequestsAndReloadShoppingCart(activity, Arrays.asList(customerInfoRequest), false, activity.getString(R.string.loading_data_undefined), new Runnable() {
				@Override
				public void run() {
					// The login listener runs only once the cart reload reports back.
					completedListener.run();	
				}
			});
			
		} else {
			BaseApplication.getInstance().trackSoftLoginSuccessfulEvent(activity);
			completedListener.run();
		}
	}
	
	
	
	/**
	 * True once the server accepted the login and, for a full login, the credentials were stored.
	 */
	public boolean isSuccess() {
		return isSuccess;
	}
	
}
