/*
 * Tests checkout. Setup logs in, puts three of product 105 in the cart, taps checkout on the cart
 * screen and builds the order from the intent the cart started. tap builds a screen the order
 * started for a result, and back returns that result with the screen's own intent. buy ticks the
 * agreement and buys, and assertFeedback checks the feedback screen and that the cart is gone
 * locally and at the shop. Tests change one part of the order (payment, coupon, shipping day,
 * address, birth date) and check what the order shows or the shop stored.
 */
package de.velsaren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.OrderResponse;
import de.velsaren.android.fragments.WebViewFragment;
import de.velsaren.android.network.NetworkRequest.HttpMethod;
import de.velsaren.android.utils.ShoppingCartHelper;

import static de.velsaren.android.ShopCalls.call;
import static de.velsaren.android.ShopCalls.cartPath;
import static de.velsaren.android.ShopCalls.putInCart;
import static de.velsaren.android.ShopCalls.shownAlert;
import static de.velsaren.android.utils.Utilities.getProductDisplayPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checkout as the cart screen starts it, over a cart of three Rioja (44.70 €) at the stand-in. The
 * login is fresh, so the cart goes to the order without asking for the password again.
 */
public class OrderActivityTest extends ShopTestCase {

	/**
	 * The checkout screen the setup built; every helper reads or taps it.
	 */
	private OrderActivity order;

	@Before
	public void openCheckout() {
		login();
		// Product 105 costs 1490, so three give 4470.
		putInCart(105, 3);
		ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		// The total fills in only after the cart has loaded, so checkout is tapped after that.
		waitFor("the cart", () -> ((TextView) cart.findViewById(R.id.tv_total)).getText().length() > 0);
		cart.findViewById(R.id.btn_checkout).performClick();
		Intent next = shadowOf(cart).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
		// With a fresh login the cart starts the order directly and finishes, without a password
		// step.
		assertTrue(cart.isFinishing());
		order = Robolectric.buildActivity(OrderActivity.class, next).setup().get();
		// The postal address appears once the order screen's customer request has answered.
		waitFor("the order data", () -> shown(R.id.tv_my_postal_address).length() > 0);
	}

	private String shown(int id) {
		return ((TextView) order.findViewById(id)).getText().toString();
	}

	/** Taps the row, builds the screen it starts for a result and returns it. */
	private <T extends Activity> T tap(int row, Class<T> screen) {
		order.findViewById(row).performClick();
		// Fails unless the tapped row started exactly the expected screen class.
		ShadowActivity.IntentForResult started = shadowOf(order).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Hands the finished screen's result back to the order, as Android does. */
	private void back(Activity screen) {
		assertTrue(screen.isFinishing());
		// The screen's own start intent is the request key, so this works only for screens built
		// from the order's intent, as tap builds them.
		shadowOf(order).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Accepts the terms and buys. */
	private void buy() {
		((CheckBox) order.findViewById(R.id.cb_data_aggreement)).setChecked(true);
		order.findViewById(R.id.btn_buy).performClick();
	}

	/** The intent of the screen once the order has started it (the latest start comes first). */
	private Intent started(Class<? extends Activity> screen) {
		// peek leaves the start recorded, so the wait can poll; it is taken with
		// getNextStartedActivity only once the class matches.
		waitFor(screen.getSimpleName(), () -> shadowOf(order).peekNextStartedActivity() != null
				&& shadowOf(order).peekNextStartedActivity().getComponent().getClassName().equals(screen.getName()));
		return shadowOf(order).getNextStartedActivity();
	}

	private void assertFeedback() {
		Intent feedback = started(OrderFeedbackActivity.class);
		// The feedback screen receives the shop's order response as an extra.
		assertNotNull(feedback.getSerializableExtra("order_response"));
		assertTrue(order.isFinishing());
		Robolectric.buildActivity(OrderFeedbackActivity.class, feedback).setup();
		assertNull("the ordered cart is gone", ShoppingCartHelper.getInstance().getShoppingCart());
		// The shop's cart for this customer is gone too, so the call returns null.
		assertNull(call(Object.class, HttpMethod.GET, cartPath(), null));
	}

	@Test
	public void orderByCardShowsTheFeedback() {
		// The order starts with the stored card and a billing address like the shipping one.
		assertEquals("Visa - 411111******1111", shown(R.id.tv_my_payment_method));
		assertEquals(order.getString(R.string.like_shipping_address), shown(R.id.tv_my_billing_address));
		// 3 × 1490 + 495 = 4965, shown in display format.
		assertEquals(getProductDisplayPrice(3 * 1490 + 495), shown(R.id.tv_total));

		buy();
		assertFeedback();
	}

	@Test
	public void paypalIsPaidOnThePaymentPage() throws Exception {
		EditPaymentActivity methods = tap(R.id.tv_my_payment_method, EditPaymentActivity.class);
		ListView list = (ListView) methods.findViewById(R.id.list_view);
		// The click sets the list's result and finishes it, which back asserts.
		shadowOf(list).performItemClick(1); // the card, then PayPal
		back(methods);
		assertEquals(order.getString(R.string.paypal), shown(R.id.tv_my_payment_method));

		buy();
		// With this method, buying opens a payment page instead of the feedback screen.
		Intent page = started(SingleFragmentActivity.class);
		SingleFragmentActivity payment = Robolectric.buildActivity(SingleFragmentActivity.class, page).setup().get();
		OrderResponse response = (OrderResponse) page.getSerializableExtra("order_response");
		WebView web = (WebView) ((WebViewFragment) payment.getCurrentFragment()).getView().findViewById(R.id.web_view);
		// The web view loads exactly the redirect URL from the order response.
		assertEquals(response.getRedirect_url(), shadowOf(web).getLastLoadedUrl());

		// the customer pays: the browser requests the success page, the view sees it start
		assertEquals(200, ((HttpURLConnection) new URL(response.getSuccess_url()).openConnection()).getResponseCode());
		// onPageStarted is called by hand; seeing the success URL finishes the payment screen,
		// which back checks.
		shadowOf(web).getWebViewClient().onPageStarted(web, response.getSuccess_url(), null);
		back(payment);
		assertFeedback();
	}

	@Test
	public void couponShowsTheServersAnswerAndTheDiscount() {
		CouponCodeActivity coupon = tap(R.id.tv_coupon_code, CouponCodeActivity.class);
		TextView code = (TextView) coupon.findViewById(R.id.et_coupon_code);
		code.setText("SOMMER5");
		coupon.findViewById(R.id.btn_cash_now).performClick();
		// The shop refuses the unknown code, and the alert shows its message word for word.
		waitFor("the refusal", () -> shownAlert() != null);
		assertEquals("Der Gutscheincode „SOMMER5“ ist ungültig.", shadowOf(shownAlert()).getMessage().toString());
		// The refusal is closed before the second try, so the next wait is for a new alert.
		shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(20);

		code.setText("WEIN10");
		coupon.findViewById(R.id.btn_cash_now).performClick();
		waitFor("the confirmation", () -> shownAlert() != null);
		assertTrue(shadowOf(shownAlert()).getMessage().toString().contains("WEIN10"));
		shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(20);
		back(coupon);

		// After the coupon screen returns, the order reloads; the code shows once that is done.
		waitFor("the discount", () -> shown(R.id.tv_coupon_code).equals("WEIN10"));
		assertEquals(getProductDisplayPrice(-1000), shown(R.id.tv_discount));
		// 4965 − 1000 = 3965.
		assertEquals(getProductDisplayPrice(3 * 1490 + 495 - 1000), shown(R.id.tv_total));
	}

	@Test
	public void shippingDayIsShownAndOrdered() {
		ShippingTimeActivity days = tap(R.id.tv_shipping_time, ShippingTimeActivity.class);
		Calendar day = Calendar.getInstance();
		// Five days from today.
		day.add(Calendar.DAY_OF_MONTH, 5);
		((DatePicker) days.findViewById(R.id.date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		days.findViewById(R.id.btn_save).performClick();
		// The screen's result carries the chosen day as a Date extra.
		Date selected = (Date) shadowOf(days).getResultIntent().getSerializableExtra("selected_date");
		back(days);

		String date = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
		assertEquals(date, new SimpleDateFormat("dd.MM.yyyy").format(selected));
		// The row shows the delay text with the day in dd.MM.yyyy.
		assertEquals(order.getString(R.string.delayshipment, date), shown(R.id.tv_shipping_time));
		buy();
		assertFeedback();
	}

	@Test
	public void addressAndBirthDateAreChangedFromTheOrder() {
		EditAddressActivity addresses = tap(R.id.tv_my_billing_address, EditAddressActivity.class);
		// Choosing row 1 saves it as billing address and finishes the screen after the shop has
		// answered.
		shadowOf((ListView) addresses.findViewById(R.id.list_view)).performItemClick(1);
		waitFor("the address saved", addresses::isFinishing);
		back(addresses);
		waitFor("the billing address", () -> shown(R.id.tv_my_billing_address).contains("Friedrichstraße 100"));

		order.findViewById(R.id.tv_my_birthdate).performClick();
		// The birth date opens a date dialog, not a screen.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(1990, Calendar.MAY, 17);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		waitFor("the birth date", () -> shown(R.id.tv_my_birthdate).equals("17.05.1990"));

		// Read back from the shop: billing is now address 2002, shipping stays 2001, and dob is in
		// seconds, hence the × 1000.
		Customer atStandIn = call(Customer.class, HttpMethod.GET, "/customer/" + CUSTOMER_ID, null);
		assertEquals(2002, atStandIn.getBillingAddress().getAddressId());
		assertEquals(2001, atStandIn.getShippingAddress().getAddressId());
		assertEquals("17.05.1990", new SimpleDateFormat("dd.MM.yyyy").format(new Date(atStandIn.getDob() * 1000L)));
	}

	@Test
	public void buyAndBirthDateWithoutTheCustomerLoadAgain() {
		// With the shop stopped, loading the customer fails.
		shop.stop();
		// Built without the cart's intent, straight against the stopped shop.
		OrderActivity offline = Robolectric.buildActivity(OrderActivity.class).setup().get();
		waitFor("the transport error", () -> shownAlert() != null);
		// Dialogs so far; the taps below must add at least one.
		int dialogs = ShadowDialog.getShownDialogs().size();

		((CheckBox) offline.findViewById(R.id.cb_data_aggreement)).setChecked(true);
		offline.findViewById(R.id.btn_buy).performClick();
		offline.findViewById(R.id.tv_my_birthdate).performClick();
		waitFor("the reloads", () -> ShadowDialog.getShownDialogs().size() > dialogs);
		// Without loaded customer data, the taps do not open the date dialog or finish the order.
		assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		assertFalse(offline.isFinishing());
	}
}
