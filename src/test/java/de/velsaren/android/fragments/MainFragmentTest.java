/*
 * Starts MainActivity and reads its main list: the first adapter item holds the special offer, and
 * each further item is a row of categories. The filter button shows only for a logged-in customer.
 * The tests read adapter items for the data and child views for what is drawn.
 */
package de.velsaren.android.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.FilterActivity;
import de.velsaren.android.activities.MainActivity;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.views.SpecialProductDetailView;

import static de.velsaren.android.activities.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page: the special offer and the categories of the stand-in, and the filter button. */
public class MainFragmentTest extends ShopTestCase {

	private static ListView list(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	@Test
	public void mainPageShowsTheSpecialOfferAndTheCategories() {
		ListView list = list(startMain());
		settle(100);

		// Item 0 is a list whose first element is the special offer's ProductOverview.
		ProductOverview special = (ProductOverview) ((List<?>) list.getAdapter().getItem(0)).get(0);
		List<Integer> specialIds = new ArrayList<>();
		for (Product p : special.getProducts()) {
			specialIds.add(p.getProductId());
		}
		assertEquals(Arrays.asList(117, 104), specialIds);
		assertTrue(list.getChildAt(0) instanceof SpecialProductDetailView);

		// phone rows after the offer: two categories, one, two, one
		List<String> names = new ArrayList<>();
		// Starts at 1 to skip the offer row; each row item is a list of categories, flattened here
		// into names in display order.
		for (int row = 1; row < list.getAdapter().getCount(); row++) {
			for (Object o : (List<?>) list.getAdapter().getItem(row)) {
				names.add(((Category) o).getName());
			}
		}
		assertEquals(Arrays.asList("willkommensangebote", "aktionen", "entdeckungen", "bestseller", "sets", "sommerweine"), names);
		// One offer row plus four category rows holding 2, 1, 2 and 1 categories gives 5 rows for
		// the 6 names above.
		assertEquals(5, list.getAdapter().getCount());
		// The first cell of the first category row shows the translated title, not the name.
		assertEquals("Willkommensangebote", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

		// Without a login the filter button is gone; the next test shows it after a login.
		assertEquals(View.GONE, list.getRootView().findViewById(R.id.ll_filter_button).getVisibility());
	}

	@Test
	public void filterButtonShowsWhenLoggedInAndOpensTheFilter() {
		login();
		MainActivity activity = startMain();
		View filter = activity.findViewById(R.id.ll_filter_button);
		assertEquals(View.VISIBLE, filter.getVisibility());
		filter.performClick();
		// The click records the FilterActivity start on the shadow activity without running it.
		assertEquals(FilterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
