/*
 * Checks how Constants.createBaseUrl picks the API address: the api_base_url string while no
 * current shop is known, then the endpoint of the shop whose ISO code matches this build. The
 * shops are either loaded through Utilities.loadShopsIfNecessary or set directly in
 * AppPreferences.
 */
package de.velsaren.android.core;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.ForgotPasswordActivity;
import de.velsaren.android.data.Shop;
import de.velsaren.android.utils.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The API address every request is built with: the setting, then the current shop's endpoint.
 */
public class ConstantsTest extends ShopTestCase {

	/**
	 * The base URL from the app's resources, used whenever no shop matches.
	 */
	private final String setting = RuntimeEnvironment.getApplication().getString(R.string.api_base_url);

	@Test
	public void baseUrlIsTheSettingUntilTheShopsAreLoadedThenTheCurrentShopsEndpoint() {
		assertNull(Constants.getCurrentShop());
		assertEquals(setting, Constants.createBaseUrl());

		ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		final boolean[] loaded = {false};
		// The callback's flag is the only sign that loading finished; waitFor checks it.
		Utilities.loadShopsIfNecessary(activity, () -> loaded[0] = true);
		waitFor("the shops", () -> loaded[0]);
		// Two shops come back, and the current one is named Deutschland.
		assertEquals(2, AppPreferences.getInstance().getShops().length);
		assertEquals("Deutschland", Constants.getCurrentShop().getName());
		assertEquals(Constants.getCurrentShop().getApiEndpoint(), Constants.createBaseUrl());

		// loaded shops are kept: the next call goes on at once, without a request
		loaded[0] = false;
		// With the shops kept, the callback runs before the call returns, so loaded[0] is already
		// true without waiting.
		Utilities.loadShopsIfNecessary(activity, () -> loaded[0] = true);
		assertTrue(loaded[0]);
	}

	@Test
	public void currentShopIsTheOneWithThisBuildsIsoCode() {
		// Of a de_CH and a de_DE shop, the de_DE endpoint is chosen even though it is listed
		// second.
		AppPreferences.getInstance().setShops(new Shop[] {shop("de_CH", "http://localhost/ch/api"), shop("de_DE", "http://localhost/de/api")});
		assertEquals("http://localhost/de/api", Constants.createBaseUrl());

		// With only de_CH, no shop matches: the current shop is null and the setting is used
		// again.
		AppPreferences.getInstance().setShops(new Shop[] {shop("de_CH", "http://localhost/ch/api")});
		assertNull(Constants.getCurrentShop());
		assertEquals(setting, Constants.createBaseUrl());
	}

	private static Shop shop(String isoCode, String apiEndpoint) {
		Shop shop = new Shop();
		shop.setIsoCode(isoCode);
		shop.setApiEndpoint(apiEndpoint);
		return shop;
	}
}
