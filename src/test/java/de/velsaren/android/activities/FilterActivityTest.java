package de.velsaren.android.activities;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;

import static de.velsaren.android.fragments.ProductOverviewFragmentTest.shownIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The price filter: search by the seek bar's range, page by page while the list is scrolled. */
public class FilterActivityTest extends ShopTestCase {

	/** The 14 listed products of the seed (0..100 EUR), cheapest first, and their prices. */
	private static final List<Integer> ALL = Arrays.asList(101, 109, 102, 104, 107, 116, 103, 113, 105, 111, 108, 117, 106, 114);
	/**
	 * Prices in cents, paired index by index with ALL and ascending, which is what lets upTo stop
	 * at the first price above the bar.
	 */
	private static final int[] PRICES = { 790, 890, 990, 1090, 1190, 1190, 1290, 1290, 1490, 1590, 1690, 2490, 2990, 4990 };

	/** How many of them cost at most the bar's upper value. */
	private static int upTo(RangeSeekBar<Integer> bar) {
		int n = 0;
		// The bar works in whole euros, hence the factor 100. A max of 12 gives 1200 cents and
		// counts 790 through both 1190s, so n = 6.
		while (n < PRICES.length && PRICES[n] <= bar.getSelectedMaxValue() * 100) {
			n++;
		}
		// n must be between 1 and 9. Then the filtered list is not empty, fits on one page, and
		// cannot be mistaken for the unfiltered first page of 10.
		assertTrue("max " + bar.getSelectedMaxValue(), n > 0 && n < 10);
		return n;
	}

	/** Scrolls the list to its last row. */
	public static void scrollToEnd(ListView list) {
		// Selecting the last row is what makes the paging list ask for the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		settle(100);
	}

	/** Drags the seek bar's upper thumb to an eighth of its width, as a finger does. */
	private static void dragMaxThumbLeft(RangeSeekBar<?> bar) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f, to = bar.getWidth() / 8f;
		// Sends a DOWN at each x from the right edge leftwards until the bar reports a pressed
		// thumb. This finds the upper thumb without knowing its pixel position.
		for (int x = bar.getWidth() - 1; x >= 0 && !bar.isPressed(); x--) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		}
		assertTrue("upper thumb found", bar.isPressed());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	@Test
	public void priceRangeSearchesAndScrollingLoadsThePagesUntilNoneIsLeft() {
		login();
		FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.paging_list_view);
		waitFor("first page", () -> shownIds(list).size() == 10);

		// 10 a page
		assertEquals(ALL.subList(0, 10), shownIds(list));
		scrollToEnd(list);
		waitFor("second page", () -> shownIds(list).size() == 14);
		assertEquals(ALL, shownIds(list));
		// A scroll past the last page must neither load nor duplicate rows.
		scrollToEnd(list);
		settle(300);
		assertEquals(ALL, shownIds(list));

		@SuppressWarnings("unchecked")
		RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) activity.findViewById(R.id.range_seek_bar);
		dragMaxThumbLeft(bar);
		int n = upTo(bar);
		waitFor("filtered", () -> shownIds(list).size() == n);
		assertEquals(ALL.subList(0, n), shownIds(list));
	}

	@Test
	public void aNewRangeDropsTheAnswerStillPendingForTheOldOne() {
		login();
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		FilterActivity activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.paging_list_view);
		@SuppressWarnings("unchecked")
		RangeSeekBar<Integer> bar = (RangeSeekBar<Integer>) activity.findViewById(R.id.range_seek_bar);

		// The paused executor holds the full range's first-page request. After the drag, both
		// requests are queued and runAll releases them together.
		dragMaxThumbLeft(bar); // before the full range's first page has come
		int n = upTo(bar);
		background.runAll();
		waitFor("filtered", () -> shownIds(list).size() >= n);
		// The count is checked with >= and then settled, so a late answer for the old range that
		// appends rows fails the exact comparison below.
		settle(100);
		assertEquals(ALL.subList(0, n), shownIds(list));
	}
}
