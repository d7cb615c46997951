/*
 * Collects the holder, bank and address data for a SEPA account, checks every field against its
 * validator, and posts the account as JSON to the mandate endpoint for the given customer. A
 * returned mandate id is set on the account, which is then held in sepaAccount while the mandate
 * text is shown on a second screen for acceptance. onActivityResult hands the account back to the
 * caller only when that screen reports RESULT_OK. sepaAccount is carried through recreation in the
 * instance state, so that result can still be matched.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.SepaAccount;
import de.velsaren.android.data.SepaResponse;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.views.ValidateEditText;

import java.util.regex.Pattern;

/**
 * Takes the bank account for a SEPA direct debit, gets the mandate for it from the shop and shows
 * the mandate text (SingleFragmentActivity ACCEPT_SEPA). Once the customer accepts it, the account
 * with its mandate id is returned as "sepa_account" with RESULT_OK.
 */
public class NewSepaAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tags the start of the acceptance screen so onActivityResult reacts only to its result.
     */
    private static final int REQUEST_CODE_ACCEPT_SEPA = 100;

    /**
     * Country code, check digits and up to 30 letters or digits, in groups split by single blanks.
     */
    private static final Pattern IBAN_PATTERN = Pattern.compile("[A-Za-z]{2}[0-9]{2}( ?[A-Za-z0-9]){11,30}");
    /**
     * Six letters, then two letters or digits, then optionally three more, so 8 or 11 characters,
     * e.g. AAAABB12 or AAAABB12XYZ.
     */
    private static final Pattern BIC_PATTERN = Pattern.compile("[A-Za-z]{6}[A-Za-z0-9]{2}([A-Za-z0-9]{3})?");

    /**
     * Read from the intent in onCreate; it supplies the prefilled values and the id in the mandate
     * path.
     */
    private Customer customer;
    /**
     * The account sent for the mandate, kept until the mandate is accepted.
     */
    private SepaAccount sepaAccount;

    private ValidateEditText etFirstName;
    private ValidateEditText etLastName;
    private ValidateEditText etCompany;
    private ValidateEditText etIban;
    private ValidateEditText etBic;
    private ValidateEditText etStreet;
    private ValidateEditText etZip;
    private ValidateEditText etCity;
    private ValidateEditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // EditPaymentActivity starts this screen only when it has the customer.
        customer = (Customer) getIntent().getSerializableExtra("customer");
        if (savedInstanceState != null) {
            // Restores an account whose mandate arrived before recreation, so an acceptance result
            // that comes in afterwards still finds it.
            sepaAccount = (SepaAccount) savedInstanceState.getSerializable("sepa_account");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_new_sepa_account);

        etFirstName = (ValidateEditText) findViewById(R.id.et_first_name);
        // Company and BIC get 0 where the other fields get 1; the account built on save also sets
        // those two only when they are not empty.
        etFirstName.initInputValidator(null, 1, null);
        etLastName = (ValidateEditText) findViewById(R.id.et_last_name);
        etLastName.initInputValidator(null, 1, null);
        etCompany = (ValidateEditText) findViewById(R.id.et_company);
        etCompany.initInputValidator(null, 0, null);
        etIban = (ValidateEditText) findViewById(R.id.et_iban);
        etIban.initInputValidator(IBAN_PATTERN, 1, null);
        etBic = (ValidateEditText) findViewById(R.id.et_bic);
        etBic.initInputValidator(BIC_PATTERN, 0, null);
        etStreet = (ValidateEditText) findViewById(R.id.et_street_and_homenumber);
        etStreet.initInputValidator(null, 1, null);
        etZip = (ValidateEditText) findViewById(R.id.et_postal_code);
        etZip.initInputValidator(null, 1, null);
        etCity = (ValidateEditText) findViewById(R.id.et_city);
        etCity.initInputValidator(null, 1, null);
        etEmail = (ValidateEditText) findViewById(R.id.et_email);
        etEmail.initInputValidator(Patterns.EMAIL_ADDRESS, 1, null);

        // The account holder and the e-mail address start as the customer's, the address as the
        // billing address.
        if (savedInstanceState == null) {
            // Runs only on first creation; after a recreation the views bring back the user's
            // edits, which these calls would overwrite.
            etFirstName.setText(customer.getFirstName());
            etLastName.setText(customer.getLastName());
            etEmail.setText(customer.getEmail());
            Customer.CustomerAddress billingAddress = customer.getBillingAddress();
            // Without a billing address, street, postal code and city stay empty for the user to
            // fill in.
            if (billingAddress != null) {
                etStreet.setText(billingAddress.getStreet());
                etZip.setText(billingAddress.getZip());
                etCity.setText(billingAddress.getCity());
            }
        }

        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null until a mandate id has arrived.
        outState.putSerializable("sepa_account", sepaAccount);
    }

    @Override
    public void doOnOrientationChange() {
    }

    @Override
    public void onClick(View v) {
        // Only the save button is given this listener.
        switch (v.getId()) {
            case R.id.btn_save:
                onSaveClicked();
                break;
        }
    }

    /**
     * Returns with no request when any field is invalid. Otherwise it builds the account from the
     * trimmed input and posts it, and the reply decides whether the acceptance screen opens.
     */
    private void onSaveClicked() {
        // Every field is checked, so each one shows its own error at once.
        boolean validFirstName = etFirstName.isInputValid(true);
        boolean validLastName = etLastName.isInputValid(true);
        boolean validCompany = etCompany.isInputValid(true);
        boolean validIban = etIban.isInputValid(true);
        boolean validBic = etBic.isInputValid(true);
        boolean validStreet = etStreet.isInputValid(true);
        boolean validZip = etZip.isInputValid(true);
        boolean validCity = etCity.isInputValid(true);
        boolean validEmail = etEmail.isInputValid(true);

        if (!(validFirstName && validLastName && validCompany && validIban && validBic && validStreet && validZip && validCity && validEmail)) {
            return;
        }

        final SepaAccount account = new SepaAccount();
        account.setSepaAccountHolderFirstName(etFirstName.getText().toString().trim());
        account.setSepaAccountHolderLastName(etLastName.getText().toString().trim());
        String company = etCompany.getText().toString().trim();
        // An empty company leaves the field null, which Gson leaves out of the JSON by default;
        // the BIC below works the same way.
        if (company.length() > 0) {
            account.setSepaCompany(company);
        }
        // Blanks anywhere are dropped and letters uppercased, e.g. "de12 3456 7890 1234" becomes
        // "DE12345678901234"; the pattern allows the blanks, but the request gets the compact
        // form.
        account.setSepaIban(etIban.getText().toString().replace(" ", "").toUpperCase());
        String bic = etBic.getText().toString().trim();
        if (bic.length() > 0) {
            account.setSepaBic(bic.toUpperCase());
        }
        account.setSepaStreet(etStreet.getText().toString().trim());
        account.setSepaZipcode(etZip.getText().toString().trim());
        account.setSepaCity(etCity.getText().toString().trim());
        account.setSepaEmail(etEmail.getText().toString().trim());

        NetworkRequest<SepaResponse> networkRequest = new NetworkRequest<SepaResponse>(SepaResponse.class,
                "/sepa-mandate/" + customer.getCustomerId(), NetworkRequest.HttpMethod.POST, NetworkRequest.ContentType.JSON,
                new Gson().toJson(account), getString(R.string.sending_data_undefined),
                new OnNetworkRequestCompletedListener<SepaResponse>() {
                    @Override
                    public void onNetworkRequestCompleted(NetworkResponse<SepaResponse> response) {
                        // With no parsed body nothing follows: sepaAccount keeps its earlier value
                        // and the form stays open.
                        SepaResponse sepaResponse = response.getResponseObject();
                        if (sepaResponse != null) {
                            account.setMandateId(sepaResponse.getMandateId());
                            // Stored before the acceptance screen starts, so onActivityResult and
                            // the saved instance state both see the account with its mandate id.
                            sepaAccount = account;

                            Intent intent = new Intent(NewSepaAccountActivity.this, SingleFragmentActivity.class);
                            intent.putExtra("single_fragment_type", SingleFragmentActivity.SingleFragmentType.ACCEPT_SEPA);
                            intent.putExtra("html", sepaResponse.getMandateText());
                            startActivityForResult(intent, REQUEST_CODE_ACCEPT_SEPA);
                        }
                    }
                });
        // A new manager is made for each save.
        NetworkManager networkManager = new NetworkManager(this);
        networkManager.doHttpRequest(networkRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without acceptance the form stays open.
        if (requestCode == REQUEST_CODE_ACCEPT_SEPA && resultCode == RESULT_OK && sepaAccount != null) {
            // The sepaAccount check keeps a result that arrives without a mandated account from
            // closing the screen with no account.
            Intent result = new Intent();
            result.putExtra("sepa_account", sepaAccount);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
