/*
 * Keeps one process-wide copy of the customer's server-side shopping cart and a cache of product
 * details, and counts the cart's expiry down once per second. Adding or deleting a single product
 * puts that request in one batch ahead of a GET of the cart. The GET's callback replaces the
 * stored cart, restarts the countdown and refreshes the current activity's countdown views. If the
 * fetched cart has applicable goodies, it sends PUT /salesrule requests and runs the whole reload
 * again. The countdown timer re-arms itself on every tick and resets cart and cache when the
 * expiry reaches zero.
 */
package de.velsaren.android.utils;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.SalesruleResponse;
import de.velsaren.android.data.ShoppingCart;
import de.velsaren.android.data.ShoppingCartGoody;
import de.velsaren.android.data.ShoppingCartProduct;
import de.velsaren.android.data.ShoppingCartUpload;
import de.velsaren.android.data.ShoppingCartUploadResponse;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkRequest.HttpMethod;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ShoppingCartHelper {

	/**
	 * Eager singleton built in the static initializer, so every caller shares the same cart, timer
	 * and product cache.
	 */
	private final static ShoppingCartHelper instance;

	static {
		instance = new ShoppingCartHelper();
	}

	public static ShoppingCartHelper getInstance() {
		return instance;
	}

	/**
	 * Null until the first successful reload and again after reset; its expiresInSeconds is
	 * decremented from the timer thread.
	 */
	private ShoppingCart shoppingCart;
	/**
	 * One-shot timer replaced on every tick; it is created and cancelled only inside the
	 * synchronized start and clear methods.
	 */
	private Timer timer;
	/**
	 * Keyed by product id; filled by loadProductDetail and by successful adds, emptied by reset.
	 */
	private final HashMap<Integer, Product> cachedProducts = new HashMap<Integer, Product>();

	/**
	 * Source of strings, dialogs and countdown view updates; each use checks isFinishing where a
	 * dialog or view update is involved.
	 */
	private BaseActivity currentActivity = null;

	public void setCurrentActivity(BaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public void reloadShoppingCart(BaseActivity baseActivity, boolean hideActivityIndicator) {
		sendRequestsAndReloadShoppingCart(baseActivity, null, hideActivityIndicator, null, null);
	}

	public void reloadShoppingCart(BaseActivity baseActivity, Runnable completedListener) {
		sendRequestsAndReloadShoppingCart(baseActivity, null, false, null, completedListener);
	}

	public void sendRequestsAndReloadShoppingCart(final BaseActivity activity,
	                                              List<NetworkRequest> doBeforeReloadRequests,
	                                              final boolean hideActivityIndicator,
	                                              final String customShoppingCartLoadingMessage,
	                                              final Runnable completedListener) {
		// Stored first so that the callbacks below, and later timer ticks, use this activity.
		this.currentActivity = activity;

		final int customerId = AppPreferences.getInstance().getCustomerId(activity);
		// Without a positive customer id nothing is sent and completedListener is never run.
		if (customerId > 0) {
			// With customer id 42 this yields "/cart/customer_id/42/device_id/" followed by the
			// installation id.
			String url = "/cart/customer_id/" + customerId + "/device_id/" + Installation.id(currentActivity);

			String loadingMessage;
			if (TextUtils.isEmpty(customShoppingCartLoadingMessage))
				loadingMessage = currentActivity.getString(R.string.loading_data, currentActivity.getString(R.string.shoping_cart));
			else
				loadingMessage = customShoppingCartLoadingMessage;

			NetworkRequest<ShoppingCart> networkRequest = new NetworkRequest<ShoppingCart>(ShoppingCart.class, url, NetworkRequest.HttpMethod.GET, loadingMessage, new OnNetworkRequestCompletedListener<ShoppingCart>() {
				@Override
				public void onNetworkRequestCompleted(NetworkResponse<ShoppingCart> response) {
					// Stops the old countdown before the cart is replaced; on a status other than
					// 200 or 404 the previous cart is kept but no longer counts down.
					clearTimerIfNecessary();

					boolean addsGoodiesToCart = false;

					if (response.getStatusCode() == HttpURLConnection.HTTP_OK && response.getResponseObject() != null) {
						shoppingCart = response.getResponseObject();

						// The new countdown starts from the expiresInSeconds value the server just
						// returned.
						startCountdownTimer();

						if (currentActivity != null && !currentActivity.isFinishing()) {
							currentActivity.updateShoppingCartCountdownViews();
						}

						ArrayList<ShoppingCartGoody> applicableGoodies = new ArrayList<ShoppingCartGoody>();

						if (Utilities.isArrayFilled(shoppingCart.getGoodies())) {
							for (ShoppingCartGoody goody : shoppingCart.getGoodies()) {
								if (goody.isApplicable()) {
									applicableGoodies.add(goody);
								}
							}
						}

						// With two applicable goodies, two PUT requests are batched, and their
						// completion runs the whole reload again. completedListener is passed on,
						// so it runs only after a reload that finds no applicable goody.
						if (applicableGoodies.size() > 0) {
							addsGoodiesToCart = true;
							ArrayList<NetworkRequest> goodieRequests = new ArrayList<NetworkRequest>();

							for (ShoppingCartGoody goody : applicableGoodies) {
								HashMap<String, Object> requestBody = new HashMap<String, Object>();
								// Each request names the sales rule together with the same device
								// and customer ids used in the cart URL.
								requestBody.put("salesrule_id", goody.getSalesruleId());
								requestBody.put("device_id", Installation.id(currentActivity));
								requestBody.put("customer_id", customerId);

								NetworkRequest salesruleRequest = new NetworkRequest<SalesruleResponse>(SalesruleResponse.class,
										"/salesrule",
										NetworkRequest.HttpMethod.PUT,
										NetworkRequest.ContentType.JSON,
										new Gson().toJson(requestBody),
										currentActivity.getString(R.string.loading_data, currentActivity.getString(R.string.goody)),
										new OnNetworkRequestCompletedListener<SalesruleResponse>() {
											// The response is ignored; the cart state after
											// applying the goody comes from the reload that
											// follows the batch.
											@Override
											public void onNetworkRequestCompleted(NetworkResponse<SalesruleResponse> response) {}
										});

								goodieRequests.add(salesruleRequest);
							}

							NetworkManager manager = new NetworkManager(currentActivity);
							manager.setHideActivityIndicator(hideActivityIndicator);
							manager.setIgnoreActivityState(true);

							// The Runnable is passed as the batch's completion callback and
							// repeats the reload with the same arguments.
							manager.doHttpBatchRequest(goodieRequests, new Runnable() {
								@Override
								public void run() {
									sendRequestsAndReloadShoppingCart(activity, null, hideActivityIndicator, customShoppingCartLoadingMessage, completedListener);
								}
							});
						}

					} else if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						// 404 means no cart exists on the server, so the local cart, cache and
						// timer are cleared.
						reset();
					}

					// The listener is skipped here when goodies were added, because the repeated
					// reload will run it instead.
					if (!addsGoodiesToCart && completedListener != null) {
						completedListener.run();
					}
				}
			});

			// The 404 branch in the callback depends on this status being registered as handled.
			networkRequest.addHandledErrorStatusCode(HttpURLConnection.HTTP_NOT_FOUND);

			NetworkManager networkManager = new NetworkManager(currentActivity);
			networkManager.setIgnoreActivityState(true);
			networkManager.setHideActivityIndicator(hideActivityIndicator);

			ArrayList<NetworkRequest> allRequests = new ArrayList<NetworkRequest>();
			// Caller-supplied requests go first, so the cart GET at the end reflects their
			// changes.
			if (doBeforeReloadRequests != null) {
				allRequests.addAll(doBeforeReloadRequests);
			}

			allRequests.add(networkRequest);

			networkManager.doHttpBatchRequest(allRequests);
		}
	}

	public void addToShoppingCart(final BaseActivity activity, final Product product, int productAmount, final Runnable completedListener) {
		int customerId = AppPreferences.getInstance().getCustomerId(activity);
		if (customerId > 0) {
			// Strings and the device id here come from currentActivity, which must already have
			// been set by setCurrentActivity or an earlier reload.
			String url = "/cart/customer_id/" + customerId + "/device_id/" + Installation.id(currentActivity);

			ShoppingCartUpload[] uploadProducts = new ShoppingCartUpload[1];
			// A one-element array, so the JSON body is a list holding a single product and amount.
			uploadProducts[0] = new ShoppingCartUpload(product.getProductId(), productAmount);

			NetworkRequest<ShoppingCartUploadResponse> networkRequest = new NetworkRequest<ShoppingCartUploadResponse>(ShoppingCartUploadResponse.class,
					url,
					HttpMethod.PUT,
					NetworkRequest.ContentType.JSON,
					new Gson().toJson(uploadProducts),
					currentActivity.getString(R.string.availability_is_checked, currentActivity.getString(R.string.shoping_cart)),
					new OnNetworkRequestCompletedListener<ShoppingCartUploadResponse>() {
						@Override
						public void onNetworkRequestCompleted(NetworkResponse<ShoppingCartUploadResponse> response) {
							String errorMsg = "";

							// Per-product messages are joined with newlines; messages "A" and "B"
							// produce "A\nB".
							if (response.getResponseObject() != null && response.getResponseObject().getProducts() != null) {
								for (ShoppingCartUploadResponse.ShoppingCartUploadResponseProduct cartProduct : response.getResponseObject().getProducts()) {
									if (!TextUtils.isEmpty(cartProduct.getUpdateErrorMessage())) {
										if (!TextUtils.isEmpty(errorMsg)) {
											errorMsg += "\n";
										}
										errorMsg += cartProduct.getUpdateErrorMessage();
									}
								}
							}

							errorMsg = errorMsg.trim();

							// On success the added product is cached, so a later loadProductDetail
							// for its id returns without a network call.
							if (TextUtils.isEmpty(errorMsg.trim())) {
								cachedProducts.put(product.getProductId(), product);
							} else {
								if (currentActivity != null && !currentActivity.isFinishing()) {
									// The dialog is not cancelable and is shown only while the
									// activity is still alive.
									new AlertDialog.Builder(ShoppingCartHelper.this.currentActivity)
											.setTitle(R.string.hint)
											.setCancelable(false)
											.setMessage(errorMsg)
											.setPositiveButton(R.string.ok, null)
											.show();
								}
							}
						}
					});

			// The PUT runs ahead of the cart GET in the same batch, and completedListener follows
			// the reload rules.
			sendRequestsAndReloadShoppingCart(activity, Arrays.asList(new NetworkRequest[] { networkRequest }), false, null, completedListener);
		}
	}

	public void deleteFromShoppingCart(final BaseActivity activity, ShoppingCartProduct product, final Runnable completedListener) {
		int customerId = AppPreferences.getInstance().getCustomerId(activity);
		if (customerId > 0) {
			// The product id is appended to this prefix to address one cart line.
			String urlWithDeviceId = "/cart/customer_id/" + customerId + "/device_id/" + Installation.id(currentActivity) + "/product_id/";

			NetworkRequest<Void> networkRequest = new NetworkRequest<Void>(
					null,
					urlWithDeviceId + product.getProductId(),
					HttpMethod.DELETE,
					currentActivity.getString(R.string.sending_data_undefined),
					new OnNetworkRequestCompletedListener<Void>() {
						@Override
						public void onNetworkRequestCompleted(NetworkResponse<Void> response) {}
					});

			// The DELETE is batched ahead of the cart reload.
			sendRequestsAndReloadShoppingCart(activity, Arrays.asList(new NetworkRequest[] { networkRequest }), false, null, completedListener);

		}
	}

	/**
	 * Deletes all stored shopping cart products from the server.
	 */
	public void deleteAllShoppingCartProducts(BaseActivity activity, final Runnable completedListener) {
		// Only the items of the last loaded cart are deleted, and no reload follows, so
		// shoppingCart stays as it was until the next reload.
		if (shoppingCart != null && shoppingCart.getItems() != null) {
			int customerId = AppPreferences.getInstance().getCustomerId(activity);
			if (customerId > 0) {
				String urlWithDeviceId = "/cart/customer_id/" + customerId + "/device_id/" + Installation.id(activity) + "/product_id/";

				ArrayList<NetworkRequest> networkRequests = new ArrayList<NetworkRequest>();
				for (ShoppingCartProduct product : shoppingCart.getItems()) {
					NetworkRequest<Void> networkRequest = new NetworkRequest<Void>(
							null,
							urlWithDeviceId + product.getProductId(),
							HttpMethod.DELETE,
							currentActivity.getString(R.string.sending_data_undefined),
							new OnNetworkRequestCompletedListener<Void>() {
								@Override
								public void onNetworkRequestCompleted(NetworkResponse<Void> response) {}
							});
					networkRequests.add(networkRequest);
				}

				// Uses the NetworkManager defaults, unlike the reload, which sets the
				// activity-indicator and activity-state options.
				NetworkManager manager = new NetworkManager(activity);
				manager.doHttpBatchRequest(networkRequests, completedListener);
			}
		} else {
			// With no cart loaded, the listener runs at once; it must be non-null here.
			completedListener.run();
		}
	}

	/**
	 * Synchronized because it is called both from the cart callback and from the timer's own
	 * thread.
	 */
	private synchronized void startCountdownTimer() {
		clearTimerIfNecessary();

		timer = new Timer();
		// A single 1000 ms delay rather than a periodic schedule; each tick starts the next one.
		timer.schedule(new CountDownTask(), 1000);
	}

	private synchronized void clearTimerIfNecessary() {
		if (timer != null) {
			timer.cancel();
			timer.purge();

			timer = null;
		}
	}

	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}

	/**
	 * Clears the cart, product cache and countdown together; it is used on 404, on expiry and by
	 * outside callers.
	 */
	public void reset() {
		shoppingCart = null;
		cachedProducts.clear();

		clearTimerIfNecessary();
	}

	public void loadProductDetail(BaseActivity activity, boolean hideActivityIndicator, final int productId, final OnNetworkRequestCompletedListener<Product> completedListener) {
		Product cachedProduct = getCachedProductDetail(productId);

		if (cachedProduct != null) {
			// On a cache hit a synthetic 200 response is built, and the listener runs at once on
			// the caller's thread.
			NetworkResponse<Product> cachedResponse = new NetworkResponse<Product>(cachedProduct, HttpURLConnection.HTTP_OK, null, null);

			completedListener.onNetworkRequestCompleted(cachedResponse);
		} else {
			NetworkManager networkManager = new NetworkManager(activity);
			networkManager.setHideActivityIndicator(hideActivityIndicator);

			networkManager.doHttpRequest(new NetworkRequest<Product>(
					Product.class,
					"/product/" + productId,
					NetworkRequest.HttpMethod.GET,
					activity.getString(R.string.loading_data_undefined),
					new OnNetworkRequestCompletedListener<Product>() {
						@Override
						public void onNetworkRequestCompleted(NetworkResponse<Product> response) {
							// Whatever the response holds is cached, even null after a failure; a
							// null entry reads as a miss on the next lookup.
							cachedProducts.put(productId, response.getResponseObject());
							completedListener.onNetworkRequestCompleted(response);
						}
					}));
		}
	}

	public Product getCachedProductDetail(int productId) {
		return cachedProducts.get(productId);
	}

	/**
	 * Counts the cart's remaining seconds down once per second and resets the cart when it has expired.
	 */
	private class CountDownTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer's background thread.
			if (shoppingCart != null) {
				int expiresInSeconds = shoppingCart.getExpiresInSeconds();
				if (expiresInSeconds > 0) {
					// An expiry of 3 becomes 2 and the timer is re-armed. Once it reaches 0, a
					// cancel event is tracked and the cart is reset.
					shoppingCart.setExpiresInSeconds(--expiresInSeconds);

					// This cancels the timer that is running this task, which java.util.Timer
					// permits, and schedules the next tick on a fresh timer.
					startCountdownTimer();
				} else {
					BaseApplication.getInstance().trackCartCanceledEvent();
					reset();
				}
			} else {
				reset();
			}

			if (currentActivity != null && !currentActivity.isFinishing()) {
				// View updates are posted to the main looper, because this code runs on the timer
				// thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						currentActivity.updateShoppingCartCountdownViews();
					}
				});
			}
		}
	}
}
