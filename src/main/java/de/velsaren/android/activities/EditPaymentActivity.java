/*
 * Lets the user choose a payment method, or delete a stored credit card, and hands the choice back
 * to the calling screen as a "payment_code" extra. The caller supplies the customer and the
 * available payments as serializable extras. ListAdapter puts the customer's cards first and then
 * the other payment types. A card or PayPal tap ends the screen at once. SEPA, iDEAL and the
 * add-card button open a sub-screen, and onActivityResult forwards its success with the matching
 * code. Deleting a card reloads the customer and rebuilds the rows in place.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.Payment;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class EditPaymentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request codes let onActivityResult tell which sub-screen returned, and so which payment code
     * to report back.
     */
    private static final int REQUEST_CODE_CREDITCARD = 300;
    private static final int REQUEST_CODE_SEPA = 400;
    private static final int REQUEST_CODE_IDEAL = 500;

    private Customer customer;
    private ArrayList<Payment> payments;
    private ListAdapter listAdapter;

    @Override
    public void doOnOrientationChange() {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Either extra may be absent; without a customer, no list, adapter or add-card listener is
        // set up at all.
        payments = (ArrayList<Payment>) getIntent().getSerializableExtra("payments");
        customer = (Customer) getIntent().getSerializableExtra("customer");

        // action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // set the content view
        setContentView(R.layout.activity_edit_payment);

        // listAdapter is only created in this branch, so with a null customer it stays null and no
        // row clicks can reach onItemClick.
        if (customer != null) {
            findViewById(R.id.btn_add_credit_card).setOnClickListener(this);

            ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setOnItemClickListener(this);
            listAdapter = new ListAdapter();
            listView.setAdapter(listAdapter);

            // The stored cards come from the customer's payment data, and the payment types from
            // the intent; setData filters and orders both.
            listAdapter.setData(customer.getPayment().getCc(), payments);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_credit_card:
                Intent intent = new Intent(EditPaymentActivity.this, NewCreditCardActivity.class);
                intent.putExtra("payments", payments);
                startActivityForResult(intent, REQUEST_CODE_CREDITCARD);
                break;
        }
    }

    /**
     * Only RESULT_OK is acted on; a cancelled sub-screen leaves this list open so the user can
     * choose again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // A sub-screen may return OK without data, so an empty intent is made here to carry
            // the payment code.
            if (data == null) {
                data = new Intent();
            }

            // For example, OK from the SEPA screen (request 400) returns PAYONESEPA to this
            // screen's caller and closes this one.
            if (requestCode == REQUEST_CODE_CREDITCARD) {
                data.putExtra("payment_code", Payment.PaymentCode.PAYONECREDITCARD);
            } else if (requestCode == REQUEST_CODE_SEPA) {
                data.putExtra("payment_code", Payment.PaymentCode.PAYONESEPA);
            } else if (requestCode == REQUEST_CODE_IDEAL) {
                data.putExtra("payment_code", Payment.PaymentCode.PAYONEIDEAL);
            }
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final Object item = this.listAdapter.getItem(position);
        if (item instanceof Customer.CustomerCreditCard) {
            // Converts the list position into an index among the cards alone, which is what the
            // stored card index refers to.
            int rowsBeforeFirstCard = 0;
            // setData adds every card before any other payment, so this count is 0 whenever a card
            // row is clicked and the stored index equals the position.
            for (final Object row : this.listAdapter.data) {
                // break when first customer credit card is hit
                if (row instanceof Customer.CustomerCreditCard) {
                    break;
                }
                rowsBeforeFirstCard++;
            }

            // The chosen card is kept as the current customer's card index in preferences; only
            // the code PAYONECREDITCARD goes back in the result.
            AppPreferences.getInstance().setCCIndexForCurrentCustomer(EditPaymentActivity.this, position - rowsBeforeFirstCard);
            Intent data = new Intent();
            data.putExtra("payment_code", Payment.PaymentCode.PAYONECREDITCARD);
            setResult(RESULT_OK, data);
            finish();
        } else if (item instanceof Payment) {
            final Payment payment = (Payment) item;
            // SEPA and iDEAL need more input in their own screens, and their OK result comes back
            // through onActivityResult. PayPal needs nothing more and returns at once. Other codes
            // do nothing on tap.
            if (Payment.PaymentCode.PAYONESEPA.equals(payment.getCode())) {
                Intent intent = new Intent(EditPaymentActivity.this, NewSepaAccountActivity.class);
                intent.putExtra("payments", payments);
                intent.putExtra("customer", customer);
                startActivityForResult(intent, REQUEST_CODE_SEPA);
            } else if (Payment.PaymentCode.PAYONEPAYPAL.equals(payment.getCode())) {
                Intent data = new Intent();
                data.putExtra("payment_code", Payment.PaymentCode.PAYONEPAYPAL);
                setResult(RESULT_OK, data);
                finish();
            } else if (Payment.PaymentCode.PAYONEIDEAL.equals(payment.getCode())) {
                Intent intent = new Intent(EditPaymentActivity.this, SelectIdealAccountActivity.class);
                // The iDEAL screen receives the single tapped payment, while the SEPA screen
                // receives the whole payments list.
                intent.putExtra("payment", payment);
                intent.putExtra("customer", customer);
                startActivityForResult(intent, REQUEST_CODE_IDEAL);
            }
        }
    }

    /**
     * Fetches the customer again after a card deletion. With a non-null response it swaps in the
     * new customer, resets the stored card index to 0 and rebuilds the rows. A null response
     * object leaves the current list as it is.
     */
    private void reloadCustomer() {
        if (customer != null) {
            NetworkRequest networkRequest = new NetworkRequest<Customer>(
                    Customer.class,
                    "/customer/" + customer.getCustomerId(),
                    NetworkRequest.HttpMethod.GET,
                    getString(R.string.loading_data,
                            getString(R.string.my_customer_data)),
                    new OnNetworkRequestCompletedListener<Customer>() {
                        @Override
                        public void onNetworkRequestCompleted(
                                NetworkResponse<Customer> networkResponse) {
                            if (networkResponse.getResponseObject() != null) {
                                customer = networkResponse.getResponseObject();
                                // The reset keeps the stored index from pointing past the end of
                                // the shorter card list.
                                AppPreferences.getInstance().setCCIndexForCurrentCustomer(EditPaymentActivity.this, 0);
                                listAdapter.setData(customer.getPayment().getCc(), payments);
                            }
                        }
                    });
            NetworkManager networkManager = new NetworkManager(this);
            networkManager.doHttpRequest(networkRequest);
        }
    }

    /**
     * Holds a mixed list of Customer.CustomerCreditCard and Payment objects, and getView and
     * onItemClick tell them apart with instanceof.
     */
    private class ListAdapter extends BaseAdapter {

        private ArrayList<Object> data;

        public ListAdapter() {
            data = new ArrayList<Object>();
        }

        /**
         * Replaces the whole row list, with cards first and then payments whose code is not null,
         * credit card, SOFORTUEBERWEISUNG or PREPAYMENT. For example, cards [A, B] and payments
         * [PAYPAL, PREPAYMENT, SEPA] give the rows A, B, PAYPAL, SEPA.
         */
        public void setData(Customer.CustomerCreditCard[] customerCreditCards, ArrayList<Payment> payments) {
            data = new ArrayList<Object>();
            if (customerCreditCards != null) {
                Collections.addAll(data, customerCreditCards);
            }
            if (payments != null) {
                for (Payment p : payments) {
                    if (p.getCode() != null &&
                            !Payment.PaymentCode.PAYONECREDITCARD.equals(p.getCode()) &&
                            !Payment.PaymentCode.PAYONESOFORTUEBERWEISUNG.equals(p.getCode()) &&
                            !Payment.PaymentCode.PREPAYMENT.equals(p.getCode())) {
                        // Credit card payments are left out here because the stored cards already
                        // stand for them, and new cards are added through the add-card button.
                        data.add(p);
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row, card or payment, can be clicked.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their previous state, so visibility, listener, icon and text are
            // all set again below for each kind of row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_edit_profile_data, parent, false);
            }

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
            imageView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) convertView.findViewById(R.id.text_view);

            final View btnOverflow = convertView.findViewById(R.id.btn_overflow);
            // Only card rows get the overflow button, whose popup offers deletion. Payment rows
            // hide it.
            if (data.get(position) instanceof Customer.CustomerCreditCard) {
                final Customer.CustomerCreditCard creditCard = (Customer.CustomerCreditCard) data.get(position);
                btnOverflow.setVisibility(View.VISIBLE);
                btnOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        View contentPopup = getLayoutInflater().inflate(R.layout.view_delete_address, null);
                        final PopupWindow popupWindow = new PopupWindow(EditPaymentActivity.this);
                        popupWindow.setBackgroundDrawable(new BitmapDrawable());
                        popupWindow.setFocusable(true);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setContentView(contentPopup);

                        popupWindow.showAsDropDown(btnOverflow);
                        // Resizes the popup after it is shown to the fixed width and height
                        // constants.
                        popupWindow.update(Constants.DP_180, Constants.DP_48);

                        contentPopup.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                                // Deletes the card on the server by its id. Nothing changes in the
                                // list until the reload after a 200 answer.
                                NetworkRequest networkRequest = new NetworkRequest<Void>(
                                        null,
                                        "/pseudo-creditcard/" + creditCard.getCreditcardId(),
                                        NetworkRequest.HttpMethod.DELETE,
                                        getString(R.string.sending_data_undefined),
                                        new OnNetworkRequestCompletedListener<Void>() {
                                            @Override
                                            public void onNetworkRequestCompleted(
                                                    NetworkResponse<Void> networkResponse) {
                                                if (networkResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                                    // Records RESULT_OK as the pending result without
                                                    // closing, so the caller sees a change even if no
                                                    // payment is then picked.
                                                    setResult(RESULT_OK);
                                                    reloadCustomer();
                                                }
                                            }
                                        });
                                NetworkManager networkManager = new NetworkManager(EditPaymentActivity.this);
                                networkManager.doHttpRequest(networkRequest);
                            }
                        });
                    }
                });

                Drawable icon = ContextCompat.getDrawable(EditPaymentActivity.this,creditCard.getCardType().getDisplayResourceId());
                imageView.setImageDrawable(icon);
                String text = creditCard.getCardType().getDisplayName() + " - " + creditCard.getDisplayTruncatedPan();
                textView.setText(text);
            } else if (data.get(position) instanceof Payment) {
                Payment payment = (Payment) data.get(position);
                btnOverflow.setVisibility(View.GONE);
                // A payment without a code keeps whatever icon the recycled row last showed;
                // setData already drops such payments, though.
                if (payment.getCode() != null) {
                    Drawable icon = ContextCompat.getDrawable(EditPaymentActivity.this,payment.getCode().getDisplayResourceId());

                    imageView.setImageDrawable(icon);
                }
                textView.setText(payment.getDisplayName());
            }

            // set the data
            convertView.setTag(data.get(position));

            return convertView;
        }
    }
}
