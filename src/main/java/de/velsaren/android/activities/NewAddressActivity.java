/*
 * Collects a new customer address in validated text fields, builds a Customer.CustomerAddress from
 * the trimmed input and posts it as JSON to "/address", closing with RESULT_OK once the server
 * answers HTTP 200. The address type read from the intent in onCreate is shared with
 * onSaveClicked. It decides whether the freight-station checkbox is offered and which default flag
 * the new address gets. The checkbox listener swaps hints and validator bounds on two fields, and
 * onSaveClicked reads the same checkbox to prefix those fields and mark the address as a
 * packstation.
 */
package de.velsaren.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.activities.EditAddressActivity.AddressType;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.views.ValidateEditText;

import javax.net.ssl.HttpsURLConnection;

public class NewAddressActivity extends BaseActivity implements View.OnClickListener {


    private CheckBox cbIsFreightStation;
    private ValidateEditText etFirstName;
    private ValidateEditText etLastName;
    private ValidateEditText etStreetAndHomenumber;
    private ValidateEditText etAdditionalAddress;
    private ValidateEditText etPostalCode;
    private ValidateEditText etCity;
    private ValidateEditText etPhoneNumber;
    /**
     * Read once from the intent extra "address_type". It stays null when the extra is missing, in
     * which case the checkbox is hidden and no default flag is set on save.
     */
    private AddressType addressType;
    private ListAdapter listAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addressType = (AddressType) getIntent().getSerializableExtra("address_type");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_new_address);

        cbIsFreightStation = (CheckBox) findViewById(R.id.cb_is_freight_station);
        // The listener uses etStreetAndHomenumber and etAdditionalAddress, which are assigned
        // further down in onCreate. It only runs when the box changes state, after onCreate has
        // assigned them.
        cbIsFreightStation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    etStreetAndHomenumber.setHint(getString(R.string.freight_station_number_required));
                    // When checked, the street field is re-initialised with bounds (3, 3) and the
                    // addition field with (6, 10). Unchecking restores the bounds (1, null) and
                    // (0, null) used in the initial setup below, so the two sets must be kept in
                    // step.
                    etStreetAndHomenumber.initInputValidator(null, 3, 3);
                    etAdditionalAddress.setHint(getString(R.string.post_number_required));
                    etAdditionalAddress.initInputValidator(null, 6, 10);
                } else {
                    etStreetAndHomenumber.setHint(getString(R.string.street_and_homenumber_required));
                    etStreetAndHomenumber.initInputValidator(null, 1, null);
                    etAdditionalAddress.setHint(getString(R.string.additional_address));
                    etAdditionalAddress.initInputValidator(null, 0, null);
                }
                // Both fields are cleared on every toggle, so text typed under one mode is never
                // saved under the other mode's hint and bounds.
                etStreetAndHomenumber.setText("");
                etAdditionalAddress.setText("");
            }
        });

        // The checkbox appears only when the resource flag is true and the type is
        // SHIPPING_ADDRESS. Calling equals on the constant makes a null addressType yield false
        // instead of throwing.
        boolean displayPackingStations = getResources().getBoolean(R.bool.has_packing_station) && AddressType.SHIPPING_ADDRESS.equals(addressType);
        if (displayPackingStations){
            cbIsFreightStation.setVisibility(View.VISIBLE);
        } else {
            cbIsFreightStation.setVisibility(View.GONE);
        }

        etFirstName = (ValidateEditText) findViewById(R.id.et_first_name);
        etFirstName.initInputValidator(null, 1, null);
        etLastName = (ValidateEditText) findViewById(R.id.et_last_name);
        etLastName.initInputValidator(null, 1, null);
        etStreetAndHomenumber = (ValidateEditText) findViewById(R.id.et_street_and_homenumber);
        etStreetAndHomenumber.initInputValidator(null, 1, null);
        etAdditionalAddress = (ValidateEditText) findViewById(R.id.et_additional_address);
        etAdditionalAddress.initInputValidator(null, 0, null);
        etPostalCode = (ValidateEditText) findViewById(R.id.et_postal_code);
        etPostalCode.initInputValidator(null, 1, null);
        etCity = (ValidateEditText) findViewById(R.id.et_city);
        etCity.initInputValidator(null, 1, null);
        etPhoneNumber = (ValidateEditText) findViewById(R.id.et_phone_number);
        // The phone field is the only one given a pattern, Patterns.PHONE. Its lower bound of 0
        // matches the optional addition field.
        etPhoneNumber.initInputValidator(Patterns.PHONE, 0, null);

        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void doOnOrientationChange() {

    }

    @Override
    public void onClick(View v) {
        // Only the save button is registered with this listener, so any other id falls through the
        // switch with no effect.
        switch (v.getId()){
            case R.id.btn_save:
                onSaveClicked();
                break;
        }
    }

    private void onSaveClicked() {
        // Each field is checked into its own variable before combining, because joining the calls
        // with && would stop at the first invalid field and leave later fields unchecked.
        boolean validFirstName = etFirstName.isInputValid(true);
        boolean validLastName = etLastName.isInputValid(true);
        boolean validStreetAndHomenumber = etStreetAndHomenumber.isInputValid(true);
        boolean validAdditionalAddress = etAdditionalAddress.isInputValid(true);
        boolean validPostalCode = etPostalCode.isInputValid(true);
        boolean validCity = etCity.isInputValid(true);
        boolean validPhoneNumber = etPhoneNumber.isInputValid(true);

        // A customer id of 0 or below blocks the save silently, the same way an invalid field
        // does.
        long customerId = AppPreferences.getInstance().getCustomerId(this);

        boolean valid = validFirstName && validLastName && validStreetAndHomenumber && validAdditionalAddress && validPostalCode &&
                validCity && validPhoneNumber && customerId > 0L;

        if (!valid){
            return;
        }

        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String streetAndHomenumber = etStreetAndHomenumber.getText().toString().trim();
        String addressAddition = etAdditionalAddress.getText().toString().trim();
        String zip = etPostalCode.getText().toString().trim();
        String city = etCity.getText().toString().trim();
        String phone = etPhoneNumber.getText().toString().trim();

        Customer.CustomerAddress uploadAddress = new Customer.CustomerAddress();
        uploadAddress.setCustomerId(customerId);

        // An empty value leaves the matching setter uncalled instead of assigning an empty string.
        // After validation this mainly affects the optional addition and phone fields.
        if (!TextUtils.isEmpty(firstName)){
            uploadAddress.setFirstName(firstName);
        }
        if (!TextUtils.isEmpty(lastName)){
            uploadAddress.setLastName(lastName);
        }

        // With the box ticked, both fields get a localised prefix and a space. Street input "123"
        // is sent as the packstation string followed by " 123", and addition "1234567" as the
        // post-number string followed by " 1234567". The packstation flag is set to 1 only in this
        // branch.
        if (!cbIsFreightStation.isChecked()){
            if (!TextUtils.isEmpty(streetAndHomenumber)){
                uploadAddress.setStreet(streetAndHomenumber);
            }
            if (!TextUtils.isEmpty(addressAddition)){
                uploadAddress.setAddressAddition(addressAddition);
            }
        } else {
            uploadAddress.setIsPackstation(1);
            if (!TextUtils.isEmpty(streetAndHomenumber)){
                uploadAddress.setStreet(getString(R.string.packstation) + " " + streetAndHomenumber);
            }
            if (!TextUtils.isEmpty(addressAddition)){
                uploadAddress.setAddressAddition(getString(R.string.post_number) + " " + addressAddition);
            }
        }

        if (!TextUtils.isEmpty(zip)){
            uploadAddress.setZip(zip);
        }
        if (!TextUtils.isEmpty(city)){
            uploadAddress.setCity(city);
        }
        if (!TextUtils.isEmpty(phone)){
            uploadAddress.setPhone(phone);
        }

        // At most one default flag is set; a null or other type leaves both unset.
        if (AddressType.BILLING_ADDRESS.equals(addressType)){
            uploadAddress.setIsDefaultBilling(1);
        } else if (AddressType.SHIPPING_ADDRESS.equals(addressType)){
            uploadAddress.setIsDefaultShipping(1);
        }

        // The response type is null, so only the status code matters. Any status other than
        // HTTP_OK (200) keeps the activity open with the entered values intact.
        NetworkRequest<Void> networkRequest = new NetworkRequest<>(null, "/address", NetworkRequest.HttpMethod.POST, NetworkRequest.ContentType.JSON, new Gson().toJson(uploadAddress),
                getString(R.string.sending_data_undefined), new OnNetworkRequestCompletedListener<Void> (){
            @Override
            public void onNetworkRequestCompleted(NetworkResponse<Void> networkResponse) {
                if (networkResponse.getStatusCode() == HttpsURLConnection.HTTP_OK){
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });

        NetworkManager networkManager = new NetworkManager(this);
        networkManager.doHttpRequest(networkRequest);
    }


}
