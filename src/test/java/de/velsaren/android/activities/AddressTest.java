/*
 * Each test logs the seed customer in, drives the address screens through Robolectric and checks
 * the outcome against the customer read back from the server. Screens started for a result are
 * chained by hand: the started intent is taken from the caller's shadow, the next activity is
 * built from it, and its result code is later fed back with receiveResult. Saves go over the
 * network, so the tests wait for a screen to finish before reading the server.
 */
package de.velsaren.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The customer's addresses, edited from the profile: add, packstation, default, delete.
 */
public class AddressTest extends ShopTestCase {

	/** The logged-in customer as the stand-in has it now. */
	static Customer customerAtShop() {
		// The customer is fetched anew on each call, so assertions see the server's state after a
		// save rather than the customer the screen was given.
		return (Customer) new NetworkUtil(null).doHttpRequest(new NetworkRequest<Customer>(Customer.class, "/customer/" + CUSTOMER_ID,
				NetworkRequest.HttpMethod.GET, "", null)).getResponseObject();
	}

	/** The address list for the shipping address, with the intent the profile builds. */
	private static EditAddressActivity editShippingAddress() {
		login();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class).putExtra("customer", customerAtShop())
				.putExtra("address_type", EditAddressActivity.AddressType.SHIPPING_ADDRESS);
		// setup() drives the activity to resumed, so its address list is filled when it is
		// returned.
		return Robolectric.buildActivity(EditAddressActivity.class, intent).setup().get();
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Street and phone are left empty so that each test fills them as it needs.
	 */
	private static NewAddressActivity newShippingAddress() {
		EditAddressActivity edit = editShippingAddress();
		edit.findViewById(R.id.btn_add_address).performClick();
		NewAddressActivity add = Robolectric.buildActivity(NewAddressActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
		fill(add, R.id.et_first_name, "Anna");
		fill(add, R.id.et_last_name, "Becker");
		fill(add, R.id.et_postal_code, "80331");
		fill(add, R.id.et_city, "München");
		return add;
	}

	@Test
	public void newAddressFromTheProfileBecomesThePostalAddress() {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("menu_entry", MainActivity.DrawerMenuEntry.MY_PROFILE)).setup().get();
		TextView postal = (TextView) main.findViewById(R.id.tv_my_postal_address);
		// The profile loads over the network; the postal text shows the seed street once it
		// arrives.
		waitFor("profile", () -> postal.getText().toString().contains("Hauptstraße 5"));

		postal.performClick();
		Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		EditAddressActivity edit = Robolectric.buildActivity(EditAddressActivity.class, editIntent).setup().get();
		edit.findViewById(R.id.btn_add_address).performClick();
		Intent addIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
		NewAddressActivity add = Robolectric.buildActivity(NewAddressActivity.class, addIntent).setup().get();
		fill(add, R.id.et_first_name, "Anna");
		fill(add, R.id.et_last_name, "Becker");
		fill(add, R.id.et_street_and_homenumber, "Gartenweg 3");
		fill(add, R.id.et_postal_code, "80331");
		fill(add, R.id.et_city, "München");
		fill(add, R.id.et_phone_number, "089 123456");
		add.findViewById(R.id.btn_save).performClick();
		waitFor("address saved", add::isFinishing);

		// Passing the new screen's result to the list finishes the list, and the list's result in
		// turn makes the profile reload.
		shadowOf(edit).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
		assertTrue(edit.isFinishing());
		shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), null);
		waitFor("reloaded profile", () -> postal.getText().toString().contains("Gartenweg 3"));
		// The new address replaces only the postal address; billing keeps the seed address.
		assertTrue(((TextView) main.findViewById(R.id.tv_my_billing_address)).getText().toString().contains("Hauptstraße 5"));
	}

	@Test
	public void packstationNeedsStationAndPostNumber() {
		NewAddressActivity add = newShippingAddress();
		CheckBox packstation = (CheckBox) add.findViewById(R.id.cb_is_freight_station);
		EditText street = (EditText) add.findViewById(R.id.et_street_and_homenumber);
		EditText postNumber = (EditText) add.findViewById(R.id.et_additional_address);
		street.setText("Gartenweg 3");

		// Checking packstation clears the street field and turns it into the station number field.
		packstation.performClick();
		assertEquals("", street.getText().toString());
		assertEquals(add.getString(R.string.freight_station_number_required), street.getHint().toString());
		street.setText("123");
		// With a station number but no post number, only the post number field gets an error.
		add.findViewById(R.id.btn_save).performClick();
		assertNotNull("the post number is required", postNumber.getError());
		assertNull(street.getError());

		postNumber.setText("12345678");
		add.findViewById(R.id.btn_save).performClick();
		waitFor("address saved", add::isFinishing);
		Customer.CustomerAddress saved = customerAtShop().getShippingAddress();
		assertEquals(1, saved.getIsPackstation());
		// The saved fields carry the labels in front of the entered numbers.
		assertEquals(add.getString(R.string.packstation) + " 123", saved.getStreet());
		assertEquals(add.getString(R.string.post_number) + " 12345678", saved.getAddressAddition());
	}

	@Test
	public void tappingAnAddressMakesItTheDefault() {
		EditAddressActivity edit = editShippingAddress();
		ListView list = (ListView) edit.findViewById(R.id.list_view);
		// Row 0 is the current default and cannot be clicked.
		assertFalse("the default is not selectable", list.getAdapter().isEnabled(0));

		list.performItemClick(list.getChildAt(1), 1, 0);
		// Choosing another row saves it as the default and closes the list.
		waitFor("default changed", edit::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Customer customer = customerAtShop();
		// Shipping now points at the second address, while billing stays on the first.
		assertEquals(2002, customer.getShippingAddress().getAddressId());
		assertEquals(2001, customer.getBillingAddress().getAddressId());
	}

	@Test
	public void overflowDeleteRemovesTheAddress() {
		EditAddressActivity edit = editShippingAddress();
		ListView list = (ListView) edit.findViewById(R.id.list_view);

		// The row's overflow button opens a popup window whose delete button removes the address.
		list.getChildAt(1).findViewById(R.id.btn_overflow).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
		waitFor("address deleted", () -> list.getAdapter().getCount() == 1);

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Customer.CustomerAddress[] addresses = customerAtShop().getAddresses();
		assertEquals(1, addresses.length);
		// Only the former default, the first address, remains.
		assertEquals(2001, addresses[0].getAddressId());
	}
}
