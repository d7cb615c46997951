/*
 * Tests ShoppingCartActivity over a cart filled by putInCart before the screen opens; open takes
 * pairs of product id and amount and waits until there is one row per pair. Rows are found by
 * product id. Totals are compared with getProductDisplayPrice of cent sums, and after each change
 * the cart is read back through call at cartPath(). The tests cover plus and minus, delete with
 * confirmation, the free goody at six bottles, the countdown text, and the screen after the cart
 * expires.
 */
package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.data.ShoppingCart;
import de.velsaren.android.data.ShoppingCartProduct;
import de.velsaren.android.network.NetworkRequest.HttpMethod;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.android.views.ViewShoppingCart;

import static de.velsaren.android.ShopCalls.call;
import static de.velsaren.android.ShopCalls.cartPath;
import static de.velsaren.android.ShopCalls.putInCart;
import static de.velsaren.android.ShopCalls.shownAlert;
import static de.velsaren.android.utils.Utilities.getProductDisplayPrice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The cart screen over a cart the stand-in holds (101: 7.90 €; 104: 10.90 €; shipping 4.95 € below
 * six bottles; from six bottles the corkscrew goody).
 */
public class ShoppingCartActivityTest extends ShopTestCase {

	/**
	 * Set by open; items, row and shown all read from it, so open must come first.
	 */
	private ShoppingCartActivity activity;

	@Before
	public void loggedIn() {
		login();
	}

	/**
	 * The arguments come in pairs of product id then amount; for example, open(101, 2, 104, 1)
	 * means two bottles of 101 and one of 104.
	 */
	private void open(int... idAmount) {
		putInCart(idAmount);
		activity = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		// Half the argument count is the number of products, and each product gets one row.
		waitFor("the cart rows", () -> items().getChildCount() == idAmount.length / 2);
	}

	private ViewGroup items() {
		return (ViewGroup) activity.findViewById(R.id.ll_item_content);
	}

	private ViewShoppingCart row(int productId) {
		// Every child of ll_item_content is cast to ViewShoppingCart; the method returns null when
		// no row has that product.
		for (int i = 0; i < items().getChildCount(); i++) {
			ViewShoppingCart row = (ViewShoppingCart) items().getChildAt(i);
			if (row.getShoppingCartProduct().getProductId() == productId) {
				return row;
			}
		}
		return null;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private ShoppingCart atStandIn() {
		return call(ShoppingCart.class, HttpMethod.GET, cartPath(), null);
	}

	@Test
	public void plusAndMinusChangeTheAmountAndTheTotals() {
		open(101, 2);
		// Two bottles at 790 cents plus 495 for shipping below six bottles make 2075 cents.
		assertEquals(getProductDisplayPrice(2 * 790 + 495), shown(R.id.tv_total));

		row(101).findViewById(R.id.btn_shopping_cart_plus).performClick();
		// The row's amount text is waited for before any total is read.
		waitFor("three bottles", () -> text(row(101), R.id.tv_shopping_cart_amount).equals("3"));
		// The row total is 3 × 790 = 2370; with 495 shipping, the cart total is 2865.
		assertEquals(getProductDisplayPrice(3 * 790), text(row(101), R.id.tv_total_price));
		assertEquals(getProductDisplayPrice(3 * 790 + 495), shown(R.id.tv_total));
		assertEquals(3, atStandIn().getItems()[0].getQty());

		row(101).findViewById(R.id.btn_shopping_cart_minus).performClick();
		waitFor("two bottles", () -> text(row(101), R.id.tv_shopping_cart_amount).equals("2"));
		assertEquals(getProductDisplayPrice(2 * 790 + 495), shown(R.id.tv_total));
		assertEquals(2, atStandIn().getItems()[0].getQty());
	}

	@Test
	public void deleteAsksAndRemovesTheProduct() {
		open(101, 2, 104, 1);
		row(104).findViewById(R.id.btn_delete).performClick();
		// Delete asks first, and the positive button confirms.
		shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("one row", () -> items().getChildCount() == 1);

		assertNull(row(104));
		// Only 101 is left: 1580 plus 495 shipping.
		assertEquals(getProductDisplayPrice(2 * 790 + 495), shown(R.id.tv_total));
		ShoppingCartProduct[] left = atStandIn().getItems();
		assertEquals(1, left.length);
		assertEquals(101, left[0].getProductId());
	}

	@Test
	public void sixthBottleBringsTheGoody() {
		// Five bottles, one short of the goody.
		open(101, 5);
		row(101).findViewById(R.id.btn_shopping_cart_plus).performClick();
		// The sixth bottle adds a second row for the goody, product 190 from sales rule 501.
		waitFor("the goody row", () -> items().getChildCount() == 2);

		ViewShoppingCart goody = row(190);
		assertEquals(Integer.valueOf(501), goody.getShoppingCartProduct().getSalesruleId());
		assertTrue(text(goody, R.id.tv_title).contains("Kellermeister-Korkenzieher"));
		assertEquals(activity.getString(R.string.free), text(goody, R.id.tv_price_overview));
		// From six bottles on, shipping is shown as free as well as the goody's price.
		assertEquals(activity.getString(R.string.free), shown(R.id.tv_shipping));
		// The goody is also a second item in the cart read back.
		assertEquals(2, atStandIn().getItems().length);

		// the goody's row, bound again to a bought product, can be edited
		goody.setShoppingCartProduct(row(101).getShoppingCartProduct(), false);
		// After the goody's row is rebound to the product of 101 with false, it shows the delete
		// button and the plus and minus container and hides the amount overview.
		assertEquals(View.VISIBLE, goody.findViewById(R.id.btn_delete).getVisibility());
		assertEquals(View.VISIBLE, goody.findViewById(R.id.ll_add_button_container).getVisibility());
		assertEquals(View.GONE, goody.findViewById(R.id.ll_amount_overview).getVisibility());
	}

	@Test
	public void countdownShowsInTheCartScreen() {
		open(101, 2);
		TextView countdown = (TextView) activity.findViewById(R.id.tv_countdown_text);
		// The text is empty until the first tick.
		waitFor("the countdown", () -> countdown.getText().length() > 0);
		String first = countdown.getText().toString();
		// As in the detail test, the format filled with a regex must match; more than 1190
		// seconds, over 19:50, means the countdown has only just begun.
		Matcher time = Pattern.compile(activity.getString(R.string.shopping_cart_expires_at, "(\\d+):(\\d\\d)")).matcher(first);
		assertTrue(first, time.matches() && Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2)) > 1190);
		// After 2.2 s the text must differ from the first reading.
		settle(2200);
		assertNotEquals(first, countdown.getText().toString());
	}

	@Test
	public void expiryClearsTheCartAndTheScreen() {
		open(101, 2);
		// With the cart's time cut to 2 s, letting 3.5 s pass makes it expire.
		ShoppingCartHelper.getInstance().getShoppingCart().setExpiresInSeconds(2);
		settle(3500);

		// On expiry, the helper's cart is null and the screen switches from the data view to its
		// no-data view.
		assertNull(ShoppingCartHelper.getInstance().getShoppingCart());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_data).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_data).getVisibility());
	}
}
