/*
 * Opens the profile page of a logged-in customer and checks two edits: the name and salutation
 * through the edit activity, and the birth date through a date dialog. Each test checks both what
 * the page shows after reloading and what the shop server stores, read back with customerAtShop.
 */
package de.velsaren.android.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.EditMyCustomerDataActivity;
import de.velsaren.android.activities.MainActivity;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile page of a logged-in customer: names and salutation, birth date.
 */
public class ProfileFragmentTest extends ShopTestCase {

	private MainActivity main;

	/**
	 * Sets main for the tests, then waits for the customer's name at the start of the data text,
	 * which shows the profile has loaded.
	 */
	private TextView openProfile() {
		login();
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("menu_entry", MainActivity.DrawerMenuEntry.MY_PROFILE)).setup().get();
		TextView customerData = (TextView) main.findViewById(R.id.tv_my_customer_data);
		waitFor("profile", () -> customerData.getText().toString().startsWith("Anna Becker"));
		return customerData;
	}

	/**
	 * Reads the customer straight from the server, past the app's screens, so the assertions see
	 * what was saved; a null context serves for a plain request, as in NetworkUtilTest.
	 */
	private static Customer customerAtShop() {
		return (Customer) new NetworkUtil(null).doHttpRequest(new NetworkRequest<Customer>(Customer.class, "/customer/" + CUSTOMER_ID,
				NetworkRequest.HttpMethod.GET, "", null)).getResponseObject();
	}

	@Test
	public void nameAndSalutationAreSavedAndShown() {
		TextView customerData = openProfile();

		customerData.performClick();
		// The click starts the edit screen for a result, and its intent builds that activity as
		// the system would.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		EditMyCustomerDataActivity edit = Robolectric.buildActivity(EditMyCustomerDataActivity.class, intent).setup().get();
		// The form opens with the current salutation selected.
		assertTrue(((RadioButton) edit.findViewById(R.id.rb_mrs)).isChecked());
		((EditText) edit.findViewById(R.id.et_first_name)).setText(" Jonas ");
		((EditText) edit.findViewById(R.id.et_last_name)).setText("Becker-Wolf");
		((RadioButton) edit.findViewById(R.id.rb_mr)).setChecked(true);
		edit.findViewById(R.id.btn_save).performClick();
		assertTrue(edit.isFinishing());

		// Hands the edit screen's result code and data back to main by hand, since separately
		// built activities do not pass results; this is what makes the profile reload.
		shadowOf(main).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor("reloaded profile", () -> customerData.getText().toString().startsWith("Jonas Becker-Wolf\n"));
		Customer customer = customerAtShop();
		// The spaces around " Jonas " are gone at the shop, so the name is trimmed before saving,
		// and choosing rb_mr stores "male".
		assertEquals("Jonas", customer.getFirstName());
		assertEquals("male", customer.getGender());
	}

	@Test
	public void birthDateIsChosenInTheDialogAndShown() {
		openProfile();
		TextView birthDate = (TextView) main.findViewById(R.id.tv_my_birthdate);
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		// The long literal keeps the product in long, because 482112000 * 1000 in int arithmetic
		// would exceed 2147483647 and overflow.
		assertEquals(format.format(new Date(482112000 * 1000L)), birthDate.getText().toString()); // the seed's dob

		birthDate.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so 4 is May and the field must read "17.05.1990".
		dialog.updateDate(1990, 4, 17);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

		waitFor("new birth date", () -> birthDate.getText().toString().equals("17.05.1990"));
		// Formats the stored seconds with the same local pattern, so the result matches the day
		// shown.
		assertEquals("17.05.1990", format.format(new Date(customerAtShop().getDob() * 1000)));
	}
}
