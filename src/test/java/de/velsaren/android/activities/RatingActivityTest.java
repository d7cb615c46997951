/*
 * Checks when MainActivity starts RatingActivity, counting app starts by calling the application's
 * onCreate again, and what the rate, later and never buttons each do to later prompts.
 * openMainPage builds a MainActivity and goes through every activity it started, building a
 * RatingActivity only from an intent aimed at that class, or giving null.
 */
package de.velsaren.android.activities;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rating prompt: due after five starts of the app, started by the main page.
 */
public class RatingActivityTest extends ShopTestCase {

	/** Starts of the app process after the test's own one. */
	private static void startApp(int times) {
		for (int i = 0; i < times; i++) {
			// Each onCreate counts as one more start; together with the test's own start, four
			// calls make five.
			RuntimeEnvironment.getApplication().onCreate();
		}
	}

	/** The rating screen the main page starts, or null. */
	private static RatingActivity openMainPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Goes through every queued start of the main page, since the rating screen need not be
		// the first one started.
		for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null;) {
			if (RatingActivity.class.getName().equals(intent.getComponent().getClassName())) {
				return Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
			}
		}
		return null;
	}

	@Test
	public void rateOpensTheStoreAndEndsThePrompt() {
		startApp(4);
		RatingActivity rating = openMainPage();

		rating.findViewById(R.id.btn_rate).performClick();
		Intent store = shadowOf(rating).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link is the market details URI of the app's own package.
		assertEquals("market://details?id=" + rating.getPackageName(), store.getDataString());
		assertTrue(rating.isFinishing());

		// After rating, ten more starts bring no prompt.
		startApp(10);
		assertNull(openMainPage());
	}

	@Test
	public void laterAsksAgainAfterFiveStartsAndNeverStopsAsking() {
		startApp(4);
		RatingActivity rating = openMainPage();
		rating.findViewById(R.id.btn_later).performClick();
		assertTrue(rating.isFinishing());

		// After later, four starts are not enough and the fifth brings the prompt back.
		startApp(4);
		assertNull(openMainPage());
		startApp(1);
		rating = openMainPage();

		rating.findViewById(R.id.btn_never).performClick();
		assertTrue(rating.isFinishing());
		startApp(10);
		assertNull(openMainPage());
	}
}
