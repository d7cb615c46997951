/*
 * Sends card checks through PayoneHelper.doPayoneCCRequest to the gateway the tests run against
 * and checks how its name=value reply is read into CCPayoneResponse. check builds a host activity,
 * sets the expiry a number of years from now and waits for the callback. fields turns the parsed
 * response into JSON through Gson, so fields without getters can be checked. The last test calls
 * the private form builder by reflection to check how the cardholder is encoded.
 */
package de.velsaren.android.utils;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import de.velsaren.android.ShopTestCase;
import de.velsaren.android.data.CCPayoneResponse;
import de.velsaren.android.network.NetworkResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * PayoneHelper's reading of the gateway's name=value replies (the stand-in's creditcardcheck).
 */
public class PayoneHelperTest extends ShopTestCase {

	private static NetworkResponse<CCPayoneResponse> check(String pan, int yearsFromNow) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.YEAR, yearsFromNow);
		AtomicReference<NetworkResponse<CCPayoneResponse>> reply = new AtomicReference<>();
		// The callback stores the reply in the AtomicReference, which the wait polls until it is
		// set.
		PayoneHelper.doPayoneCCRequest(activity, "Anna Becker", pan, expiry.getTime(), "123", "V", reply::set);
		waitFor("gateway reply", () -> reply.get() != null);
		// The status is 200 even for a rejected card; the outcome is carried in the reply's
		// fields.
		assertEquals(200, reply.get().getStatusCode());
		return reply.get();
	}

	/** All the fields read from the reply, also those the app has no getter for. */
	private static JsonObject fields(CCPayoneResponse response) {
		// Gson serializes the object's fields, not its getters, so every field read from the reply
		// appears under its field name.
		return new Gson().toJsonTree(response).getAsJsonObject();
	}

	@Test
	public void validReplyGivesPseudoAndTruncatedPan() {
		CCPayoneResponse response = check("4111111111111111", 2).getResponseObject();

		assertTrue(response.isValid());
		// The truncated number keeps the first 6 and the last 4 of the 16 digits, with X between
		// them: 411111 + XXXXXX + 1111.
		assertEquals("411111XXXXXX1111", response.getTruncatedcardpan());
		// A 9 followed by 18 digits, 19 in all.
		assertTrue(response.getPseudocardpan(), response.getPseudocardpan().matches("9\\d{18}"));
	}

	@Test
	public void errorReplyGivesCodeAndCustomerMessage() {
		// The same number with its last digit changed is rejected.
		CCPayoneResponse wrongNumber = check("4111111111111112", 2).getResponseObject();
		assertFalse(wrongNumber.isValid());
		assertNull(wrongNumber.getPseudocardpan());
		assertNull(wrongNumber.getTruncatedcardpan());
		assertEquals(877, fields(wrongNumber).get("errorcode").getAsLong());
		assertEquals("Invalid card number", fields(wrongNumber).get("errormessage").getAsString());
		assertTrue(fields(wrongNumber).get("customermessage").getAsString().startsWith("Die Kartennummer ist ung"));

		// An expiry one year in the past gives error code 33 even with a valid number.
		CCPayoneResponse expired = check("4111111111111111", -1).getResponseObject();
		assertFalse(expired.isValid());
		assertEquals(33, fields(expired).get("errorcode").getAsLong());
	}

	@Test
	public void cardholderKeepsItsSpacesAndSignsInTheForm() throws Exception {
		// The builder is private and static, so it is looked up by its parameter types and invoked
		// with a null target.
		Method params = PayoneHelper.class.getDeclaredMethod("createCCRequestParams", String.class, String.class, Date.class, String.class, String.class);
		params.setAccessible(true);
		String form = (String) params.invoke(null, "Anna & Jörg + Co", "4111111111111111", new Date(), "123", "V");

		String holder = null;
		// Splitting on "&" works only because the holder's own "&" is percent-encoded; unencoded,
		// the holder would be cut into two pairs at that sign.
		for (String pair : form.split("&")) {
			if (pair.startsWith("cardholder=")) {
				// URLDecoder turns "+" into a space, so a literal "+" must arrive as %2B to
				// survive the round trip.
				holder = URLDecoder.decode(pair.substring("cardholder=".length()), "UTF-8");
			}
		}
		assertEquals("Anna & Jörg + Co", holder);
	}
}
