/*
 * Starts SingleFragmentActivity with ACTION_VIEW intents for custom-scheme links and checks which
 * fragment it shows. A category link gives a ProductOverviewFragment listing that category's
 * products in order, and a category link with a product id gives a ProductDetailFragment. The
 * terms test goes through the registration instead: the first link in its terms text starts
 * SingleFragmentActivity with a WebViewFragment that loads url_terms.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.fragments.ProductDetailFragment;
import de.velsaren.android.fragments.ProductOverviewFragment;
import de.velsaren.android.fragments.WebViewFragment;

import static de.velsaren.android.fragments.ProductOverviewFragmentTest.shownIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deep links into a category or a product, and the terms page in a web view. */
public class SingleFragmentActivityTest extends ShopTestCase {

	private static SingleFragmentActivity open(String link) {
		// The link is carried as the intent's data.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		return Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
	}

	@Test
	public void deepLinkToACategoryOpensItsOverview() {
		SingleFragmentActivity activity = open("wineinblack://category/bestseller");
		// shownIds, a helper of ProductOverviewFragmentTest, gives the product ids of the list in
		// the order shown; the wait needs both the fragment and a filled list.
		waitFor("overview", () -> activity.getCurrentFragment() instanceof ProductOverviewFragment
				&& shownIds((ListView) activity.findViewById(R.id.list_view)).size() > 0);
		// Bestseller lists 111, 113 and 101 in that order, and the title is the category's name.
		assertEquals(Arrays.asList(111, 113, 101), shownIds((ListView) activity.findViewById(R.id.list_view)));
		assertEquals("Bestseller", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void deepLinkToAProductOpensItsDetail() {
		// The last path segment, 105, picks the product within aktionen.
		SingleFragmentActivity activity = open("wineinblack://category/aktionen/105");
		waitFor("detail", () -> activity.getCurrentFragment() instanceof ProductDetailFragment);
		assertEquals("Rioja Reserva 2017", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void termsLinkOfTheRegistrationOpensTheTermsPage() {
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) registration.findViewById(R.id.et_email)).setText("neu@example.com");
		// The email step's button leads to the step that holds the terms checkbox and its linked
		// text.
		registration.findViewById(R.id.btn).performClick();
		settle(50);

		TextView terms = (TextView) registration.findViewById(R.id.tv_terms_aggreement);
		Spanned text = (Spanned) terms.getText();
		// The terms text holds two clickable spans; the first one opens the terms page.
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		// Calling onClick of the span on the TextView acts as a tap on that link.
		links[0].onClick(terms);

		// The started intent is used to build the SingleFragmentActivity that shows the page.
		Intent intent = shadowOf(registration).getNextStartedActivity();
		SingleFragmentActivity activity = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
		assertTrue(activity.getCurrentFragment() instanceof WebViewFragment);
		WebView webView = (WebView) activity.findViewById(R.id.web_view);
		assertEquals(activity.getString(R.string.url_terms), shadowOf(webView).getLastLoadedUrl());
	}
}
