/*
 * Tests three product lists: a category opened from the drawer, the special offer opened from the
 * main page, and the last seen list filled by opening a product's detail. shownIds flattens the
 * adapter's rows into product ids, and other test classes use it as well. pullToRefresh fires the
 * refresh listener and waits for the spinner to stop. After each refresh the test checks that
 * DataProvider holds a new list object with the same products.
 */
package de.velsaren.android.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.MainActivity;
import de.velsaren.android.activities.ProductDetailActivity;
import de.velsaren.android.activities.SingleFragmentActivity;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;

import static de.velsaren.android.activities.MainActivityTest.clickDrawerRow;
import static de.velsaren.android.activities.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A category list and the special offer list with pull-to-refresh, and the last seen products. */
public class ProductOverviewFragmentTest extends ShopTestCase {

	/** The product ids the list shows, row by row. */
	public static List<Integer> shownIds(ListView list) {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Items that are not lists, such as a header row, are skipped.
			if (row instanceof List) {
				for (Object p : (List<?>) row) {
					// Null slots in a row are skipped, so only real products are counted.
					if (p != null) {
						ids.add(((Product) p).getProductId());
					}
				}
			}
		}
		return ids;
	}

	/** Pulls to refresh through the listener the SwipeRefreshLayout holds; true while it spins. */
	private static SwipeRefreshLayout pullToRefresh(Fragment fragment) throws Exception {
		SwipeRefreshLayout srl = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.srl);
		// The listener sits in a private field and is read by reflection, so the refresh runs
		// through the exact listener the fragment set.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
		// The listener must turn the spinner on at once; the wait then lasts until the reload has
		// finished and turned it off.
		assertTrue(srl.isRefreshing());
		waitFor("refresh", () -> !srl.isRefreshing());
		return srl;
	}

	@Test
	public void categoryListShowsItsProductsAndPullToRefreshReloads() throws Exception {
		MainActivity activity = startMain();
		Fragment fragment = clickDrawerRow(activity, 1);
		// Waits until the category's list is in the DataProvider cache, which the fragment fills
		// when it loads.
		waitFor("aktionen", () -> DataProvider.getInstance().getCachedProductOverview("aktionen") != null);
		ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
		// 118 of the category has ended
		assertEquals(Arrays.asList(103, 104, 105, 106, 107), shownIds(list));

		// Keeps the cached object, so assertNotSame shows that the refresh stored a newly loaded
		// list rather than keeping the old one.
		ProductOverview before = DataProvider.getInstance().getCachedProductOverview("aktionen");
		pullToRefresh(fragment);
		assertNotSame(before, DataProvider.getInstance().getCachedProductOverview("aktionen"));
		assertEquals(Arrays.asList(103, 104, 105, 106, 107), shownIds(list));
	}

	@Test
	public void specialOfferListOpensFromTheMainPageAndRefreshes() throws Exception {
		MainActivity main = startMain();
		settle(100);
		((ListView) main.findViewById(R.id.list_view)).getChildAt(0).performClick();
		// The click on the offer view records an intent; building SingleFragmentActivity from that
		// intent shows the page the tap would open.
		Intent intent = shadowOf(main).getNextStartedActivity();
		SingleFragmentActivity activity = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
		Fragment fragment = activity.getCurrentFragment();
		ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
		assertEquals(Arrays.asList(117, 104), shownIds(list));

		ProductOverview before = DataProvider.getInstance().getSpecialOffer();
		pullToRefresh(fragment);
		assertNotSame(before, DataProvider.getInstance().getSpecialOffer());
		assertEquals(Arrays.asList(117, 104), shownIds(list));
	}

	@Test
	public void productOpenedInTheDetailIsListedAsLastSeen() {
		MainActivity main = startMain();
		Fragment fragment = clickDrawerRow(main, 1);
		waitFor("aktionen", () -> DataProvider.getInstance().getCachedProductOverview("aktionen") != null);
		ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
		settle(100);
		// row 2 of the list (after the header): the second product
		((ViewGroup) list.getChildAt(2)).getChildAt(0).performClick();

		// Clicking the first cell of row 2 opens the second product, 104 of 103, 104 and so on;
		// building ProductDetailActivity from this intent is followed by the wait for the last
		// seen list.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(ProductDetailActivity.class, intent).setup();
		waitFor("last seen", () -> AppPreferences.getInstance().getLastSeenProducts().getProducts().length > 0);

		// Drawer row 5 opens the list that must hold only the product opened above.
		Fragment lastSeen = clickDrawerRow(main, 5);
		assertEquals(Arrays.asList(104), shownIds((ListView) lastSeen.getView().findViewById(R.id.list_view)));
	}
}
