/*
 * Drives the ShoppingCartHelper singleton against the cart on the shop server the tests run
 * against. It checks the countdown, which ticks the cart's expiry once a second, resets the helper
 * at zero and stops once the cart is dropped. It also checks goodies, which are applied during a
 * reload. Each test puts units in the cart through ShopCalls, then reloads through the helper with
 * host as the activity and waits for the completion listener; settle lets real milliseconds pass
 * before seconds left are read.
 */
package de.velsaren.android.utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.OrderFeedbackActivity;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.ShoppingCart;
import de.velsaren.android.data.ShoppingCartProduct;
import de.velsaren.android.network.NetworkRequest.HttpMethod;

import static de.velsaren.android.ShopCalls.call;
import static de.velsaren.android.ShopCalls.cartPath;
import static de.velsaren.android.ShopCalls.putInCart;
import static de.velsaren.android.ShopCalls.shownAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * ShoppingCartHelper's countdown and goodies against the stand-in's cart. The host screen is
 * started before the login, so it does not load the cart on its own.
 */
public class ShoppingCartHelperTest extends ShopTestCase {

	private final ShoppingCartHelper helper = ShoppingCartHelper.getInstance();
	private BaseActivity host;

	@Before
	public void hostAndLogin() {
		host = Robolectric.buildActivity(OrderFeedbackActivity.class).setup().get();
		login();
	}

	/** Reloads the cart and returns how often the completed listener ran, counted on. */
	private AtomicInteger reload() {
		// Counting runs rather than setting a flag lets a test check that the listener ran exactly
		// once.
		AtomicInteger runs = new AtomicInteger();
		helper.reloadShoppingCart(host, runs::incrementAndGet);
		waitFor("the reload", () -> runs.get() > 0);
		return runs;
	}

	private int secondsLeft() {
		return helper.getShoppingCart().getExpiresInSeconds();
	}

	@Test
	public void countdownTicksOnceASecondAlsoAfterReloads() {
		putInCart(101, 2);
		reload();
		reload();
		reload();
		// Set after the reloads, so the count starts from a known 10.
		helper.getShoppingCart().setExpiresInSeconds(10);
		settle(3000);
		// At one tick a second, 3000 ms takes 10 to about 7; the range allows one tick of slack,
		// and a faster countdown after the three reloads would drop below 6.
		assertTrue("left " + secondsLeft(), secondsLeft() >= 6 && secondsLeft() <= 8);
	}

	@Test
	public void countdownResetsTheCartOnlyAtZero() {
		putInCart(101, 2);
		reload();
		helper.loadProductDetail(host, true, 101, response -> { });
		waitFor("the product", () -> helper.getCachedProductDetail(101) != null);
		helper.getShoppingCart().setExpiresInSeconds(1);
		// Keeps the cart object, because the helper's reference turns null on reset.
		ShoppingCart cart = helper.getShoppingCart();
		waitFor("zero", () -> cart.getExpiresInSeconds() == 0);
		// The cart stays in place on the tick that reaches zero; only the next tick resets it.
		assertNotNull("kept at zero until the next tick", helper.getShoppingCart());

		waitFor("the reset", () -> helper.getShoppingCart() == null);
		// The reset also empties the cached product details.
		assertNull(helper.getCachedProductDetail(101));
		settle(1200);
		// After the reset, the old cart is not counted down past zero.
		assertEquals(0, cart.getExpiresInSeconds());
	}

	@Test
	public void countdownStopsWhenTheCartIsDropped() {
		putInCart(101, 2);
		reload();
		host.logoutAndRestart(); // drops the cart while its countdown runs
		assertNull(helper.getShoppingCart());

		// a tick without a cart would reset the helper and drop this product again
		BaseActivity next = Robolectric.buildActivity(OrderFeedbackActivity.class).setup().get();
		helper.loadProductDetail(next, true, 105, response -> { });
		waitFor("the product", () -> helper.getCachedProductDetail(105) != null);
		// At least two ticks would fall within these 2200 ms if the countdown kept running.
		settle(2200);
		assertNotNull(helper.getCachedProductDetail(105));
	}

	@Test
	public void goodyNotApplicableIsNotSent() {
		// Five units of 101 leave the goody not applicable, so the reload adds no item and shows
		// no alert.
		putInCart(101, 5);
		AtomicInteger runs = reload();
		settle(500);
		// Half a second after the reload, the listener has still run only once.
		assertEquals(1, runs.get());
		assertNull(shownAlert());
		assertEquals(1, helper.getShoppingCart().getItems().length);
		assertTrue(!helper.getShoppingCart().getGoodies()[0].isApplicable());
	}

	@Test
	public void applicableGoodyIsAppliedAndTheListenerRunsOnceAfterTheReload() {
		// Six units make the goody applicable.
		putInCart(101, 6);
		AtomicInteger runs = new AtomicInteger();
		boolean[] goodyWhenRun = {false};
		helper.reloadShoppingCart(host, () -> {
			runs.incrementAndGet();
			for (ShoppingCartProduct item : helper.getShoppingCart().getItems()) {
				// Comparing from the constant side makes an item without a sales rule id count as
				// no match, and |= keeps a match found in any item.
				goodyWhenRun[0] |= Integer.valueOf(501).equals(item.getSalesruleId());
			}
		});
		waitFor("the reload", () -> runs.get() > 0);
		settle(800);
		assertEquals(1, runs.get());
		// The listener already sees the goody item, so it runs after the goody is added, not
		// before.
		assertTrue("the goody is in the cart the listener sees", goodyWhenRun[0]);
		// Reads the cart straight from the server, where the goody is stored as the second item.
		assertEquals(190, call(ShoppingCart.class, HttpMethod.GET, cartPath(), null).getItems()[1].getProductId());
	}
}
