/*
 * Shows the logged-in customer's name and email, birth date, shipping and billing addresses and
 * stored credit card, and lets each be edited. reloadData sends one batched request for the
 * payment methods, only until they are loaded, and the customer record; the customer callback
 * fills the views through displayData. Tapping a field opens an edit activity or a date picker.
 * Their results come back as a Customer holding the changes, which uploadCustomer sends with PUT
 * as JSON; an HTTP 200 reply starts reloadData again.
 */
package de.velsaren.android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.activities.EditAddressActivity;
import de.velsaren.android.activities.EditMyCustomerDataActivity;
import de.velsaren.android.activities.EditPaymentActivity;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.Payment;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * All edit screens share this one code; onActivityResult tells results apart only by whether
     * they carry a "customer_upload" extra.
     */
    private static final int REQUEST_CODE_PROFILE = 200;

    private TextView tvMyCustomerData;
    private TextView tvMyBirthdate;
    private TextView tvMyPostalAddress;
    private TextView tvMyBillingAddress;
    private TextView tvMyPaymentMethod;

    private Customer customer;
    /**
     * Null means not loaded yet; reloadData keeps requesting payments until a response fills it,
     * then stops asking.
     */
    private ArrayList<Payment> payments = null;

    public ProfileFragment() {

    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        tvMyCustomerData = (TextView) view.findViewById(R.id.tv_my_customer_data);
        tvMyBirthdate = (TextView) view.findViewById(R.id.tv_my_birthdate);
        tvMyPostalAddress = (TextView) view.findViewById(R.id.tv_my_postal_address);
        tvMyBillingAddress = (TextView) view.findViewById(R.id.tv_my_billing_address);
        tvMyPaymentMethod = (TextView) view.findViewById(R.id.tv_my_payment_method);

        reloadData();

        return view;
    }

    /**
     * Deliberately empty: no orientation-specific work is done.
     */
    @Override
    public void doOnOrientationChange() {

    }

    private void reloadData() {
        // When not logged in nothing is requested, and the views get no click listeners, since
        // only displayData sets them.
        if (AppPreferences.getInstance().isLoggedIn(getActivity())) {
            int customerId = AppPreferences.getInstance().getCustomerId(getActivity());
            ArrayList<NetworkRequest> networkRequests = new ArrayList<NetworkRequest>();

            // add payment data request if not done already
            if (payments == null) {
                networkRequests.add(new NetworkRequest<Payment[]>(Payment[].class, "/payments/" + customerId,
                        NetworkRequest.HttpMethod.GET, getString(R.string.loading_data, getString(R.string.my_payment_method)),
                        new OnNetworkRequestCompletedListener<Payment[]>() {
                            @Override
                            public void onNetworkRequestCompleted(NetworkResponse<Payment[]> response) {
                                if (response.getResponseObject() != null) {
                                    payments = new ArrayList<Payment>();
                                    Collections.addAll(payments, response.getResponseObject());
                                }
                            }
                        }));
            }

            // add customer data request
            networkRequests.add(new NetworkRequest<Customer>(Customer.class, "/customer/"
                    + customerId, NetworkRequest.HttpMethod.GET, getString(R.string.loading_data,
                    getString(R.string.my_customer_data)),
                    new OnNetworkRequestCompletedListener<Customer>() {
                        @Override
                        public void onNetworkRequestCompleted(NetworkResponse<Customer> response) {
                            if (response.getResponseObject() != null) {
                                customer = response.getResponseObject();
                                displayData();
                            }
                        }
                    }));

            NetworkManager networkManager = new NetworkManager(this);
            // Both requests go out together in one batch call.
            networkManager.doHttpBatchRequest(networkRequests);
        }
    }

    private void displayData() {
        // Returning early keeps the click listeners off until a customer exists, so onClick can
        // use the customer without null checks.
        if (customer == null) {
            return;
        }

        // set global tap listeners
        tvMyCustomerData.setOnClickListener(this);
        tvMyBillingAddress.setOnClickListener(this);
        tvMyBirthdate.setOnClickListener(this);
        tvMyPaymentMethod.setOnClickListener(this);
        tvMyPostalAddress.setOnClickListener(this);

        // load and display customer data
        String customerData = customer.getFirstName() + " " + customer.getLastName()
                + "\n" + customer.getEmail();
        tvMyCustomerData.setText(customerData);

        // birth date
        if (customer.getDob() != null) {
            // Without a stored date of birth the text is left as it was, not cleared.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            // Date of birth is kept in seconds since the epoch and scaled to milliseconds for
            // Date; for example 86400 shows 02.01.1970 in a UTC time zone.
            tvMyBirthdate.setText(format.format(new Date(customer.getDob() * 1000)));
        }

        Customer.CustomerAddress shippingAddress = customer.getShippingAddress();
        Customer.CustomerAddress billingAddress = customer.getBillingAddress();

        if (shippingAddress != null) {
            tvMyPostalAddress.setText(customer.getAddressText(shippingAddress));
        } else {
            // Cleared so a removed address leaves no old text behind.
            tvMyPostalAddress.setText("");
        }

        if (billingAddress != null) {
            tvMyBillingAddress.setText(customer.getAddressText(billingAddress));
        } else {
            tvMyBillingAddress.setText("");
        }

        // The card shown comes from AppPreferences, not from the payments list loaded from the
        // server.
        Customer.CustomerCreditCard creditCard = AppPreferences.getInstance().getCCForCustomer(getActivity(), customer);
        if (creditCard != null) {
            String text = creditCard.getCardType().getDisplayName()
                    + " - " + creditCard.getDisplayTruncatedPan();
            tvMyPaymentMethod.setText(text);
        } else {
            tvMyPaymentMethod.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_my_customer_data:
                Intent intent = new Intent(getActivity(), EditMyCustomerDataActivity.class);
                intent.putExtra("customer", customer);
                startActivityForResult(intent, REQUEST_CODE_PROFILE);
                break;

            case R.id.tv_my_birthdate:
                // The picker opens at the stored date of birth, or today if there is none.
                Calendar calendar = Calendar.getInstance();
                if (customer.getDob() != null) {
                    calendar.setTimeInMillis(customer.getDob() * 1000);
                }

                Calendar maxDate = Calendar.getInstance();
                // The latest pickable date is today minus 18 years.
                maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) - 18);

                DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(),
                        R.style.AppTheme_Dialog, new  DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // setDob is the only setter called on this new Customer, and Gson leaves
                        // out null fields by default.
                        Customer customerUpload = new Customer();

                        Calendar uploadCalendar = Calendar.getInstance();
                        uploadCalendar.set(Calendar.YEAR, year);
                        uploadCalendar.set(Calendar.MONTH, monthOfYear);
                        uploadCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // The calendar keeps the current time of day; dividing by 1000 gives
                        // seconds, the same unit displayData reads.
                        customerUpload.setDob(uploadCalendar.getTimeInMillis() / 1000);
                        uploadCustomer(customerUpload);
                    }
                }, calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                pickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                pickerDialog.show();
                break;

            case R.id.tv_my_postal_address:
                intent = new Intent(getActivity(), EditAddressActivity.class);
                intent.putExtra("customer", customer);
                intent.putExtra("address_type", EditAddressActivity.AddressType.SHIPPING_ADDRESS);
                startActivityForResult(intent, REQUEST_CODE_PROFILE);
                break;

            case R.id.tv_my_billing_address:
                intent = new Intent(getActivity(), EditAddressActivity.class);
                intent.putExtra("customer", customer);
                intent.putExtra("address_type", EditAddressActivity.AddressType.BILLING_ADDRESS);
                startActivityForResult(intent, REQUEST_CODE_PROFILE);
                break;

            case R.id.tv_my_payment_method:
                // If payments are not loaded yet, or none of them is a credit-card payment, the
                // tap reloads data instead of opening the editor.
                if (payments != null) {
                    // filter credit card payments
                    ArrayList<Payment> creditCardPayments = new ArrayList<Payment>();
                    for (Payment payment : payments) {
                        if (Payment.PaymentCode.PAYONECREDITCARD.equals(payment.getCode())) {
                            creditCardPayments.add(payment);
                        }
                    }

                    if (creditCardPayments.size() > 0) {
                        intent = new Intent(getActivity(), EditPaymentActivity.class);
                        intent.putExtra("customer", customer);
                        intent.putExtra("payments", creditCardPayments);
                        startActivityForResult(intent, REQUEST_CODE_PROFILE);
                    } else {
                        reloadData();
                    }
                } else {
                    reloadData();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_PROFILE:
                    // An edit screen that returns changes has them uploaded; a result without them
                    // just reloads the profile.
                    if (data != null && data.hasExtra("customer_upload")) {
                        Customer customerUpload = (Customer) data.getSerializableExtra("customer_upload");
                        uploadCustomer(customerUpload);
                    } else {
                        reloadData();
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing without a positive customer id. Only an HTTP 200 reply triggers a reload; other
     * status codes leave the views unchanged.
     */
    private void uploadCustomer(Customer customerUpload) {
        int customerId = AppPreferences.getInstance().getCustomerId(getActivity());
        if (customerId > 0) {
            String url = "/customer/" + customerId;
            // No response type is passed because the reply is not parsed; the JSON body is the
            // Gson form of the upload object.
            NetworkRequest networkRequest = new NetworkRequest<Void>(null, url,
                    NetworkRequest.HttpMethod.PUT, NetworkRequest.ContentType.JSON,
                    new Gson().toJson(customerUpload), getString(R.string.sending_data_undefined),
                    new OnNetworkRequestCompletedListener<Void>() {
                        @Override
                        public void onNetworkRequestCompleted(NetworkResponse<Void> response) {
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                reloadData();
                            }
                        }
                    });

            NetworkManager networkManager = new NetworkManager(this);
            networkManager.doHttpRequest(networkRequest);
        }
    }
}
