/*
 * Checks Utilities' static helpers under Robolectric: how category names map to a CategoryType,
 * how a price in cents is formatted, and how a server error body becomes a marked-up message. It
 * also checks the text and background colour the countdown view gets for a product. The countdown
 * cases build a Product with stock, end date and countdown text, pass it with a fresh TextView
 * through setProductSpecialViews, and read that view back. End dates are whole seconds, and endIn
 * places them so the time left falls mid-second, which keeps the expected unit counts stable.
 */
package de.velsaren.android.utils;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import de.velsaren.android.R;
import de.velsaren.android.data.Category.CategoryType;
import de.velsaren.android.data.Product;

import static org.junit.Assert.assertEquals;

/**
 * Utilities' rules: category names, prices, the countdown of a product and the server's error
 * texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as ShopTestCase, so that one sandbox serves both
public class UtilitiesTest {

	/**
	 * The Robolectric application serves two roles: it resolves string and colour resources, and
	 * it is the context of every TextView built here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void categoryNamesOfAllShopsGiveTheirTypeIgnoringCase() {
		// Each entry pairs a name with its expected type. Case is ignored ("Deals", "BESTSELLER"),
		// and the test expects an unknown name, the empty string and null to give UNKNOWN.
		Object[][] names = {{"aktionen", CategoryType.PROMOTION}, {"Deals", CategoryType.PROMOTION}, {"nouveautes", CategoryType.PROMOTION},
				{"acties", CategoryType.PROMOTION}, {"entdeckungen", CategoryType.NEWCOMER}, {"decouvertes", CategoryType.NEWCOMER},
				{"ontdekkingen", CategoryType.NEWCOMER}, {"BESTSELLER", CategoryType.BESTSELLER}, {"collections", CategoryType.BESTSELLER},
				{"bestsellers", CategoryType.BESTSELLER}, {"sets", CategoryType.SETS}, {"coffrets", CategoryType.SETS},
				{"pakketten", CategoryType.SETS}, {"willkommensangebote", CategoryType.WELCOME}, {"offre-bienvenue", CategoryType.WELCOME},
				{"welkomstaanbiedingen", CategoryType.WELCOME}, {"specials", CategoryType.SPECIALS}, {"sommerweine", CategoryType.UNKNOWN},
				{"", CategoryType.UNKNOWN}, {null, CategoryType.UNKNOWN},
				// the names the drawer asks the server for
				{app.getString(R.string.api_actions), CategoryType.PROMOTION}, {app.getString(R.string.api_discoveries), CategoryType.NEWCOMER},
				{app.getString(R.string.api_bestseller), CategoryType.BESTSELLER}, {app.getString(R.string.api_sets), CategoryType.SETS}};
		for (Object[] name : names) {
			// The name labels a failing assertion so the message shows which entry broke;
			// String.valueOf turns the null entry into "null" instead of failing.
			assertEquals(String.valueOf(name[0]), name[1], Utilities.getCategoryTypeByName((String) name[0]));
		}
	}

	@Test
	public void pricesAreCentsShownWithTwoDecimalsAndTheCurrency() {
		// The cents are divided by 100 and shown with two decimals. 1299 gives 12.99, 5 keeps a
		// leading zero as 0.05, and 123450 gets a thousands comma as 1,234.50. Each is followed by
		// a space and the euro sign.
		assertEquals("12.99 €", Utilities.getProductDisplayPrice(1299));
		assertEquals("0.05 €", Utilities.getProductDisplayPrice(5));
		assertEquals("1,234.50 €", Utilities.getProductDisplayPrice(123450));
	}

	@Test
	public void promotionCountdownShowsTheLargestWholeUnitSingularForOne() throws Exception {
		// Unit lengths are in seconds, the same unit the end date uses.
		long minute = 60, hour = 60 * minute, day = 24 * hour;
		// Each case gives time left, expected text and expected background colour. Three days and
		// an hour sits on grey_2_cc, while one day and an hour and every shorter time is red. The
		// count is the largest whole unit (5 h 30 min gives "5 hours"), and a count of one takes
		// the singular.
		Object[][] cases = {{3 * day + hour, "3 days left", R.color.grey_2_cc}, {day + hour, "1 day left", R.color.red},
				{5 * hour + 30 * minute, "5 hours left", R.color.red}, {hour + 30 * minute, "1 hour left", R.color.red},
				{10 * minute + 30, "10 minutes left", R.color.red}, {minute + 30, "1 minute left", R.color.red},
				{30L, "30 seconds left", R.color.red}, {1L, "1 second left", R.color.red}};
		for (Object[] c : cases) {
			// The product has stock 5 and no countdown text, so only the end date decides what is
			// shown.
			TextView countdown = countdown("aktionen", product(5, endIn((Long) c[0]), null));
			assertEquals(c[1], countdown.getText().toString());
			// The background must be a ColorDrawable. Its colour is compared with the resource
			// colour as the application resolves it.
			assertEquals((String) c[1], app.getColor((Integer) c[2]), ((ColorDrawable) countdown.getBackground()).getColor());
		}
	}

	@Test
	public void soldOutWithoutStockOrAfterTheEndAndOtherCategoriesShowTheirCountdownText() throws Exception {
		// The current time in whole seconds, the unit the end date uses.
		long now = System.currentTimeMillis() / 1000;
		// Zero stock shows Sold out even with an hour still left.
		assertEquals("Sold out", countdown("aktionen", product(0, endIn(3600), null)).getText().toString());
		// An end ten seconds in the past shows Sold out even with stock left.
		assertEquals("Sold out", countdown("aktionen", product(5, now - 10, null)).getText().toString());
		// Outside the promotion category, zero stock still takes precedence over the product's own
		// countdown text.
		assertEquals("Sold out", countdown("bestseller", product(0, endIn(3600), "Bestseller")).getText().toString());
		// With stock and time left, a non-promotion category shows the product's countdown text
		// instead of a time, on a translucent grey background.
		TextView other = countdown("bestseller", product(5, endIn(3600), "Bestseller"));
		assertEquals("Bestseller", other.getText().toString());
		assertEquals(app.getColor(R.color.grey_1_translucent), ((ColorDrawable) other.getBackground()).getColor());
	}

	@Test
	public void errorTextListsEachFieldWithItsMessagesInListObjectOrStringShape() {
		// The errors come in three shapes: a list of messages (email), an object whose values are
		// the messages (address), or a single string (password).
		String body = "{\"errors\": {\"email\": [\"Schon vergeben.\", \"Bitte prüfen.\"], \"address\": {\"zip\": \"PLZ fehlt.\", \"city\": \"Ort fehlt.\"},"
				+ " \"password\": \"Zu kurz.\"}}";
		// Each field adds a line break, its name in bold and one dash line per message. The whole
		// text starts with two breaks, the first of them coming before the first field.
		assertEquals("<br /><br /><b>email</b><br />- Schon vergeben.<br />- Bitte prüfen.<br />"
				+ "<br /><b>address</b><br />- PLZ fehlt.<br />- Ort fehlt.<br />"
				+ "<br /><b>password</b><br />- Zu kurz.<br />", Utilities.getErrorMessageByResponseBody(body));
		// A body without an errors object, or one that is not JSON at all, is expected to give the
		// empty string rather than an exception.
		assertEquals("", Utilities.getErrorMessageByResponseBody("{\"message\": \"Kein Zugriff.\"}"));
		assertEquals("", Utilities.getErrorMessageByResponseBody("<html>Bad Gateway</html>"));
	}

	/**
	 * Runs setProductSpecialViews with null as its first view and a new TextView as the countdown
	 * view, then returns that view so its text and background can be checked.
	 */
	private TextView countdown(String category, Product product) {
		TextView textView = new TextView(app);
		Utilities.setProductSpecialViews(null, textView, category, product);
		return textView;
	}

	/**
	 * Only stock, end date (in seconds) and countdown text are set; every other field keeps
	 * Product's defaults.
	 */
	private static Product product(int stock, long endDate, String countdownText) {
		Product product = new Product();
		product.setStock(stock);
		product.setEndDate(endDate);
		product.setCountdownText(countdownText);
		return product;
	}

	/**
	 * An end date (whole seconds, as the server sends it) that leaves the given seconds and a bit
	 * over half a second, so the whole units the app computes do not depend on the clock's
	 * milliseconds.
	 */
	private static long endIn(long seconds) throws InterruptedException {
		long now;
		// Waits until the clock is 100 to 400 ms into a second. Then now / 1000 drops that
		// fraction, and the extra second added below leaves between 0.6 and 0.9 s over the asked
		// seconds.
		while ((now = System.currentTimeMillis()) % 1000 < 100 || now % 1000 > 400) {
			Thread.sleep(5);
		}
		// Example: at 5.250 s with 30 seconds asked, the end is 36, which is 30.75 s away. A
		// whole-second count gives 30 even if the code under test runs up to about 0.7 s later.
		return now / 1000 + seconds + 1;
	}
}
