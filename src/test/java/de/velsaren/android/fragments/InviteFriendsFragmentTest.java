/*
 * Opens the invite page of a logged-in customer in MainActivity and checks the intents its three
 * share buttons start: an e-mail chooser, a tweet page link and a share chooser. The open helper
 * picks the page through the menu_entry extra, while the share test reaches it through the last
 * drawer row after the shop list has loaded. tap clicks a button and returns the activity start
 * the shadow activity recorded.
 */
package de.velsaren.android.fragments;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.MainActivity;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.DataProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting friends by e-mail, Twitter and a Facebook share, with the customer's invite code.
 */
public class InviteFriendsFragmentTest extends ShopTestCase {

	/**
	 * Invite link expected both in the e-mail text and in the tweet link.
	 */
	private static final String INVITATION_URL = "https://www.shop.example/i/ANNA7Q2";

	private MainActivity main;

	/**
	 * Must run before any tap, since tap reads main.
	 */
	private void open() {
		login();
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("menu_entry", MainActivity.DrawerMenuEntry.RECOMMEND_FRIENDS)).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content) instanceof InviteFriendsFragment);
	}

	/** Taps the button of the page; returns the intent the page starts. */
	private Intent tap(int buttonId) {
		main.findViewById(buttonId).performClick();
		// peekNextStartedActivity leaves the intent in place, so the wait does not consume what
		// the next line returns.
		waitFor("started intent", () -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void emailInvitationCarriesTheInviteLink() {
		open();
		Intent chooser = tap(R.id.btn_email);

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("message/rfc822", email.getType());
		// The subject is the string resource formatted with the logged-in customer's first and
		// last name.
		assertEquals(main.getString(R.string.invite_friends_email_subject, "Anna", "Becker"), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(INVITATION_URL));
	}

	@Test
	public void twitterInvitationOpensTheTweetPage() {
		open();
		Intent tweet = tap(R.id.btn_twitter);

		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		Uri uri = tweet.getData();
		assertEquals("twitter.com", uri.getHost());
		assertEquals("/intent/tweet", uri.getPath());
		assertEquals("Great wines at Velsaren", uri.getQueryParameter("text"));
		assertEquals(INVITATION_URL, uri.getQueryParameter("url"));
	}

	@Test
	public void facebookShareCarriesTheShopsDomain() {
		login();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the main page loads the shops before its data
		waitFor("main data", () -> DataProvider.getInstance().hasValidMainData());
		assertTrue(AppPreferences.getInstance().getShops() != null);
		// The last drawer row opens the invite page here.
		main.getDrawer().performItemClick(null, main.getDrawer().getCount() - 1, 0);
		// Runs the main looper's queued tasks, so the fragment switch started by the click is done
		// before the check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content) instanceof InviteFriendsFragment);

		Intent share = tap(R.id.btn_facebook).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String port = String.valueOf(Uri.parse(main.getString(R.string.api_base_url)).getPort());
		assertEquals(main.getString(R.string.invite_friends_facebook) + "\nhttp://localhost:" + port, share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
