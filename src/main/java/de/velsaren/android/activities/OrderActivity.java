/*
 * Runs the checkout screen. It loads the logged-in customer and their payment methods together
 * with a freshly reloaded shopping cart, then shows the addresses, birth date, payment method,
 * delivery date, coupons, cart rows and totals. Each editable row opens another screen with
 * startActivityForResult, and onActivityResult updates the shared payment and delivery state
 * (paymentCode, sepaAccount, idealBank, shippingTime) before reloading or redrawing. The buy
 * button checks all inputs, posts one JSON order and routes the answer. "ok" leads to the feedback
 * screen, "redirect" goes through a payment web view, and any other outcome shows an error dialog
 * that closes the screen.
 */
package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.OrderResponse;
import de.velsaren.android.data.OrderUpload;
import de.velsaren.android.data.Payment;
import de.velsaren.android.data.SepaAccount;
import de.velsaren.android.data.ShoppingCart;
import de.velsaren.android.data.ShoppingCartProduct;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.android.utils.Utilities;
import de.velsaren.android.views.ViewShoppingCart;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Checkout screen. displayData reads customer without a null check, so it may only run once
 * loadData has filled both customer and payments.
 */
public class OrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that are passed to startActivityForResult and matched again in
     * onActivityResult. Both address editors share REQUEST_CODE_ADDRESS because an OK from either
     * leads to the same customer reload.
     */
    private static final int REQUEST_CODE_ADDRESS = 100;
    private static final int REQUEST_CODE_PAYMENT = 200;
    private static final int REQUEST_CODE_COUPON_CODE = 300;
    private static final int REQUEST_CODE_SHIPPING_TIME = 400;
    private static final int REQUEST_CODE_WEBVIEW_ORDER = 500;

    private TextView tvMyPostalAddress;
    private TextView tvMyBillingAddress;
    private TextView tvMyBirthdate;
    private TextView tvMyPaymentMethod;
    private TextView tvCouponCode;
    private CheckBox cbPresent;
    private TextView tvShippingTime;
    private LinearLayout llItemContainer;
    private TextView tvShipping;
    private View llDiscount;
    private TextView tvDiscount;
    private TextView tvTotal;
    private TextView tvTax;
    private CheckBox cbDataAggreement;
    /**
     * Set only by the customer request in loadData when it returns an object. It is null until
     * then, which is why the birth date row, the buy button and displayData's callers guard
     * against it.
     */
    private Customer customer;

    // Payment methods available to the customer, loaded from the server.
    private ArrayList<Payment> payments = null;
    /**
     * Null means no explicit choice. displayData and getPaymentObject both treat null like
     * PAYONECREDITCARD, and getPaymentObject writes that default back into this field.
     */
    private Payment.PaymentCode paymentCode = null;
    /**
     * Extra data that comes back with a PAYONESEPA choice. It is reset on every OK payment result
     * before the new extras are read, so data from an earlier choice is not reused.
     */
    private SepaAccount sepaAccount;
    /**
     * Bank value that comes back with a PAYONEIDEAL choice. An empty value makes onActivityResult
     * drop the choice again.
     */
    private String idealBank = null;
    /**
     * Optional earliest delivery date picked in ShippingTimeActivity. Null means no delay;
     * otherwise it is sent as allow_shipment_after in seconds.
     */
    private Date shippingTime;

    /**
     * Carries the order answer from the request listener to the completion Runnable in
     * onBuyButtonClicked, which reads it and then clears it.
     */
    private OrderResponse orderResponse;
    /**
     * Makes the checkout-start tracking in displayData fire once per activity instance, even
     * though displayData runs again after every reload.
     */
    private Boolean checkoutStartTracked = false;

    // Clone used for tracking the "order successful" event.
    private ShoppingCart shoppingCartCloneForTracking = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_order);

        // The hotline text embeds the number string, and tapping it starts a call in onClick.
        TextView tvOrderHotline = (TextView) findViewById(R.id.tv_order_hotline);
        tvOrderHotline.setText(getString(R.string.order_hotline_text,
                getString(R.string.order_hotline)));
        tvOrderHotline.setOnClickListener(this);

        View vTrustedShopsLogo = findViewById(R.id.v_trusted_shops_logo);
        // The logo view is hidden only when the shop ISO code string equals "de_CH"; for every
        // other value it stays visible.
        if ("de_CH".equals(getString(R.string.shop_iso_code)))
            vTrustedShopsLogo.setVisibility(View.GONE);

        tvMyPostalAddress = (TextView) findViewById(R.id.tv_my_postal_address);
        tvMyBillingAddress = (TextView) findViewById(R.id.tv_my_billing_address);
        tvMyBirthdate = (TextView) findViewById(R.id.tv_my_birthdate);
        tvMyPaymentMethod = (TextView) findViewById(R.id.tv_my_payment_method);
        tvCouponCode = (TextView) findViewById(R.id.tv_coupon_code);
        cbPresent = (CheckBox) findViewById(R.id.cb_present);
        tvShippingTime = (TextView) findViewById(R.id.tv_shipping_time);
        llItemContainer = (LinearLayout) findViewById(R.id.ll_item_content);
        tvShipping = (TextView) findViewById(R.id.tv_shipping);
        llDiscount = findViewById(R.id.ll_discount);
        tvDiscount = (TextView) findViewById(R.id.tv_discount);
        tvTotal = (TextView) findViewById(R.id.tv_total);
        tvTax = (TextView) findViewById(R.id.tv_tax);
        cbDataAggreement = (CheckBox) findViewById(R.id.cb_data_aggreement);
        findViewById(R.id.btn_buy).setOnClickListener(this);

        // All editable rows share one listener, and onClick tells them apart by view id.
        tvMyPostalAddress.setOnClickListener(this);
        tvMyBillingAddress.setOnClickListener(this);
        tvMyBirthdate.setOnClickListener(this);
        tvMyPaymentMethod.setOnClickListener(this);
        tvCouponCode.setOnClickListener(this);
        tvShippingTime.setOnClickListener(this);

        TextView tvTermsAggreement = (TextView) findViewById(R.id.tv_terms_aggreement);
        // The terms text is HTML whose links use a custom scheme. The listener compares each link
        // case-insensitively with the two known targets and opens the terms or privacy URL in a
        // web view screen; any other link does nothing.
        Utilities.setUrlStringBuilderText(tvTermsAggreement,
                Html.fromHtml(getString(R.string.terms_agreement)),
                new Utilities.URLSpanClickListener() {

                    @Override
                    public void onURLSpanClicked(URLSpan span) {
                        if (span.getURL().equalsIgnoreCase("wineinblack://open-agb")) {
                            Intent intent = new Intent(OrderActivity.this,
                                    SingleFragmentActivity.class);
                            intent.putExtra("single_fragment_type",
                                    SingleFragmentActivity.SingleFragmentType.WEB_VIEW);
                            intent.putExtra("url", getString(R.string.url_terms));
                            startActivity(intent);
                        } else if (span.getURL().equalsIgnoreCase("wineinblack://open-privacy")) {
                            Intent intent = new Intent(OrderActivity.this,
                                    SingleFragmentActivity.class);
                            intent.putExtra("single_fragment_type",
                                    SingleFragmentActivity.SingleFragmentType.WEB_VIEW);
                            intent.putExtra("url", getString(R.string.url_privacy));
                            startActivity(intent);
                        }
                    }

                });

        // Both customer and payments are still null here, so the first load requests both.
        loadData(true);
    }

    /**
     * Nothing is rebuilt on rotation; this override leaves the hook empty.
     */
    @Override
    public void doOnOrientationChange() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so returning true shows no menu entries.
        return true;
    }

    /**
     * Builds a batch of GET requests and hands it to the cart helper, which sends them, reloads
     * the cart and then runs the Runnable. With loadCustomer false the current customer is kept
     * and only the cart (and missing payments) are refreshed, for example after a coupon or a
     * PAYONESEPA choice.
     */
    private void loadData(final boolean loadCustomer) {
        AppPreferences appPrefs = AppPreferences.getInstance();
        int customerId = appPrefs.getCustomerId(this);

        // Without a positive stored customer id nothing is requested, and the screen keeps
        // whatever it last showed.
        if (customerId > 0) {
            ArrayList<NetworkRequest> networkRequests = new ArrayList<NetworkRequest>();

            if (loadCustomer) {
                networkRequests.add(new NetworkRequest<Customer>(Customer.class, "/customer/" + customerId, NetworkRequest.HttpMethod.GET,
                        getString(R.string.loading_data, getString(R.string.my_customer_data)), new OnNetworkRequestCompletedListener<Customer>() {

                    @Override
                    public void onNetworkRequestCompleted(NetworkResponse<Customer> response) {
                        // A missing response object keeps the previous customer. On a failed
                        // reload the old data stays on screen, and on a failed first load customer
                        // stays null.
                        if (response.getResponseObject() != null) {
                            customer = response.getResponseObject();
                        }
                    }
                }));
            }

            // Payments are fetched only while none are held. Once a non-empty list is loaded it is
            // reused for the rest of the activity's life, while an empty server answer makes the
            // next loadData ask again.
            if (payments == null || payments.size() == 0) {
                networkRequests.add(new NetworkRequest<Payment[]>(Payment[].class, "/payments/" + customerId, NetworkRequest.HttpMethod.GET,
                        getString(R.string.loading_data, getString(R.string.my_payment_method)), new OnNetworkRequestCompletedListener<Payment[]>() {

                    @Override
                    public void onNetworkRequestCompleted(NetworkResponse<Payment[]> response) {
                        if (response.getResponseObject() != null) {
                            payments = new ArrayList<Payment>();
                            Collections.addAll(payments, response.getResponseObject());
                        }
                    }
                }));
            }

            ShoppingCartHelper.getInstance().sendRequestsAndReloadShoppingCart(this, networkRequests, false, null, new Runnable() {

                @Override
                public void run() {
                    // If the customer or the payments are still missing, nothing is drawn. Tapping
                    // the birth date or payment row calls loadData again in that case. A cart
                    // without items is treated as unrecoverable and closes the screen.
                    if (customer != null && payments != null) {
                        if (ShoppingCartHelper.getInstance().getShoppingCart() != null && ShoppingCartHelper.getInstance().getShoppingCart().getItems() != null) {
                            displayData();
                        } else {
                            showOrderFailedDialogAndFinish();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills every row from the fields and the helper's current cart; it can run any number of
     * times. Requires a non-null customer.
     */
    private void displayData() {
        // The birth date is stored in seconds since the epoch, hence the factor 1000. For example,
        // 631152000 becomes 631152000000 ms and is printed as "01.01.1990" in UTC. The format uses
        // the device time zone, so west of UTC the same value prints as the previous day.
        if (customer.getDob() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            tvMyBirthdate.setText(sdf.format(new Date(customer.getDob()
                    .longValue() * 1000L)));
        } else {
            tvMyBirthdate.setText("");
        }

        Customer.CustomerAddress shippingAddress = customer.getShippingAddress();
        Customer.CustomerAddress billingAddress = customer.getBillingAddress();

        if (shippingAddress != null) {
            tvMyPostalAddress.setText(customer.getAddressText(shippingAddress));
        } else {
            tvMyPostalAddress.setText("");
        }

        if (billingAddress != null) {
            // When both addresses carry the same id, a fixed "like shipping address" text replaces
            // the repeated address.
            if (shippingAddress != null && billingAddress.getAddressId() == shippingAddress.getAddressId()) {
                tvMyBillingAddress.setText(R.string.like_shipping_address);
            } else {
                tvMyBillingAddress.setText(customer
                        .getAddressText(billingAddress));
            }
        } else {
            tvMyBillingAddress.setText("");
        }

        // A null code shows the stored credit card, matching the default that getPaymentObject
        // applies when ordering.
        if (paymentCode == null
                || Payment.PaymentCode.PAYONECREDITCARD.equals(paymentCode)) {
            AppPreferences appPrefs = AppPreferences.getInstance();
            // The card comes from the app preferences for this customer, not from the server. It
            // shows card type and truncated number, for example "type - truncated number", or
            // nothing if no card is stored.
            Customer.CustomerCreditCard cc = appPrefs.getCCForCustomer(OrderActivity.this, customer);

            if (cc != null) {
                StringBuilder sbText = new StringBuilder();
                sbText.append(cc.getCardType().getDisplayName());
                sbText.append(" - ");
                sbText.append(cc.getDisplayTruncatedPan());
                tvMyPaymentMethod.setText(sbText.toString());
            } else {
                tvMyPaymentMethod.setText("");
            }
        } else if (Payment.PaymentCode.PAYONESEPA.equals(paymentCode)) {
            // The PAYONESEPA label appears only with account data present. A blank row signals
            // that the method cannot be sent yet.
            if (sepaAccount != null) {
                tvMyPaymentMethod.setText(R.string.sepa);
            } else {
                tvMyPaymentMethod.setText("");
            }
        } else if (Payment.PaymentCode.PAYONEPAYPAL.equals(paymentCode)) {
            tvMyPaymentMethod.setText(R.string.paypal);
        } else if (Payment.PaymentCode.PAYONEIDEAL.equals(paymentCode)) {
            tvMyPaymentMethod.setText("iDeal");
        } else {
            tvMyPaymentMethod.setText("");
        }

        // The delivery date is shown in the same dd.MM.yyyy form inside the delay text, or left
        // blank when none is chosen.
        if (shippingTime == null) {
            tvShippingTime.setText("");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            tvShippingTime.setText(getString(R.string.delayshipment,
                    sdf.format(shippingTime)));
        }

        ShoppingCart shoppingCart = ShoppingCartHelper.getInstance().getShoppingCart();
        if (shoppingCart != null && shoppingCart.getItems() != null) {
            // Coupon keys are joined in map iteration order; keys "A" and "B" give "A, B". Once
            // any coupon is shown, the row loses its listener, clickability and drawables, so no
            // further code can be entered from here.
            if (shoppingCart.getCouponCodes() != null && shoppingCart.getCouponCodes().size() > 0) {
                String couponCodeText = "";
                for (Map.Entry<String, Integer> entry : shoppingCart.getCouponCodes().entrySet()) {
                    // The separator goes before every key except the first, detected by the text
                    // still being empty.
                    if (!TextUtils.isEmpty(couponCodeText)) {
                        couponCodeText += ", ";
                    }

                    couponCodeText += entry.getKey();
                }

                tvCouponCode.setText(couponCodeText);
                tvCouponCode.setOnClickListener(null);
                tvCouponCode.setClickable(false);
                tvCouponCode.setCompoundDrawables(null, null, null, null);
            }

            // Rows are reconciled with the cart rather than rebuilt, so existing views are reused.
            renderShoppingCartItems(shoppingCart);

            // A shipping total of exactly 0 shows the "free" text instead of a price, and a
            // discount of 0 hides the whole discount row.
            if (shoppingCart.getShippingTotal() == 0) {
                tvShipping.setText(R.string.free);
            } else {
                tvShipping.setText(Utilities.getProductDisplayPrice(shoppingCart.getShippingTotal()));
            }

            if (shoppingCart.getDiscountTotal() == 0) {
                llDiscount.setVisibility(View.GONE);
            } else {
                llDiscount.setVisibility(View.VISIBLE);
                tvDiscount.setText(Utilities.getProductDisplayPrice(shoppingCart.getDiscountTotal()));
            }

            tvTotal.setText(Utilities.getProductDisplayPrice(shoppingCart.getGrandTotal()));
            tvTax.setText(Utilities.getProductDisplayPrice(shoppingCart.getTaxTotal()));

            if (!checkoutStartTracked) {
                BaseApplication.getInstance().trackCreateOrderActivity(shoppingCart);
                checkoutStartTracked = true;
            }
        } else {
            // Reached when displayData runs directly from onActivityResult (PAYONEPAYPAL or
            // shipping time) and the helper has no cart with items.
            showOrderFailedDialogAndFinish();
        }
    }

    /**
     * Matches the container's rows to cart items by product id in two passes. The first updates
     * matching rows and removes the rest; the second updates or appends rows for every item. For
     * rows 1 and 2 and a cart of 2 and 3, row 1 is removed, row 2 is updated and row 3 is
     * appended. Every child is assumed to be a ViewShoppingCart.
     */
    private void renderShoppingCartItems(ShoppingCart shoppingCart) {
        // Check whether any product list entries need to be removed.
        ArrayList<ViewShoppingCart> viewsToRemove = new ArrayList<ViewShoppingCart>();

        for (int i = 0; i < llItemContainer.getChildCount(); i++) {
            ViewShoppingCart viewShoppingCart = (ViewShoppingCart) llItemContainer
                    .getChildAt(i);
            boolean found = false;

            if (shoppingCart.getItems() != null) {
                for (ShoppingCartProduct sp : shoppingCart.getItems()) {
                    if (viewShoppingCart.getShoppingCartProduct().getProductId() == sp.getProductId()) {
                        viewShoppingCart.setShoppingCartProduct(sp, true);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                viewsToRemove.add(viewShoppingCart);
            }
        }

        // Removal waits until the scan is done, since removing by index inside the loop would
        // shift the children and skip one.
        for (ViewShoppingCart viewShoppingCart : viewsToRemove) {
            llItemContainer.removeView(viewShoppingCart);
        }

        // Check whether any product list entries need to be added or changed.
        if (shoppingCart.getItems() != null) {
            for (ShoppingCartProduct sp : shoppingCart.getItems()) {
                boolean found = false;

                // A cart holding the same product id twice matches the same row each time, so the
                // later item overwrites it and only one row exists per id.
                for (int i = 0; i < llItemContainer.getChildCount(); i++) {
                    ViewShoppingCart viewShoppingCart = (ViewShoppingCart) llItemContainer
                            .getChildAt(i);
                    if (viewShoppingCart.getShoppingCartProduct().getProductId() == sp.getProductId()) {
                        viewShoppingCart.setShoppingCartProduct(sp, true);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    ViewShoppingCart viewShoppingCart = new ViewShoppingCart(this);
                    viewShoppingCart.setShoppingCartProduct(sp, true);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Only rows added after an existing one get the top margin, which spaces rows
                    // apart without a gap above the first.
                    if (llItemContainer.getChildCount() > 0) {
                        lp.topMargin = Constants.DP_4;
                    }

                    llItemContainer.addView(viewShoppingCart, lp);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_my_postal_address:
                Intent intentAddressShipping = new Intent(this, EditAddressActivity.class);
                // The customer object is handed to the address editor, and an OK result reloads it
                // from the server instead of reading it back.
                intentAddressShipping.putExtra("customer", customer);
                intentAddressShipping.putExtra("address_type",
                        EditAddressActivity.AddressType.SHIPPING_ADDRESS);
                startActivityForResult(intentAddressShipping, REQUEST_CODE_ADDRESS);
                break;

            case R.id.tv_my_billing_address:
                Intent intentAddressBilling = new Intent(this, EditAddressActivity.class);
                intentAddressBilling.putExtra("customer", customer);
                intentAddressBilling.putExtra("address_type", EditAddressActivity.AddressType.BILLING_ADDRESS);
                startActivityForResult(intentAddressBilling, REQUEST_CODE_ADDRESS);
                break;

            case R.id.tv_my_birthdate:
                // Without a loaded customer, tapping reloads instead, as for the payment method.
                if (customer == null) {
                    loadData(true);
                    break;
                }
                // The picker starts at the stored birth date, or at today when none is stored.
                Calendar calendar = Calendar.getInstance();

                if (customer.getDob() != null) {
                    calendar.setTimeInMillis(customer.getDob() * 1000L);
                }

                Calendar maxDate = Calendar.getInstance();
                // The latest selectable date is today's month and day, 18 years back; opening the
                // picker in year Y caps it at the same day in year Y-18.
                maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) - 18);

                DatePickerDialog dpd = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // A fresh Customer carrying just the chosen birth date is sent, so the
                        // displayed value changes only after the server accepts it and loadData
                        // refreshes the customer.
                        Customer customerUpload = new Customer();

                        // The chosen day keeps the current time of day. It is divided by 1000 so
                        // it matches the seconds unit that displayData multiplies back.
                        Calendar chosenDate = Calendar.getInstance();
                        chosenDate.set(Calendar.YEAR, year);
                        chosenDate.set(Calendar.MONTH, monthOfYear);
                        chosenDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        customerUpload.setDob(chosenDate.getTimeInMillis() / 1000L); // in seconds
                        uploadCustomer(customerUpload);

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                        .get(Calendar.DAY_OF_MONTH));
                dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis()); // must be at least 18 years old
                dpd.show();
                break;

            case R.id.tv_my_payment_method:
                // Without loaded payments the editor cannot offer choices, so a tap retries the
                // load instead.
                if (payments != null) {
                    Intent intent = new Intent(OrderActivity.this,
                            EditPaymentActivity.class);
                    intent.putExtra("customer", customer);
                    intent.putExtra("payments", payments);
                    startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                } else {
                    loadData(true);
                }
                break;

            case R.id.tv_coupon_code:
                Intent intent = new Intent(OrderActivity.this, CouponCodeActivity.class);
                startActivityForResult(intent, REQUEST_CODE_COUPON_CODE);
                break;

            case R.id.tv_shipping_time:
                Intent intentShippingTime = new Intent(this, ShippingTimeActivity.class);
                startActivityForResult(intentShippingTime, REQUEST_CODE_SHIPPING_TIME);
                break;

            case R.id.btn_buy:
                onBuyButtonClicked();
                break;

            case R.id.tv_order_hotline:
                try {
                    // ACTION_CALL dials at once rather than opening the dialer. Any exception,
                    // such as a missing call permission, is only printed, and the tap then has no
                    // visible effect.
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.order_hotline)));
                    startActivity(callIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                break;
        }
    }

    /**
     * Checks every required input before sending. All problems are collected and shown in one
     * dialog, so the user sees every missing item at once.
     */
    private void onBuyButtonClicked() {
        // Without a loaded customer nothing can be checked or sent, so the data is loaded again.
        if (customer == null) {
            loadData(true);
            return;
        }
        Customer.CustomerAddress shippingAddress = customer.getShippingAddress();
        Customer.CustomerAddress billingAddress = customer.getBillingAddress();
        // Besides building the payment map, this call turns a null paymentCode into
        // PAYONECREDITCARD.
        HashMap<String, Object> paymentData = getPaymentObject();
        Long dob = customer.getDob();

        boolean error = false;
        String errorMsg = "";

        // Messages accumulate line by line; an unchecked terms box plus a missing birth date gives
        // two lines. Only the terms line carries the "- " prefix.
        if (!cbDataAggreement.isChecked()) {
            error = true;
            errorMsg += "- " + getString(R.string.terms_not_accepted) + "\n";
        }

        if (shippingAddress == null) {
            error = true;
            errorMsg += getString(R.string.no_shipping_address_msg) + "\n";
        }

        if (billingAddress == null) {
            error = true;
            errorMsg += getString(R.string.no_billing_address_msg) + "\n";
        }

        if (paymentData == null) {
            error = true;
            errorMsg += getString(R.string.no_payment_msg) + "\n";
        }

        if (dob == null) {
            error = true;
            errorMsg += getString(R.string.no_dob_msg) + "\n";
        }

        if (!error) {
            // The cart is checked again because the order needs its id; without one the screen
            // shows the failure dialog and closes.
            if (ShoppingCartHelper.getInstance().getShoppingCart() != null) {
                OrderUpload orderUpload = new OrderUpload();
                orderUpload.setShipping_city(shippingAddress.getCity());
                orderUpload.setShipping_first_name(shippingAddress.getFirstName());
                orderUpload.setShipping_last_name(shippingAddress.getLastName());
                orderUpload.setShipping_street(shippingAddress.getStreet());
                orderUpload.setShipping_zip(shippingAddress.getZip());
                orderUpload.setShipping_address_addition(shippingAddress.getAddressAddition());
                orderUpload.setBilling_city(billingAddress.getCity());
                orderUpload.setBilling_first_name(billingAddress.getFirstName());
                orderUpload.setBilling_last_name(billingAddress.getLastName());
                orderUpload.setBilling_street(billingAddress.getStreet());
                orderUpload.setBilling_zip(billingAddress.getZip());
                orderUpload.setBilling_address_addition(billingAddress.getAddressAddition());

                if (shippingTime != null) {
                    orderUpload.setAllow_shipment_after(shippingTime.getTime() / 1000L); // in seconds
                }

                // ship_invoice is true only while the present box is unchecked.
                orderUpload.setShip_invoice(!cbPresent.isChecked());

                // Device details are best-effort: if the package lookup fails, the order is sent
                // without a details map.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    HashMap<String, String> details = new HashMap<String, String>();
                    details.put("app-version", pInfo.versionName);
                    details.put("device", Build.MANUFACTURER + " " + Build.MODEL);
                    details.put("os-version", Build.VERSION.RELEASE);
                    orderUpload.setDetails(details);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                orderUpload.setCart_id(ShoppingCartHelper.getInstance().getShoppingCart().getCartId());
                orderUpload.setCustomer_id(customer.getCustomerId());
                orderUpload.setPayment(paymentData);

                Gson gson = new Gson();
                String jsonBody = gson.toJson(orderUpload);
                NetworkRequest<OrderResponse> networkRequest = new NetworkRequest<OrderResponse>(OrderResponse.class, "/order",
                        NetworkRequest.HttpMethod.POST, NetworkRequest.ContentType.JSON, jsonBody,
                        getString(R.string.checkout_loading),
                        new OnNetworkRequestCompletedListener<OrderResponse>() {

                    @Override
                    public void onNetworkRequestCompleted(
                            NetworkResponse<OrderResponse> response) {
                        orderResponse = response.getResponseObject();
                    }
                });

                if (ShoppingCartHelper.getInstance().getShoppingCart() != null) {
                    // A deep copy made by a JSON round trip. Later changes to the helper's cart,
                    // such as the reload that follows the order request, do not reach the copy
                    // that doOnOrderSuccess tracks.
                    shoppingCartCloneForTracking = gson.fromJson(gson.toJson(ShoppingCartHelper.getInstance().getShoppingCart()), ShoppingCart.class);
                }

                ShoppingCartHelper.getInstance().sendRequestsAndReloadShoppingCart(this,
                        Arrays.asList(new NetworkRequest[] { networkRequest }),
                        false, null, new Runnable() {

                    @Override
                    public void run() {
                        // "ok" completes at once, and "redirect" hands the answer to a payment web
                        // view whose result arrives under REQUEST_CODE_WEBVIEW_ORDER. "canceled",
                        // any other status and a missing answer all close the screen with the
                        // failure dialog.
                        if (orderResponse != null) {
                            if ("ok".equalsIgnoreCase(orderResponse.getStatus())) {
                                doOnOrderSuccess(orderResponse);
                            } else if ("redirect".equalsIgnoreCase(orderResponse.getStatus())) {
                                Intent intent = new Intent(OrderActivity.this,
                                        SingleFragmentActivity.class);
                                intent.putExtra("single_fragment_type",
                                        SingleFragmentActivity.SingleFragmentType.PAYMENT);
                                intent.putExtra("order_response", orderResponse);
                                startActivityForResult(intent, REQUEST_CODE_WEBVIEW_ORDER);
                            } else if ("canceled".equalsIgnoreCase(orderResponse.getStatus())) {
                                showOrderFailedDialogAndFinish();
                            } else {
                                showOrderFailedDialogAndFinish();
                            }
                        } else {
                            showOrderFailedDialogAndFinish();
                        }

                        // Cleared so a later buy attempt cannot act on this answer if its own
                        // request yields nothing.
                        orderResponse = null;
                    }
                });
            } else {
                showOrderFailedDialogAndFinish();
            }
        } else {
            // On any validation error nothing is sent; the dialog lists the collected messages.
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMsg).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * Builds the map that becomes the order's payment field, keyed by the current paymentCode. It
     * returns null when the chosen method lacks its data, for example PAYONESEPA without an
     * account, and onBuyButtonClicked reports that as a missing payment.
     */
    private HashMap<String, Object> getPaymentObject() {
        HashMap<String, Object> paymentObject = null;

        if (paymentCode == null) {
            paymentCode = Payment.PaymentCode.PAYONECREDITCARD;
        }

        if (Payment.PaymentCode.PAYONECREDITCARD.equals(paymentCode)) {
            AppPreferences ap = AppPreferences.getInstance();
            Customer.CustomerCreditCard cc = ap.getCCForCustomer(this, customer);

            if (cc != null) {
                HashMap<String, Object> jsonObj = new HashMap<String, Object>();
                // The enum constant itself is stored; Gson writes enums by name, so "method" holds
                // the constant's name.
                jsonObj.put("method", Payment.PaymentCode.PAYONECREDITCARD);
                jsonObj.put("pseudo_card_pan", cc.getPseudoCardPan());
                paymentObject = jsonObj;
            }
        } else if (Payment.PaymentCode.PAYONESEPA.equals(paymentCode)) {
            if (sepaAccount != null) {
                HashMap<String, Object> jsonObj = new HashMap<String, Object>();
                jsonObj.put("method", Payment.PaymentCode.PAYONESEPA);
                jsonObj.put("sepa_iban", sepaAccount.getSepaIban());
                jsonObj.put("sepa_street", sepaAccount.getSepaStreet());
                jsonObj.put("sepa_account_holder_last_name", sepaAccount.getSepaAccountHolderLastName());
                jsonObj.put("sepa_zipcode", sepaAccount.getSepaZipcode());
                jsonObj.put("mandate_id", sepaAccount.getMandateId());
                jsonObj.put("sepa_email", sepaAccount.getSepaEmail());
                jsonObj.put("sepa_account_holder_first_name", sepaAccount.getSepaAccountHolderFirstName());
                jsonObj.put("sepa_city", sepaAccount.getSepaCity());
                jsonObj.put("sepa_bic", sepaAccount.getSepaBic());
                jsonObj.put("sepa_company", sepaAccount.getSepaCompany());
                paymentObject = jsonObj;
            }
        } else if (Payment.PaymentCode.PAYONEPAYPAL.equals(paymentCode)) {
            // PAYONEPAYPAL needs no extra data, so it always yields a map.
            HashMap<String, Object> jsonObj = new HashMap<String, Object>();
            jsonObj.put("method", Payment.PaymentCode.PAYONEPAYPAL);
            paymentObject = jsonObj;
        } else if (Payment.PaymentCode.PAYONEIDEAL.equals(paymentCode)) {
            // PAYONEIDEAL counts as valid only with a non-empty bank value.
            if (!TextUtils.isEmpty(idealBank)) {
                HashMap<String, Object> jsonObj = new HashMap<String, Object>();
                jsonObj.put("method", Payment.PaymentCode.PAYONEIDEAL);
                jsonObj.put("bankgrouptype", idealBank);
                paymentObject = jsonObj;
            }
        }

        return paymentObject;
    }

    /**
     * Sends a PUT with the given fields to the current customer's record. Only an HTTP 200 reply
     * triggers loadData(true) to show the new values; any other status leaves the screen
     * unchanged. Requires customer to be set, which the birth date branch of onClick checks.
     */
    private void uploadCustomer(Customer customerUpload) {
        String url = "/customer/" + customer.getCustomerId();

        Gson gson = new Gson();
        String jsonBody = gson.toJson(customerUpload);
        NetworkRequest<Void> networkRequest = new NetworkRequest<Void>(null, url,
                NetworkRequest.HttpMethod.PUT, NetworkRequest.ContentType.JSON, jsonBody,
                getString(R.string.sending_data_undefined),
                new OnNetworkRequestCompletedListener<Void>() {

            @Override
            public void onNetworkRequestCompleted(NetworkResponse<Void> response) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    loadData(true);
                }
            }
        }
                );

        // The request goes straight through NetworkManager instead of the cart helper, so the cart
        // is not reloaded for it; the follow-up loadData does that.
        NetworkManager networkManager = new NetworkManager(this);
        networkManager.doHttpRequest(networkRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ADDRESS) {
            if (resultCode == RESULT_OK) {
                loadData(true);
            }
        } else if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == RESULT_OK) {
                // A missing Intent is read as a null code, which ends in the full reload branch
                // below.
                Payment.PaymentCode selectedPaymentCode = data != null ? (Payment.PaymentCode) data.getSerializableExtra("payment_code") : null;
                this.paymentCode = selectedPaymentCode;
                sepaAccount = null;
                idealBank = null;

                // PAYONECREDITCARD reloads the customer as well, and the card shown comes from
                // preferences for that customer. PAYONESEPA and PAYONEIDEAL reload only cart and
                // payments, and PAYONEPAYPAL just redraws.
                if (Payment.PaymentCode.PAYONECREDITCARD.equals(selectedPaymentCode)) {
                    loadData(true);
                } else if (Payment.PaymentCode.PAYONESEPA.equals(selectedPaymentCode)) {
                    sepaAccount = (SepaAccount) data.getSerializableExtra("sepa_account");

                    // Without account data the choice is dropped. The null code then shows and
                    // sends as PAYONECREDITCARD, and the row displays the stored card, if any.
                    if (sepaAccount == null) {
                        this.paymentCode = null;
                    }

                    loadData(false);
                } else if (Payment.PaymentCode.PAYONEPAYPAL.equals(selectedPaymentCode)) {
                    displayData();
                } else if (Payment.PaymentCode.PAYONEIDEAL.equals(selectedPaymentCode)) {
                    idealBank = data.getStringExtra("ideal_bank");

                    if (TextUtils.isEmpty(idealBank)) {
                        this.paymentCode = null;
                    }

                    loadData(false);
                } else {
                    // A non-null code outside the four handled ones is stored but nothing is
                    // redrawn.
                    if (selectedPaymentCode == null) {
                        loadData(true);
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_COUPON_CODE) {
            if (resultCode == RESULT_OK) {
                // A new coupon changes the cart and its totals, so the cart is reloaded while the
                // customer is kept.
                loadData(false);
            }
        } else if (requestCode == REQUEST_CODE_SHIPPING_TIME) {
            if (resultCode == RESULT_OK) {
                // The picked date is stored and shown directly; no reload is needed because the
                // date lives only in this activity until the order is sent.
                shippingTime = (Date) data.getSerializableExtra("selected_date");
                displayData();
            }
        } else if (requestCode == REQUEST_CODE_WEBVIEW_ORDER) {
            if (resultCode == RESULT_OK) {
                OrderResponse response = (OrderResponse) data
                        .getSerializableExtra("order_response");
                String url = data.getStringExtra("url");

                // The payment counts as successful only when the URL the web view reported equals
                // the order's success URL, ignoring case. Any other URL, or leaving the web view
                // without OK, ends in the failure dialog.
                if (url.equalsIgnoreCase(response.getSuccess_url())) {
                    doOnOrderSuccess(response);
                } else {
                    showOrderFailedDialogAndFinish();
                }
            } else {
                showOrderFailedDialogAndFinish();
            }
        }
    }

    /**
     * Tracks the cart copy taken before the order was sent, opens the feedback screen with the
     * order answer and finishes this screen, so back does not return to checkout.
     */
    private void doOnOrderSuccess(OrderResponse response) {
        BaseApplication.getInstance().trackOrderSuccessfulEvent(shoppingCartCloneForTracking);
        Intent intent = new Intent(OrderActivity.this,
                OrderFeedbackActivity.class);
        intent.putExtra("order_response", response);
        startActivity(intent);
        finish();
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Its only button closes the screen,
     * so every failure path ends the checkout.
     */
    private void showOrderFailedDialogAndFinish() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.failed_to_prepare_payment)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).setCancelable(false).show();
    }

}
