package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Patterns;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.Customer;
import de.velsaren.android.fragments.registration.RegistrationStepOne;
import de.velsaren.android.fragments.registration.RegistrationStepThree;
import de.velsaren.android.fragments.registration.RegistrationStepTwo;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.LoginHelper;
import de.velsaren.android.utils.Utilities;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * Registers a new customer in three steps: the e-mail address (step one), name, salutation,
 * password and terms (step two), then creates the account, logs in and shows step three. Returns
 * RESULT_OK once the new customer is logged in.
 */
public class RegistrationActivity extends BaseActivity {

    /**
     * Set by step one and needed by step two and the login, so it is kept in the saved state.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_registration);

        if (savedInstanceState == null) {
            // Only on a first start; after recreation the FragmentManager restores the shown step.
            // Step one has no back stack entry, so back from it leaves the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, new RegistrationStepOne()).commit();
        } else {
            email = savedInstanceState.getString("email");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("email", email);
    }

    @Override
    public void doOnOrientationChange() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_login_registration, menu);
        return true;
    }

    /**
     * Called by step one. A valid address leads to step two; back returns to step one.
     */
    public void onEmailEntered(EditText etEmail) {
        if (Utilities.isInputValid(etEmail, Patterns.EMAIL_ADDRESS)) {
            // Stored trimmed; the request and the login both use this value.
            email = etEmail.getText().toString().trim();
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, new RegistrationStepTwo())
                    .addToBackStack(null).commit();
        }
    }

    /**
     * Called by step two. Every field is checked so each shows its own error; the salutation and
     * the terms are reported in a dialog. Spinner position 0 is Mr, 1 is Mrs.
     */
    public void onRemainingDataEntered(EditText etFirstName, EditText etLastName, EditText etPassword, Spinner sSalutation, CheckBox cbTerms) {
        boolean validFirstName = Utilities.isInputValid(etFirstName, null);
        boolean validLastName = Utilities.isInputValid(etLastName, null);
        boolean validPassword = Utilities.isInputValid(etPassword, null);
        // Position 0 is the salutation caption, so none picked gives INVALID_POSITION (-1), Mr 0
        // and Mrs 1.
        int salutation = sSalutation.getSelectedItemPosition() - 1;

        // The text fields are checked first, so the salutation and terms dialogs appear only once
        // those fields are valid.
        if (!validFirstName || !validLastName || !validPassword) {
            return;
        }
        if (salutation == AdapterView.INVALID_POSITION) {
            new AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.registration_choose_salutation)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }
        if (!cbTerms.isChecked()) {
            new AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.terms_not_accepted)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }

        // Not trimmed, so the account is created and logged into with exactly what was typed.
        final String password = etPassword.getText().toString();
        HashMap<String, String> customerUpload = new HashMap<String, String>();
        customerUpload.put("email", email);
        customerUpload.put("first_name", etFirstName.getText().toString().trim());
        customerUpload.put("last_name", etLastName.getText().toString().trim());
        customerUpload.put("password", password);
        // After the shift above, 0 is Mr and is sent as "male"; any other picked position is sent
        // as "female".
        customerUpload.put("gender", salutation == 0 ? "male" : "female");

        // A 400 (e.g. the e-mail exists) gets NetworkManager's dialog with the server's message.
        NetworkRequest<Customer> networkRequest = new NetworkRequest<Customer>(Customer.class, "/customer", NetworkRequest.HttpMethod.POST,
                NetworkRequest.ContentType.JSON, new Gson().toJson(customerUpload), getString(R.string.sending_data_undefined),
                new OnNetworkRequestCompletedListener<Customer>() {
                    @Override
                    public void onNetworkRequestCompleted(NetworkResponse<Customer> response) {
                        // Only a 200 with a customer in the body leads to the login; otherwise
                        // step two stays open.
                        if (response.getStatusCode() == HttpURLConnection.HTTP_OK && response.getResponseObject() != null) {
                            login(password);
                        }
                    }
                });
        NetworkManager networkManager = new NetworkManager(this);
        networkManager.doHttpRequest(networkRequest);
    }

    /**
     * Logs the new customer in (full login) and, on success, shows step three without a way back
     * to the form.
     */
    private void login(String password) {
        final LoginHelper loginHelper = new LoginHelper(this, false);
        loginHelper.login(email, password, new Runnable() {
            @Override
            public void run() {
                if (loginHelper.isSuccess()) {
                    // Set before step three is shown, so leaving the activity from step three
                    // still reports the new login.
                    setResult(RESULT_OK);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Empties the back stack, so back from step three cannot return to the form.
                    fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    Fragment stepThree = new RegistrationStepThree();
                    // The login may finish after the state was saved, where a plain commit would
                    // throw IllegalStateException.
                    fragmentManager.beginTransaction().replace(R.id.fl_fragment_content, stepThree).commitAllowingStateLoss();
                }
            }
        });
    }
}
