/*
 * Lists the addresses of the customer passed in the intent and manages them for one address type,
 * billing or shipping. Tapping an address PUTs a copy with the matching default flag set, then
 * finishes on 200. The overflow popup on each row DELETEs that address and refreshes the list in
 * place. The add button opens NewAddressActivity, and a RESULT_OK from there also finishes this
 * screen. Each successful change sets RESULT_OK.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Customer;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class EditAddressActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static enum AddressType {
        BILLING_ADDRESS, SHIPPING_ADDRESS
    }

    private static final int REQUEST_CODE_NEW_ADDRESS = 300;

    private AddressType addressType;
    private Customer customer;
    private ListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get address type
        addressType = (AddressType)getIntent().getSerializableExtra("address_type");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_edit_address);

        // register click listener
        findViewById(R.id.btn_add_address).setOnClickListener(this);

        // get customer object
        customer = (Customer)getIntent().getSerializableExtra("customer");

        // Without a customer extra, no adapter is created and the list stays empty. Only the add
        // button works then.
        if (customer != null) {
            // set list adapter
            ListView listView = (ListView) findViewById(R.id.list_view);
            listView.setOnItemClickListener(this);
            listAdapter = new ListAdapter();
            listAdapter.setAddresses(customer.getAddresses());
            listView.setAdapter(listAdapter);
        }
    }

    @Override
    public void doOnOrientationChange() {
        // nothing to do yet
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_address:
                // start new address activity
                Intent newAddressIntent = new Intent(this, NewAddressActivity.class);
                newAddressIntent.putExtra("address_type", addressType);
                startActivityForResult(newAddressIntent, REQUEST_CODE_NEW_ADDRESS);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed NewAddressActivity leaves this screen open.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_NEW_ADDRESS) {
            // signal result and finish activity
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the address set in getView. isEnabled returns false for the current default,
        // so the list does not report clicks on that row.
        if (view.getTag() instanceof Customer.CustomerAddress) {
            // The default flag is set on the object returned by clone(), not on the tag object the
            // adapter holds.
            Customer.CustomerAddress selectedAddress = ((Customer.CustomerAddress) view.getTag()).clone();
            // If addressType is missing, neither flag is set, but the PUT is still sent.
            if (AddressType.SHIPPING_ADDRESS.equals(addressType)) {
                // set address as default shipping address
                selectedAddress.setIsDefaultShipping(1);
            } else if (AddressType.BILLING_ADDRESS.equals(addressType)) {
                // set address as default billing address
                selectedAddress.setIsDefaultBilling(1);
            }
            // create network request
            NetworkRequest<Void> networkRequest = new NetworkRequest<Void>(null, "/address/" + selectedAddress.getAddressId(),
                    NetworkRequest.HttpMethod.PUT, NetworkRequest.ContentType.JSON, new Gson().toJson(selectedAddress),
                    getString(R.string.sending_data_undefined),
                    new OnNetworkRequestCompletedListener<Void>() {

                        @Override
                        public void onNetworkRequestCompleted(NetworkResponse<Void> response) {
                            // Only a 200 reply ends the screen. Any other status leaves the list
                            // as it was.
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                setResult(RESULT_OK);
                                // finish activity
                                finish();
                            }
                        }
                    });
            // create network manager
            NetworkManager networkManager = new NetworkManager(this);
            // do http request
            networkManager.doHttpRequest(networkRequest);
        }
    }

    /**
     * Holds the addresses shown for the current address type. Rows are rebuilt from this list
     * whenever setAddresses runs.
     */
    private class ListAdapter extends BaseAdapter {

        private ArrayList<Customer.CustomerAddress> addresses;

        /**
         * Replaces the whole list. Packing-station addresses are kept only when the store resource
         * has_packing_station is true and the type is shipping. Example: three addresses, one with
         * getIsPackstation() equal to 1, shown for billing, gives two rows.
         */
        public void setAddresses(Customer.CustomerAddress[] customerAddresses) {
            // initialize member array list
            addresses = new ArrayList<Customer.CustomerAddress>();
            // check if store has packing stations and the active view is the shipping address view  
            boolean addPackingStation = getResources().getBoolean(R.bool.has_packing_station) ? AddressType.SHIPPING_ADDRESS.equals(addressType) : false;
            if (addPackingStation) { // use all addresses
                Collections.addAll(addresses, customerAddresses);
            } else { // use only non packing station addresses
                for (Customer.CustomerAddress address : customerAddresses) {
                    if (address.getIsPackstation() != 1) {
                        addresses.add(address);
                    }
                }
            }
            // notify list adapter
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return addresses.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses.get(position);
        }

        /**
         * Every row reports id 0. Clicks identify the address through the view tag instead.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * The row holding the current default for this screen's type is disabled. Example: on the
         * billing screen, an address with getIsDefaultBilling() equal to 1 returns false.
         */
        @Override
        public boolean isEnabled(int position) {
            Customer.CustomerAddress address = addresses.get(position);
            boolean isDefaultAddress =
                    (AddressType.BILLING_ADDRESS.equals(addressType) && address.getIsDefaultBilling() == 1) ||
                    (AddressType.SHIPPING_ADDRESS.equals(addressType) && address.getIsDefaultShipping() == 1);
            return !isDefaultAddress;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows may be recycled. The listener, text, end drawable and tag below are set again
            // on every bind, so a reused view never keeps a previous address.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_edit_profile_data, parent, false);
            }
            // get text view
            TextView textView = (TextView) convertView.findViewById(R.id.text_view);
            // get overflow button
            final View btnOverflow = convertView.findViewById(R.id.btn_overflow);
            // final address object for inner class access
            final Customer.CustomerAddress address = addresses.get(position);
            // register click listener on overflow button
            btnOverflow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // create content view of popup window
                    View contentPopup = getLayoutInflater().inflate(R.layout.view_delete_address, null);
                    // final popup window reference for inner class access
                    final PopupWindow popupWindow = new PopupWindow(EditAddressActivity.this);
                    // The popup gets a background so that, being focusable and outside-touchable,
                    // it closes when the user touches outside it.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setFocusable(true);
                    popupWindow.setOutsideTouchable(true);
                    // set content view on popup window
                    popupWindow.setContentView(contentPopup);
                    popupWindow.showAsDropDown(btnOverflow);
                    // Resizes the shown popup to the width and height held in Constants.DP_180 and
                    // DP_48.
                    popupWindow.update(Constants.DP_180, Constants.DP_48);
                    // register click listener on delete button
                    contentPopup.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // hide overflow popup
                            popupWindow.dismiss();
                            // create network request
                            NetworkRequest<Void> networkRequest = new NetworkRequest<Void>(null, "/address/" + address.getAddressId(),
                                    NetworkRequest.HttpMethod.DELETE, getString(R.string.sending_data_undefined),
                                    new OnNetworkRequestCompletedListener<Void>() {

                                        @Override
                                        public void onNetworkRequestCompleted(NetworkResponse<Void> response) {
                                            // On 200, the list is rebuilt without the entry whose
                                            // address id matches the deleted one. Passing it back
                                            // through setAddresses applies the packing-station
                                            // filter again and redraws the rows.
                                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                                                setResult(RESULT_OK);
                                                // remove the address from the list and update adapter
                                                ArrayList<Customer.CustomerAddress> updatedAddresses = new ArrayList<Customer.CustomerAddress>();
                                                for (Customer.CustomerAddress curAddress : addresses) {
                                                    if (curAddress.getAddressId() != address.getAddressId()) {
                                                        updatedAddresses.add(curAddress);
                                                    }
                                                }
                                                // update the list adapter
                                                setAddresses(updatedAddresses.toArray(new Customer.CustomerAddress[updatedAddresses.size()]));
                                            }
                                        }
                                    });
                            // create network manager
                            NetworkManager networkManager = new NetworkManager(EditAddressActivity.this);
                            // do http request
                            networkManager.doHttpRequest(networkRequest);
                        }
                    });
                }
            });
            // build string builder object
            StringBuilder stringBuilder = new StringBuilder();
            // The lines are first and last name, street, an optional address addition, then zip
            // and city. The addition line is skipped when it is empty.
            stringBuilder.append(address.getFirstName()).append(" ");
            stringBuilder.append(address.getLastName()).append("\n");
            stringBuilder.append(address.getStreet()).append("\n");
            if (!TextUtils.isEmpty(address.getAddressAddition())) {
                stringBuilder.append(address.getAddressAddition()).append("\n");
            }
            stringBuilder.append(address.getZip()).append(" ");
            stringBuilder.append(address.getCity());
            // set text
            textView.setText(stringBuilder.toString());
            // check if current position is enabled or not to set/hide end drawable
            Drawable endDrawable = null;
            // Disabled rows, which hold the current default, get the accept icon. Others get null,
            // which clears an icon left on a recycled view.
            if (!isEnabled(position)) {
                endDrawable = ContextCompat.getDrawable(EditAddressActivity.this, R.drawable.ic_action_accept);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, endDrawable, null);
            // set address object as tag
            convertView.setTag(address);

            return convertView;
        }

    }
}
