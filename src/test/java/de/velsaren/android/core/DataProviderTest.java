/*
 * Checks the shared DataProvider singleton: how it resolves a category by name before and after
 * the main data has loaded, and that loading fills the category overview and the special offer and
 * then runs the completion listener. It also checks that clearCache drops the main data, the
 * categories and the cached product lists, and that the listener still runs when the shop cannot
 * be reached. Each load waits on a flag the listener sets, so the assertions run only after the
 * asynchronous load has finished.
 */
package de.velsaren.android.core;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.ForgotPasswordActivity;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.Shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataProviderTest extends ShopTestCase {

	private final DataProvider dataProvider = DataProvider.getInstance();

	@Test
	public void categoryAskedForBeforeTheMainDataIsBuiltFromNameAndTranslation() {
		// With no main data loaded, the category is built from the two arguments, and its type is
		// still resolved as promotion from the name.
		Category category = dataProvider.getCategoryByNameAndTranslation("aktionen", "Aktionen");
		assertEquals("aktionen", category.getName());
		assertEquals("Aktionen", category.getTranslation());
		assertEquals(Category.CategoryType.PROMOTION, category.getCategoryType());
	}

	@Test
	public void mainDataFillsOverviewAndSpecialOfferThenRunsTheListenerAndClearCacheDropsIt() {
		// A one-element array lets the lambda set the flag, since captured locals must be
		// effectively final.
		final boolean[] done = {false};
		dataProvider.loadMainData(Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get(), () -> done[0] = true);
		waitFor("main data", () -> done[0]);

		assertTrue(dataProvider.hasValidMainData());
		assertEquals(6, dataProvider.getCategoryOverview().getCategories().length);
		assertEquals(117, dataProvider.getSpecialOffer().getProducts()[0].getProductId());
		assertEquals(104, dataProvider.getSpecialOffer().getProducts()[1].getProductId());
		// Once loaded, the name is matched regardless of case and the passed translation is
		// ignored: "AKTIONEN" with "-" yields the loaded category with its own translation and
		// short description.
		Category loaded = dataProvider.getCategoryByNameAndTranslation("AKTIONEN", "-");
		assertEquals("Aktionen", loaded.getTranslation());
		assertEquals("Nur kurz: bis zu 40 % Rabatt", loaded.getShortDescription());

		// Caches a list under the category name first, so the null check below proves that
		// clearCache empties this cache too.
		dataProvider.setCachedProductOverview("aktionen", dataProvider.getSpecialOffer());
		dataProvider.clearCache();
		assertFalse(dataProvider.hasValidMainData());
		assertNull(dataProvider.getCategoryByName("aktionen"));
		assertNull(dataProvider.getCachedProductOverview("aktionen"));
	}

	@Test
	public void listenerRunsAlsoWhenTheServerIsNotReached() throws Exception {
		// Binding port 0 takes a free port, and closing it right away leaves a port where
		// connections are refused.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		Shop unreachable = new Shop();
		unreachable.setIsoCode("de_DE");
		unreachable.setApiEndpoint("http://localhost:" + socket.getLocalPort() + "/api");
		socket.close();
		AppPreferences.getInstance().setShops(new Shop[] {unreachable});

		final boolean[] done = {false};
		dataProvider.loadMainData(Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get(), () -> done[0] = true);
		waitFor("the listener", () -> done[0]);
		// The listener running does not mean success: the main data stays invalid.
		assertFalse(dataProvider.hasValidMainData());
	}
}
