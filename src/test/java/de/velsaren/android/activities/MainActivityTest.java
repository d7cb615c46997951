package de.velsaren.android.activities;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.core.DataProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends ShopTestCase {

	@Test
	public void startShowsTheDrawerAndTheMainPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("main data", () -> DataProvider.getInstance().hasValidMainData());

		ListView drawer = activity.getDrawer();
		assertEquals(9, drawer.getAdapter().getCount());
		assertEquals(0, drawer.getCheckedItemPosition());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content) instanceof de.velsaren.android.fragments.MainFragment);
	}
}
