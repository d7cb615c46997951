/*
 * Checks MainActivity's drawer and options menu. startMain builds the activity and waits until the
 * data provider holds valid main data. clickDrawerRow taps a row and returns the fragment then in
 * the content frame. Tests compare that fragment's type and header title, or, for account rows,
 * whether a login screen was started instead.
 */
package de.velsaren.android.activities;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.fragments.InviteFriendsFragment;
import de.velsaren.android.fragments.MainFragment;
import de.velsaren.android.fragments.MyWinesFragment;
import de.velsaren.android.fragments.ProductOverviewFragment;
import de.velsaren.android.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and drawer navigation of MainActivity, and the cart entry of the options menu. */
public class MainActivityTest extends ShopTestCase {

	public static MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Main data loads asynchronously, and the drawer tests rely on it.
		waitFor("main data", () -> DataProvider.getInstance().hasValidMainData());
		return activity;
	}

	/** Clicks a drawer row as the user does and lets the fragment transaction run. */
	public static Fragment clickDrawerRow(MainActivity activity, int row) {
		ListView drawer = activity.getDrawer();
		// Goes through the list's click listener as a tap would; settle lets the fragment
		// transaction commit before the lookup.
		drawer.performItemClick(drawer.getChildAt(row), row, 0);
		settle(50);
		return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content);
	}

	private static String headerTitle(Fragment fragment) {
		return ((TextView) fragment.getView().findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void drawerRowsOpenTheirScreensAndAskForLoginWhenLoggedOut() {
		MainActivity activity = startMain();
		ListView drawer = activity.getDrawer();
		// Rows as the tests use them: main at 0, four categories at 1 to 4, last seen at 5,
		// account rows at 6 to 8.
		assertEquals(9, drawer.getAdapter().getCount());
		assertEquals(0, drawer.getCheckedItemPosition());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content) instanceof MainFragment);

		// Each pair is the cache key of a category's overview and the title its header shows, in
		// drawer order from row 1.
		String[][] categories = { { "aktionen", "Aktionen" }, { "entdeckungen", "Entdeckungen" }, { "bestseller", "Bestseller" }, { "sets", "Sets" } };
		for (int row = 1; row <= 4; row++) {
			Fragment fragment = clickDrawerRow(activity, row);
			String name = categories[row - 1][0];
			// The header is checked only once the overview for that key is cached.
			waitFor(name, () -> DataProvider.getInstance().getCachedProductOverview(name) != null);
			assertTrue(fragment instanceof ProductOverviewFragment);
			assertEquals(categories[row - 1][1], headerTitle(fragment));
		}
		Fragment lastSeen = clickDrawerRow(activity, 5);
		assertEquals(activity.getString(R.string.menu_last_seen), headerTitle(lastSeen));

		// Logged out, each account row starts the login overview and leaves both the fragment and
		// the checked row at last seen, row 5.
		for (int row = 6; row <= 8; row++) {
			assertEquals(lastSeen, clickDrawerRow(activity, row));
			assertEquals(LoginOverviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertEquals(5, drawer.getCheckedItemPosition());
		}
		assertTrue(clickDrawerRow(activity, 0) instanceof MainFragment);
	}

	@Test
	public void loggedInTheAccountRowsOpenTheirScreens() {
		login();
		MainActivity activity = startMain();

		Fragment myWines = clickDrawerRow(activity, 6);
		assertTrue(myWines instanceof MyWinesFragment);
		// More than three rows show that the wine list has loaded.
		waitFor("my wines", () -> ((ListView) myWines.getView().findViewById(R.id.paging_list_view)).getAdapter().getCount() > 3);
		Fragment profile = clickDrawerRow(activity, 7);
		assertTrue(profile instanceof ProfileFragment);
		waitFor("profile", () -> ((TextView) profile.getView().findViewById(R.id.tv_my_customer_data)).getText().length() > 0);
		assertTrue(clickDrawerRow(activity, 8) instanceof InviteFriendsFragment);
		assertEquals(8, activity.getDrawer().getCheckedItemPosition());
		// Logged in, no login screen is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cartEntryOpensTheShoppingCart() {
		MainActivity activity = startMain();
		shadowOf(activity).clickMenuItem(R.id.menu_shopping_cart);
		assertEquals(ShoppingCartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
