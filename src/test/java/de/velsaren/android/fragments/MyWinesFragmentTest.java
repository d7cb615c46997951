/*
 * Opens the my-wines page of a logged-in customer and checks two things: changing the sort
 * dropdown reloads the list in the new order, and scrolling to the end appends the next page. Row
 * contents are read through shownIds, and each step waits for the expected count because pages
 * load asynchronously.
 */
package de.velsaren.android.fragments;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.MainActivity;

import static de.velsaren.android.activities.FilterActivityTest.scrollToEnd;
import static de.velsaren.android.fragments.ProductOverviewFragmentTest.shownIds;
import static org.junit.Assert.assertEquals;

/** My wines: the seed customer's 13 cellar entries, sorted by the dropdown, 10 a page. */
public class MyWinesFragmentTest extends ShopTestCase {

	@Test
	public void sortingChangesTheOrderAndScrollingLoadsTheNextPage() {
		login();
		Intent intent = new Intent().putExtra("menu_entry", MainActivity.DrawerMenuEntry.MY_WINES);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.paging_list_view);
		waitFor("first page", () -> shownIds(list).size() == 10);
		// price ascending, as preselected
		assertEquals(Arrays.asList(101, 109, 102, 118, 116, 103, 113, 105, 111, 108), shownIds(list));

		Spinner sorting = (Spinner) activity.findViewById(R.id.dropdown_sorting);
		// Index 2 selects descending price, as the expected order below shows.
		sorting.setSelection(2);
		// The first id is checked too, because a size of 10 alone is already met by the old
		// ascending page.
		waitFor("price descending", () -> shownIds(list).size() == 10 && shownIds(list).get(0) == 114);
		List<Integer> descending = Arrays.asList(114, 106, 117, 108, 111, 105, 103, 113, 116, 118, 102, 109, 101);
		assertEquals(descending.subList(0, 10), shownIds(list));

		scrollToEnd(list);
		// 13 entries at 10 a page leave 3 for the second page: 10 + 3 = 13.
		waitFor("second page", () -> shownIds(list).size() == 13);
		assertEquals(descending, shownIds(list));
	}
}
