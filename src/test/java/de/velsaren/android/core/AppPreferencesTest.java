/*
 * Runs plain Robolectric tests against the AppPreferences singleton with the application context.
 * Customers are built from JSON through Gson with a list of truncated card numbers.
 * getCCForCustomer is expected to give the card at the index chosen for that customer, the first
 * card without a choice, and null when the index is out of range or there are no cards. The rating
 * tests count starts with countAppStart and check when showRatingActivity turns true, and how
 * setRatingAnswered with true or false changes that.
 */
package de.velsaren.android.core;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.velsaren.android.data.Customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules kept in the preferences: the chosen credit card and the rating prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final AppPreferences preferences = AppPreferences.getInstance();

	/**
	 * Builds the payment.cc array by hand, one object of card type V per pan with commas between
	 * them; with no pans the array is empty.
	 */
	private static Customer customer(int id, String... truncatedPans) {
		StringBuilder cards = new StringBuilder();
		for (String pan : truncatedPans) {
			cards.append(cards.length() > 0 ? "," : "").append("{\"card_type\":\"V\",\"truncated_card_pan\":\"").append(pan).append("\"}");
		}
		return new Gson().fromJson("{\"customer_id\":" + id + ",\"payment\":{\"cc\":[" + cards + "]}}", Customer.class);
	}

	@Test
	public void cardChoiceIsTheChosenIndexOfThatCustomer() {
		Customer anna = customer(1001, "411111XXXXXX1111", "555555XXXXXX4444");
		Customer ben = customer(1002, "400000XXXXXX0002", "378282XXXXX0005");
		// Without a stored choice, index 0 is used; the X marks of the truncated number are shown
		// as asterisks.
		assertEquals("no choice: the first card", "411111******1111", preferences.getCCForCustomer(ctx, anna).getDisplayTruncatedPan());

		// The choice is stored for the logged-in customer, so 1001 logs in before choosing.
		preferences.setWiBLoggedIn(ctx, 1001, "anna.becker@example.com", "x");
		preferences.setCCIndexForCurrentCustomer(ctx, 1);
		assertEquals("555555******4444", preferences.getCCForCustomer(ctx, anna).getDisplayTruncatedPan());
		// Customer 1002 has no choice of its own, so it gets its first card, not index 1.
		assertEquals("another customer's choice is his own", "400000******0002", preferences.getCCForCustomer(ctx, ben).getDisplayTruncatedPan());

		preferences.setCCIndexForCurrentCustomer(ctx, 2);
		// Index 2 with only two cards is out of range and gives null rather than an exception.
		assertNull("index out of range", preferences.getCCForCustomer(ctx, anna));
		assertNull("no cards", preferences.getCCForCustomer(ctx, customer(1001)));
		assertNull("no payment", preferences.getCCForCustomer(ctx, new Gson().fromJson("{\"customer_id\":1001}", Customer.class)));
	}

	/** The test's application counted one start; this adds more. */
	private void startApp(int times) {
		for (int i = 0; i < times; i++) {
			preferences.countAppStart(ctx);
		}
	}

	@Test
	public void ratingPromptIsDueOnceAtTheFifthStart() {
		// With the application's own start, 3 more make 4, which is not yet due; one more makes
		// the fifth start.
		startApp(3);
		assertFalse(preferences.showRatingActivity());
		startApp(1);
		assertTrue(preferences.showRatingActivity());
		// Due means true on the first call only; a second call at the same count returns false.
		assertFalse("only once", preferences.showRatingActivity());

		// Five more starts, ten in all, make the prompt due again.
		startApp(5);
		assertTrue("due again after five more starts", preferences.showRatingActivity());
		preferences.setRatingAnswered(true);
		startApp(10);
		assertFalse("never after it was answered", preferences.showRatingActivity());
	}

	@Test
	public void laterRestartsTheCount() {
		// The fifth start makes the prompt due; two more bring the count to seven before later is
		// answered.
		startApp(4);
		assertTrue(preferences.showRatingActivity());
		startApp(2);
		// Answering later restarts the count from here: four starts are not enough, and the fifth
		// is.
		preferences.setRatingAnswered(false);

		startApp(4);
		assertFalse(preferences.showRatingActivity());
		startApp(1);
		assertTrue(preferences.showRatingActivity());
	}
}
