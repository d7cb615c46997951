/*
 * Drives PagingListView on a 400 by 800 Robolectric activity with a header TextView, the Rows
 * adapter and a listener that only counts its calls. Layout is forced by hand with measure and
 * layout, and reaching the end is imitated by selecting the last item row. The test then counts
 * how often the list asked for the next page. onFinishLoading hands over a page of items together
 * with whether more are expected, while setIsLoading and setLoadingViewVisible set the loading
 * state and the footer spinner.
 */
package de.velsaren.android.views;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * PagingListView as FilterActivity and MyWinesFragment join it: a header above the rows, a paging
 * adapter, the owner's Pagingable.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as ShopTestCase, so that one sandbox serves both
public class PagingListViewTest {

	private PagingListView list;
	private Rows rows;
	/**
	 * The number of times the Pagingable listener asked for the next page.
	 */
	private int asked;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PagingListView(activity, null);
		list.addHeaderView(new TextView(activity));
		rows = new Rows();
		list.setAdapter(rows);
		list.setPagingableListener(() -> asked++);
		activity.setContentView(list, new ViewGroup.LayoutParams(400, 800));
	}

	@Test
	public void asksOnceAtTheEndWhileMoreAreExpectedAndNoneAreLoading() {
		layout();
		// With no items yet, laying out the list triggers no request.
		assertEquals("before the first page", 0, asked);

		// true: more pages are expected after these 40 items.
		list.onFinishLoading(true, items(0, 40));
		layout();
		assertEquals(40, rows.getCount());
		// Forty rows of 100 px are far taller than 800 px, so the end is not yet in view.
		assertEquals("first rows only", 0, asked);

		// While loading is set, reaching the end must not ask.
		list.setIsLoading(true);
		scrollToEnd();
		assertEquals("while loading", 0, asked);
		list.setIsLoading(false);
		scrollToEnd();
		assertEquals(1, asked);
		// A further layout and scroll at the end, before the next page arrives, must not ask a
		// second time.
		layout();
		scrollToEnd();
		assertEquals("asked once", 1, asked);

		// false: this is the last page. Its items are appended after the first 40, so position 49
		// holds "49".
		list.onFinishLoading(false, items(40, 10));
		assertEquals(50, rows.getCount());
		assertEquals("39", rows.getItem(39));
		assertEquals("49", rows.getItem(49));
		scrollToEnd();
		assertEquals("no more expected", 1, asked);
	}

	@Test
	public void loadingFooterShowsBelowTheRowsUntilThePageArrives() {
		list.onFinishLoading(false, items(0, 3));
		layout();
		// The last child is the footer, a FrameLayout whose first child is the loading spinner.
		// With only 3 rows, the footer is laid out on screen.
		View footerSpinner = ((FrameLayout) list.getChildAt(list.getChildCount() - 1)).getChildAt(0);
		assertEquals(View.GONE, footerSpinner.getVisibility());
		list.setLoadingViewVisible(true);
		assertEquals(View.VISIBLE, footerSpinner.getVisibility());
		// The arriving page hides the spinner again.
		list.onFinishLoading(false, items(3, 1));
		assertEquals(View.GONE, footerSpinner.getVisibility());
	}

	private void layout() {
		// EXACTLY specs at the list's own size, so the rows are laid out as they would be in the
		// activity.
		list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 400, 800);
	}

	/** Selects the last row (the footer cannot be selected), as a fling to the end would show it. */
	private void scrollToEnd() {
		// getCount includes the header and the footer. With 40 items it is 42, and index 40 (count
		// minus 2) is the last item row.
		list.setSelection(list.getCount() - 2);
		layout();
	}

	private static List<String> items(int from, int count) {
		List<String> items = new ArrayList<String>();
		// Items are consecutive numbers as strings, so across pages the item at position i equals
		// String.valueOf(i).
		for (int i = from; i < from + count; i++) {
			items.add(String.valueOf(i));
		}
		return items;
	}

	/** A paging adapter with one 100 px row per item. */
	private static class Rows extends PagingListView.PagingBaseAdapter<String> {
		@Override
		public int getCount() {
			// items is the adapter's list, which grows with each page passed to onFinishLoading.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built for every row and convertView is ignored. The fixed 100 px
			// height makes the number of visible rows predictable.
			TextView row = new TextView(parent.getContext());
			row.setText(items.get(position));
			row.setHeight(100);
			return row;
		}
	}
}
