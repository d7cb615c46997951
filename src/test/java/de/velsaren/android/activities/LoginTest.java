/*
 * Tests the login screens under Robolectric against the shop the base case runs. Each test builds
 * an activity, taps its views, waits with waitFor for the asynchronous request, then checks result
 * codes, stored preferences or the dialog shown. Screens started for a result are built from the
 * intent the shadow recorded. Their result goes back to the starter through receiveResult with
 * that same intent. The loginIntent field keeps that intent between loginFromOverview and the
 * later hand-back.
 */
package de.velsaren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.login.widget.LoginButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkUtil;
import de.velsaren.android.utils.Installation;
import de.velsaren.android.utils.ShoppingCartHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, password confirmation before checkout, Facebook sign-in and the forgotten password.
 */
public class LoginTest extends ShopTestCase {

	/**
	 * Intent the overview started the login screen with. loginFromOverview sets it, and
	 * receiveResult needs it to match the request.
	 */
	private Intent loginIntent;

	/**
	 * Builds the login screen from the overview's own start intent, so it carries whatever extras
	 * the overview put in.
	 */
	private LoginActivity loginFromOverview(LoginOverviewActivity overview) {
		overview.findViewById(R.id.btn_login).performClick();
		loginIntent = shadowOf(overview).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
	}

	/**
	 * Only starts the request; callers must then wait for the screen to finish or for a dialog.
	 */
	private static void enter(Activity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.et_email)).setText(email);
		((EditText) activity.findViewById(R.id.et_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
	}

	/** Waits for an alert dialog with that title (the progress dialog is one too) and returns it. */
	static AlertDialog waitForDialog(int titleResId) {
		String title = RuntimeEnvironment.getApplication().getString(titleResId);
		// Only the latest dialog is compared, so a progress dialog shown first keeps the wait
		// going until the titled one has become the latest.
		waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void loginWithEmailAndPasswordClosesTheOverviewWithOk() {
		LoginOverviewActivity overview = Robolectric.buildActivity(LoginOverviewActivity.class).setup().get();
		LoginActivity login = loginFromOverview(overview);

		enter(login, EMAIL, PASSWORD);
		// The screen finishes only after the shop has answered, so the test waits rather than
		// asserting at once.
		waitFor("login", login::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(CUSTOMER_ID, AppPreferences.getInstance().getCustomerId(login));
		// Handing OK back with the same intent makes the overview finish with OK as well.
		shadowOf(overview).receiveResult(loginIntent, Activity.RESULT_OK, null);
		assertTrue(overview.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(overview).getResultCode());
	}

	@Test
	public void wrongPasswordShowsTheLoginFailedDialog() {
		LoginActivity login = loginFromOverview(Robolectric.buildActivity(LoginOverviewActivity.class).setup().get());

		// A password the shop rejects: the screen must stay open and no login be stored.
		enter(login, EMAIL, "Silvaner2024");
		AlertDialog dialog = waitForDialog(R.string.login_failed_title);

		assertEquals(login.getString(R.string.login_failed_message), shadowOf(dialog).getMessage().toString());
		assertFalse(login.isFinishing());
		assertFalse(AppPreferences.getInstance().isLoggedIn(login));
	}

	@Test
	public void checkoutAfterTheVerificationIntervalConfirmsThePasswordAndContinues() {
		login();
		// the last login was 31 minutes ago
		RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", 0).edit()
				.putLong("login_timestamp", System.currentTimeMillis() - 31 * 60 * 1000L).commit();
		// Fills the customer's cart directly at the shop, keyed by customer id and this
		// installation's id, so the cart screen has something to check out.
		new NetworkUtil(null).doHttpRequest(new NetworkRequest<Void>(null, "/cart/customer_id/" + CUSTOMER_ID + "/device_id/"
				+ Installation.id(RuntimeEnvironment.getApplication()), NetworkRequest.HttpMethod.PUT, NetworkRequest.ContentType.JSON,
				"[{\"product_id\":101,\"qty\":2}]", "", null));
		ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		waitFor("cart", () -> ShoppingCartHelper.getInstance().getShoppingCart() != null);

		// With the timestamp older than the interval, checkout starts the login screen for a
		// result instead of the order.
		cart.findViewById(R.id.btn_checkout).performClick();
		Intent intent = shadowOf(cart).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity confirm = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		EditText email = (EditText) confirm.findViewById(R.id.et_email);
		assertEquals(EMAIL, email.getText().toString());
		// In confirm mode the email is filled in and locked, and the button reads confirm.
		assertFalse(email.isEnabled());
		assertEquals(confirm.getString(R.string.confirm), ((Button) confirm.findViewById(R.id.btn_login)).getText().toString());

		enter(confirm, EMAIL, PASSWORD);
		waitFor("confirmation", confirm::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		// A successful confirmation clears the need to verify, so another checkout would not ask
		// again.
		assertFalse(AppPreferences.getInstance().hasToVerifyLogin());

		// The OK result lets the cart go on to the order screen.
		shadowOf(cart).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(OrderActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void facebookSignInLogsInAtTheShop() {
		LoginOverviewActivity overview = Robolectric.buildActivity(LoginOverviewActivity.class).setup().get();

		// the stand-in's button reports a cancel: nothing happens
		overview.findViewById(R.id.fb_login_button).performClick();
		// Gives the click's callbacks time to run before asserting that nothing changed.
		settle(300);
		assertFalse(overview.isFinishing());
		assertFalse(AppPreferences.getInstance().isLoggedIn(overview));

		// After a successful sign-in the overview logs in at the shop with that token and
		// finishes.
		assertTrue(LoginButton.signInForTest("fb-token-4711"));
		waitFor("Facebook login", overview::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(overview).getResultCode());
		// The token is kept as the first of the stored credentials.
		assertEquals("fb-token-4711", AppPreferences.getInstance().getFacebookCredentials()[0]);
		int customerId = AppPreferences.getInstance().getCustomerId(overview);
		// Fetches the customer by the stored id, proving the session's id is one the shop knows.
		Customer customer = (Customer) new NetworkUtil(null).doHttpRequest(new NetworkRequest<Customer>(Customer.class, "/customer/" + customerId,
				NetworkRequest.HttpMethod.GET, "", null)).getResponseObject();
		assertNotNull("the shop knows the customer of the session", customer);
		assertTrue(customer.getEmail().endsWith("@facebook.example"));
	}

	@Test
	public void forgottenPasswordIsSentOnlyToAKnownEmail() {
		LoginActivity login = loginFromOverview(Robolectric.buildActivity(LoginOverviewActivity.class).setup().get());
		// This screen is started without a result, hence getNextStartedActivity.
		login.findViewById(R.id.btn_forgot_password).performClick();
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		EditText email = (EditText) forgot.findViewById(R.id.et_email);

		email.setText("nobody@example.com");
		forgot.findViewById(R.id.btn_send_password).performClick();
		AlertDialog dialog = waitForDialog(R.string.error);
		assertEquals(forgot.getString(R.string.no_email_found), shadowOf(dialog).getMessage().toString());
		// Dismissed so that the next waitForDialog finds the following dialog rather than this
		// one.
		dialog.dismiss();

		email.setText(EMAIL);
		forgot.findViewById(R.id.btn_send_password).performClick();
		// A known address gets the confirmation dialog, and its positive button finishes the
		// screen.
		dialog = waitForDialog(R.string.new_password_requested);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		assertTrue(forgot.isFinishing());
	}
}
