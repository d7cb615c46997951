/*
 * Tests the payment method screens. editPayment logs in, fetches the payments and the customer
 * from the shop and builds the payment list with them as extras. Tests add a card via saveCard,
 * delete one through a row's overflow popup, or choose the SEPA or iDEAL row by its text with
 * clickRow. Results go back through receiveResult with the intent each screen was built from. What
 * the shop stored is checked through AddressTest.customerAtShop.
 */
package de.velsaren.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.data.CreditCardType;
import de.velsaren.android.data.Payment;
import de.velsaren.android.data.SepaAccount;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The payment methods: add a card through the gateway check, delete one, SEPA mandate, iDEAL bank.
 */
public class PaymentTest extends ShopTestCase {

	/** The payment list as the order page opens it: the customer and all payments of the shop. */
	private static EditPaymentActivity editPayment() {
		// The payments request needs the logged-in customer.
		login();
		// The list gets the extras the order page passes: the customer, and all payments as an
		// ArrayList, which is Serializable.
		Payment[] payments = (Payment[]) new NetworkUtil(null).doHttpRequest(new NetworkRequest<Payment[]>(Payment[].class, "/payments/" + CUSTOMER_ID,
				NetworkRequest.HttpMethod.GET, "", null)).getResponseObject();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditPaymentActivity.class).putExtra("customer", AddressTest.customerAtShop())
				.putExtra("payments", new ArrayList<Payment>(Arrays.asList(payments)));
		return Robolectric.buildActivity(EditPaymentActivity.class, intent).setup().get();
	}

	/** Clicks the row whose text starts so and returns the started intent. */
	private static ShadowActivity.IntentForResult clickRow(Activity activity, String text) {
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row is either a plain TextView or a layout holding one with id text_view.
			TextView row = list.getChildAt(i) instanceof TextView ? (TextView) list.getChildAt(i) : (TextView) list.getChildAt(i).findViewById(R.id.text_view);
			if (row.getText().toString().startsWith(text)) {
				// Only attached children are searched, so the row must be on screen; the first
				// match is clicked.
				list.performItemClick(list.getChildAt(i), i, 0);
				return shadowOf(activity).getNextStartedActivityForResult();
			}
		}
		// No shown row starts with the text.
		throw new AssertionError("no row " + text);
	}

	/** Fills the card form, expiring in March two years on, and saves. */
	private static NewCreditCardActivity saveCard(Intent intent, String number) {
		NewCreditCardActivity card = Robolectric.buildActivity(NewCreditCardActivity.class, intent).setup().get();
		Spinner type = (Spinner) card.findViewById(R.id.dropdown_credit_card_type);
		for (int i = 0; i < type.getCount(); i++) {
			// Enum values compare by identity; if several positions matched, the last would stay
			// selected.
			if (type.getItemAtPosition(i) == CreditCardType.MASTERCARD) {
				type.setSelection(i);
			}
		}
		((EditText) card.findViewById(R.id.et_credit_card_owner)).setText("Anna Becker");
		((EditText) card.findViewById(R.id.et_credit_card_number)).setText(number);
		((EditText) card.findViewById(R.id.et_security_code)).setText("123");
		// The expiry is set through the date dialog; only month and year appear in the MM/yy text.
		card.findViewById(R.id.tv_expire_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		int year = Calendar.getInstance().get(Calendar.YEAR) + 2;
		dialog.updateDate(year, Calendar.MARCH, 1);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted UI work so the expiry text is set before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Two-digit year, e.g. a year ending in 07 gives 03/07.
		assertEquals(String.format("03/%02d", year % 100), ((TextView) card.findViewById(R.id.tv_expire_date)).getText().toString());
		// The card check runs asynchronously, so callers wait for finishing or an error dialog.
		card.findViewById(R.id.btn_save).performClick();
		return card;
	}

	@Test
	public void cardAddedThroughTheGatewayIsTheProfilesPaymentMethod() {
		login();
		// The menu_entry extra opens the profile directly.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("menu_entry", MainActivity.DrawerMenuEntry.MY_PROFILE)).setup().get();
		TextView method = (TextView) main.findViewById(R.id.tv_my_payment_method);
		waitFor("profile", () -> method.getText().toString().equals("Visa - 411111******1111"));
		method.performClick();
		Intent paymentIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		EditPaymentActivity payment = Robolectric.buildActivity(EditPaymentActivity.class, paymentIntent).setup().get();
		payment.findViewById(R.id.btn_add_credit_card).performClick();
		Intent cardIntent = shadowOf(payment).getNextStartedActivityForResult().intent;

		// A number the gateway accepts.
		NewCreditCardActivity card = saveCard(cardIntent, "5555555555554444");
		waitFor("card saved", card::isFinishing);

		// The card screen returns no data; the payment list then puts the card code in its own
		// result.
		shadowOf(payment).receiveResult(cardIntent, shadowOf(card).getResultCode(), null);
		assertEquals(Payment.PaymentCode.PAYONECREDITCARD, shadowOf(payment).getResultIntent().getSerializableExtra("payment_code"));
		shadowOf(main).receiveResult(paymentIntent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		// The profile reloads after the result and shows the new card, and the shop now holds two
		// cards.
		waitFor("reloaded profile", () -> method.getText().toString().equals("MasterCard - 555555******4444"));
		assertEquals(2, AddressTest.customerAtShop().getPayment().getCc().length);
	}

	@Test
	public void invalidCardNumberIsRefusedByTheGateway() {
		EditPaymentActivity payment = editPayment();
		payment.findViewById(R.id.btn_add_credit_card).performClick();

		// Differs from the accepted number only in the last digit, so the gateway refuses it.
		NewCreditCardActivity card = saveCard(shadowOf(payment).getNextStartedActivityForResult().intent, "5555555555554445");
		AlertDialog dialog = LoginTest.waitForDialog(R.string.error);

		assertEquals(card.getString(R.string.coul_not_save_credit_card), shadowOf(dialog).getMessage().toString());
		assertFalse(card.isFinishing());
		// Nothing was stored: still one card.
		assertEquals(1, AddressTest.customerAtShop().getPayment().getCc().length);
	}

	@Test
	public void overflowDeleteRemovesTheCard() {
		EditPaymentActivity payment = editPayment();
		ListView list = (ListView) payment.findViewById(R.id.list_view);
		int rows = list.getAdapter().getCount();

		list.getChildAt(0).findViewById(R.id.btn_overflow).performClick();
		// The overflow button opens a popup window; its delete button is found in the app's latest
		// popup.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_delete).performClick();
		// The list shrinks by one once the shop has deleted the card.
		waitFor("card deleted", () -> list.getAdapter().getCount() == rows - 1);

		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
		assertEquals(0, AddressTest.customerAtShop().getPayment().getCc().length);
	}

	@Test
	public void sepaMandateIsAcceptedAndReturned() {
		EditPaymentActivity payment = editPayment();
		ShadowActivity.IntentForResult sepaStart = clickRow(payment, "SEPA");
		NewSepaAccountActivity sepa = Robolectric.buildActivity(NewSepaAccountActivity.class, sepaStart.intent).setup().get();
		// The SEPA form is filled in from the customer's address.
		assertEquals("Hauptstraße 5", ((EditText) sepa.findViewById(R.id.et_street_and_homenumber)).getText().toString());
		((EditText) sepa.findViewById(R.id.et_iban)).setText("de89 3704 0044 0532 0130 00");
		sepa.findViewById(R.id.btn_save).performClick();

		// Saving starts the mandate screen only after its request has answered.
		waitFor("mandate", () -> shadowOf(sepa).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult acceptStart = shadowOf(sepa).getNextStartedActivityForResult();
		assertEquals(SingleFragmentActivity.SingleFragmentType.ACCEPT_SEPA, acceptStart.intent.getSerializableExtra("single_fragment_type"));
		// The mandate text shows the typed IBAN upper-cased in its groups; the returned account
		// stores it without spaces.
		assertTrue(acceptStart.intent.getStringExtra("html").contains("DE89 3704 0044 0532 0130 00"));
		SingleFragmentActivity accept = Robolectric.buildActivity(SingleFragmentActivity.class, acceptStart.intent).setup().get();
		accept.findViewById(R.id.btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(accept).getResultCode());

		shadowOf(sepa).receiveResult(acceptStart.intent, Activity.RESULT_OK, shadowOf(accept).getResultIntent());
		SepaAccount account = (SepaAccount) shadowOf(sepa).getResultIntent().getSerializableExtra("sepa_account");
		assertEquals("DE89370400440532013000", account.getSepaIban());
		// The mandate id begins with VW- and the customer id.
		assertTrue(account.getMandateId().startsWith("VW-" + CUSTOMER_ID + "-"));
		shadowOf(payment).receiveResult(sepaStart.intent, Activity.RESULT_OK, shadowOf(sepa).getResultIntent());
		assertEquals(Payment.PaymentCode.PAYONESEPA, shadowOf(payment).getResultIntent().getSerializableExtra("payment_code"));
		// The payment list finishes once a method has been chosen.
		assertTrue(payment.isFinishing());
	}

	@Test
	public void idealBankIsChosenAndReturned() {
		EditPaymentActivity payment = editPayment();
		ShadowActivity.IntentForResult idealStart = clickRow(payment, "iDEAL");
		SelectIdealAccountActivity ideal = Robolectric.buildActivity(SelectIdealAccountActivity.class, idealStart.intent).setup().get();

		// Choosing a bank row finishes the screen with that bank's code.
		clickRow(ideal, "ING");
		assertTrue(ideal.isFinishing());
		assertEquals("ING_BANK", shadowOf(ideal).getResultIntent().getStringExtra("ideal_bank"));

		shadowOf(payment).receiveResult(idealStart.intent, shadowOf(ideal).getResultCode(), shadowOf(ideal).getResultIntent());
		assertEquals(Payment.PaymentCode.PAYONEIDEAL, shadowOf(payment).getResultIntent().getSerializableExtra("payment_code"));
		assertEquals("ING_BANK", shadowOf(payment).getResultIntent().getStringExtra("ideal_bank"));
	}
}
