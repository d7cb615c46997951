/*
 * Runs the registration from LoginOverviewActivity. register opens it for a result, enters the
 * email on the first step, then fills the salutation, names, password and terms on the second step
 * and submits. The tests then check three outcomes. A new email creates the account, logs in and
 * passes RESULT_OK back to the overview. An email already registered shows the server's error, and
 * a salutation left unpicked shows a hint; in both of these cases nobody is logged in.
 */
package de.velsaren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.data.Customer;
import de.velsaren.android.fragments.registration.RegistrationStepThree;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration in its three steps, started from the login overview.
 */
public class RegistrationTest extends ShopTestCase {

	/**
	 * Kept in fields so a test can hand the result back to the same overview that started the
	 * registration.
	 */
	private LoginOverviewActivity overview;
	private ShadowActivity.IntentForResult started;

	/** Opens the registration from the overview and fills in both steps, salutation 0 left unpicked. */
	private RegistrationActivity register(String email, int salutation) {
		overview = Robolectric.buildActivity(LoginOverviewActivity.class).setup().get();
		overview.findViewById(R.id.btn_register).performClick();
		// The register button starts the registration for a result with request code 100, and that
		// intent is reused to build the activity.
		started = shadowOf(overview).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, started.intent).setup().get();

		((EditText) registration.findViewById(R.id.et_email)).setText(email);
		registration.findViewById(R.id.btn).performClick();
		// Running the main looper's queued tasks lets the first step hand over to the second
		// before the second step's fields are looked up.
		shadowOf(Looper.getMainLooper()).idle();

		((Spinner) registration.findViewById(R.id.spinner)).setSelection(salutation);
		((EditText) registration.findViewById(R.id.et_first_name)).setText("Lena");
		((EditText) registration.findViewById(R.id.et_last_name)).setText("Wolf");
		((EditText) registration.findViewById(R.id.et_password)).setText("Dornfelder7");
		((CheckBox) registration.findViewById(R.id.cb_terms_aggreement)).setChecked(true);
		// The same btn id is the submit button on both steps.
		registration.findViewById(R.id.btn).performClick();
		return registration;
	}

	@Test
	public void registrationCreatesTheAccountAndLogsIn() {
		RegistrationActivity registration = register("lena.wolf@example.com", 2);
		// Step three in the content frame marks the account as created.
		waitFor("step three", () -> registration.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content) instanceof RegistrationStepThree);

		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
		// The new customer id comes from the preferences after login; the customer is then fetched
		// directly through NetworkUtil to compare what was stored.
		int customerId = AppPreferences.getInstance().getCustomerId(registration);
		Customer customer = (Customer) new NetworkUtil(null).doHttpRequest(new NetworkRequest<Customer>(Customer.class, "/customer/" + customerId,
				NetworkRequest.HttpMethod.GET, "", null)).getResponseObject();
		assertEquals("lena.wolf@example.com", customer.getEmail());
		assertEquals("Wolf", customer.getLastName());
		// Salutation 2 of the spinner is stored as the gender female.
		assertEquals("female", customer.getGender());

		// Handing RESULT_OK for the started intent back to the overview must finish it.
		shadowOf(overview).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(overview.isFinishing());
	}

	@Test
	public void existingEmailShowsTheServersError() {
		// Uses the EMAIL of the test case, which the server reports as already registered.
		RegistrationActivity registration = register(EMAIL, 1);
		// Waits through LoginTest's helper for the dialog of R.string.error, whose message must
		// carry the server's text.
		AlertDialog dialog = LoginTest.waitForDialog(R.string.error);

		assertTrue(shadowOf(dialog).getMessage().toString().contains("bereits registriert"));
		// The registration stays open and no login happens, so the email can be changed and sent
		// again.
		assertFalse(registration.isFinishing());
		assertFalse(AppPreferences.getInstance().isLoggedIn(registration));
	}

	@Test
	public void salutationMustBePicked() {
		// Index 0 of the spinner means no salutation is picked.
		RegistrationActivity registration = register("lena.wolf@example.com", 0);
		AlertDialog dialog = LoginTest.waitForDialog(R.string.hint);

		assertEquals(registration.getString(R.string.registration_choose_salutation), shadowOf(dialog).getMessage().toString());
		assertFalse(AppPreferences.getInstance().isLoggedIn(registration));
	}
}
