/*
 * Calls NetworkUtil.doHttpRequest directly against the shop server the tests run against and
 * checks the NetworkResponse it builds: the status code, parsed object, raw body and transport
 * exception. An error status from the server keeps the body, with a null object and no exception,
 * while a refused connection yields status 0 with the exception. It also covers the session cookie
 * across new clients, the parsing of payment options and saving a PDF reply to a file.
 */
package de.velsaren.android.network;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.ForgotPasswordActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.CreditCardType;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.Payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP client behind NetworkManager, against the shop stand-in.
 */
public class NetworkUtilTest extends ShopTestCase {

	@Test
	public void sessionCookieOfTheLoginReachesLaterCustomerCallsAlsoAfterARestart() {
		// Without a session, the customer call is refused with 403.
		assertEquals(403, get(Customer.class, "/customer/" + CUSTOMER_ID).getStatusCode());
		login();
		// a new client, as after a restart of the app, still sends the session kept by the login
		NetworkResponse<Customer> response = get(Customer.class, "/customer/" + CUSTOMER_ID);
		assertEquals(200, response.getStatusCode());
		assertEquals(EMAIL, response.getResponseObject().getEmail());
	}

	@Test
	public void errorRepliesKeepTheBodyAndGiveNoObject() {
		NetworkResponse<Object> notFound = get(Object.class, "/nothing/here");
		assertEquals(404, notFound.getStatusCode());
		assertNull(notFound.getResponseObject());
		// An HTTP error status is not a network exception; that field is set when no reply
		// arrives, as the refused-connection test shows.
		assertNull(notFound.getNetworkException());
		// The body doubles as the failure message, so a mismatch shows what came back.
		assertTrue(notFound.getResponseBody().toString(), notFound.getResponseBody().toString().contains("Unbekannt: GET /api/nothing/here"));

		// A 400 keeps the server's JSON error text verbatim in the body while the object stays
		// null.
		NetworkResponse<Object> badRequest = get(Object.class, "/password/username/niemand@example.com");
		assertEquals(400, badRequest.getStatusCode());
		assertNull(badRequest.getResponseObject());
		assertEquals("{\"errors\":{\"username\":[\"Zu dieser E-Mail-Adresse gibt es kein Kundenkonto.\"]}}", badRequest.getResponseBody().toString());
	}

	@Test
	public void paymentsParseWhenTheOptionsOfAMethodAreAnEmptyList() {
		login();
		Payment[] payments = get(Payment[].class, "/payments/" + CUSTOMER_ID).getResponseObject();
		assertEquals(5, payments.length);
		assertEquals(Payment.PaymentCode.PAYONECREDITCARD, payments[0].getCode());
		assertEquals("Visa", payments[0].getOptions().getCardTypes().get(CreditCardType.VISA));
		assertEquals(Payment.PaymentCode.PREPAYMENT, payments[4].getCode());
		// The last of the five, prepayment, is the method whose options the test name describes as
		// an empty list; they parse to null, while the other methods keep their maps.
		assertNull(payments[4].getOptions());
		assertEquals("ING", payments[3].getOptions().getBankTypes().get("ING_BANK"));
	}

	@Test
	public void fileReplySavesThePdf() throws Exception {
		ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		String domain = RuntimeEnvironment.getApplication().getString(R.string.api_base_url).replaceFirst("/api$", "");
		NetworkRequest<File> request = new NetworkRequest<File>(File.class, domain, "/get-product-pdf/id/101", NetworkRequest.HttpMethod.GET, "", null);
		// With the PDF accept value, the reply is written to a file instead of being parsed.
		request.setAcceptValue(Constants.AcceptValue.PDF);

		NetworkResponse<File> response = new NetworkUtil(activity).doHttpRequest(request);
		assertEquals(200, response.getStatusCode());
		// The file is named after the product id.
		assertEquals("101.pdf", response.getResponseObject().getName());
		byte[] expected;
		// Fetches the same PDF directly, without NetworkUtil, as the reference bytes.
		try (InputStream in = new URL(domain + "/get-product-pdf/id/101").openStream()) {
			expected = in.readAllBytes();
		}
		// ISO-8859-1 maps each byte to one char, so any first five bytes can be checked for the
		// "%PDF" header.
		assertTrue(new String(expected, 0, 5, "ISO-8859-1").startsWith("%PDF"));
		assertArrayEquals(expected, Files.readAllBytes(response.getResponseObject().toPath()));
	}

	@Test
	public void refusedConnectionGivesStatusZeroWithTheException() throws Exception {
		// Port 0 takes a free port, and closing it leaves one that refuses connections.
		ServerSocket socket = new ServerSocket(0);
		String server = "http://localhost:" + socket.getLocalPort() + "/api";
		socket.close();
		NetworkResponse<Customer> response = new NetworkUtil(null).doHttpRequest(
				new NetworkRequest<Customer>(Customer.class, server, "/customer/1", NetworkRequest.HttpMethod.GET, "", null));
		// No reply gives status 0, which no HTTP response carries.
		assertEquals(0, response.getStatusCode());
		assertNull(response.getResponseObject());
		assertTrue(response.getNetworkException() instanceof ConnectException);
	}

	@SuppressWarnings("unchecked")
	private static <T> NetworkResponse<T> get(Class<T> type, String url) {
		// A request without a domain goes to the app's default API base; a null context serves for
		// parsed replies.
		return new NetworkUtil(null).doHttpRequest(new NetworkRequest<T>(type, url, NetworkRequest.HttpMethod.GET, "", null));
	}
}
