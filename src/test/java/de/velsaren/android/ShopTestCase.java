package de.velsaren.android;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.NetworkUtil;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.shopstub.ShopServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the shop stand-in: the stand-in is started (once)
 * and reset to its seed before each test, and the app's singletons, which outlive a test in
 * Robolectric's sandbox, are cleared.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public abstract class ShopTestCase {

	/** The seed customer of stubs/shop/seed.json. */
	protected static final String EMAIL = "anna.becker@example.com";
	protected static final String PASSWORD = "Riesling2024";
	protected static final int CUSTOMER_ID = 1001;

	protected ShopServer shop;

	@Before
	public void startShop() throws Exception {
		// Called before every test with the port of the app's API URL. reset returns the seed
		// data, so no test sees another test's changes.
		shop = ShopServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
		shop.reset();
		DataProvider.getInstance().clearCache();
		ShoppingCartHelper.getInstance().reset();
		ShoppingCartHelper.getInstance().setCurrentActivity(null);
		// The static flag is found by its name as a string. Renaming the field makes every test
		// here fail with NoSuchFieldException.
		java.lang.reflect.Field requested = BaseActivity.class.getDeclaredField("shoppingCartRequested");
		requested.setAccessible(true);
		requested.set(null, false);
	}

	/**
	 * Lets the app's background tasks (requests, image downloads) end and deliver within the test,
	 * so that no late answer lays out an old screen while the next test is being set up.
	 */
	@After
	public void finishBackgroundWork() {
		// Both checks are needed: a queued task is not yet counted as active.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor("background tasks", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/**
	 * Logs the seed customer in at the stand-in through the app's own client, as LoginHelper does,
	 * without a screen.
	 */
	protected static void login() {
		NetworkRequest<Customer> request = new NetworkRequest<Customer>(Customer.class, "/auth", NetworkRequest.HttpMethod.POST,
				NetworkRequest.ContentType.FORM_URL_ENCODED, "username=" + EMAIL + "&password=" + PASSWORD, "", null);
		NetworkResponse<Customer> response = new NetworkUtil(null).doHttpRequest(request);
		if (response.getResponseObject() == null) {
			fail("login at the stand-in failed: " + response.getStatusCode());
		}
		// The app's screens read this login and so start as the seed customer.
		AppPreferences.getInstance().setWiBLoggedIn(RuntimeEnvironment.getApplication(), response.getResponseObject().getCustomerId(), EMAIL, PASSWORD);
		AppPreferences.getInstance().updateLoginTimestamp();
	}

	/**
	 * Runs the main looper (with its clock) until the condition holds; the network answers arrive
	 * from background threads.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		// A 15 s limit in real time, not in looper time.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting for " + what);
				}
				// Each round moves the looper clock 20 ms, so delayed posts fire. The sleep gives
				// the network threads real time to answer.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				Thread.sleep(10);
			}
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// A last idle runs what the final answer posted without delay.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper and the background work run for a while. */
	protected static void settle(int millis) {
		// Measured in real time. The looper clock moves 20 ms per round and so runs ahead of the
		// time waited.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
