/*
 * Builds LoginOverviewActivity and checks that its ViewPagerIndicator has one child mark per pager
 * page. The mark of the current page must have the white circle background and every other mark
 * the grey one. This is checked after setup and again after each setCurrentItem.
 */
package de.velsaren.android.views;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.velsaren.android.R;
import de.velsaren.android.activities.LoginOverviewActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as ShopTestCase, so that one sandbox serves both
public class ViewPagerIndicatorTest {

	@Test
	public void oneMarkPerPageTheCurrentOneSelectedFollowingThePager() {
		LoginOverviewActivity activity = Robolectric.buildActivity(LoginOverviewActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		ViewPagerIndicator indicator = (ViewPagerIndicator) activity.findViewById(R.id.vpi);

		// The pager has three pages, so the indicator must have three children.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, indicator.getChildCount());
		assertMarks(indicator, 0);
		pager.setCurrentItem(2);
		assertMarks(indicator, 2);
		pager.setCurrentItem(1);
		assertMarks(indicator, 1);
	}

	/**
	 * Robolectric's shadow of each background drawable reports the drawable resource it was
	 * created from, so the marks are compared by resource id rather than by colour.
	 */
	private static void assertMarks(ViewPagerIndicator indicator, int selected) {
		for (int i = 0; i < indicator.getChildCount(); i++) {
			assertEquals("mark " + i, i == selected ? R.drawable.shape_circle_white : R.drawable.shape_circle_grey,
					shadowOf(indicator.getChildAt(i).getBackground()).getCreatedFromResId());
		}
	}
}
