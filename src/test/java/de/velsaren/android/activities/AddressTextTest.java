/*
 * Opens the shipping address list for the seed customer as the profile would, and checks the text
 * of each row: name, street, an optional addition line, then postal code and city, one per line.
 * The default row must match Customer.getAddressText.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkUtil;

import static org.junit.Assert.assertEquals;

/**
 * The text of an address as the address list and the profile show it (issue 8).
 */
public class AddressTextTest extends ShopTestCase {

	@Test
	public void addressRowsEndWithZipAndCityAsTheProfileText() {
		login();
		Customer customer = (Customer) new NetworkUtil(null).doHttpRequest(new NetworkRequest<Customer>(Customer.class, "/customer/" + CUSTOMER_ID,
				NetworkRequest.HttpMethod.GET, "", null)).getResponseObject();
		// as ProfileFragment starts it for the postal address
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class);
		intent.putExtra("customer", customer);
		intent.putExtra("address_type", EditAddressActivity.AddressType.SHIPPING_ADDRESS);
		EditAddressActivity activity = Robolectric.buildActivity(EditAddressActivity.class, intent).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.list_view);
		// The seed customer has two addresses.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Anna Becker\nHauptstraße 5\n10115 Berlin", rowText(list, 0));
		assertEquals("Anna Becker\nFriedrichstraße 100\nc/o Kanzlei Berg\n10117 Berlin", rowText(list, 1));
		// Row 0 is the default shipping address, so its text is compared with the profile's text
		// for it.
		assertEquals(rowText(list, 0), customer.getAddressText(customer.getShippingAddress()));
	}

	/**
	 * Calling getView with no recycled view inflates a fresh row, so the text does not depend on
	 * what the list has laid out.
	 */
	private static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_view)).getText().toString();
	}
}
