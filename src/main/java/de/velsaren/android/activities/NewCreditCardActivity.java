/*
 * Collects a credit card's holder, type, number, expiry and security code, sends the raw card data
 * through PayoneHelper, and stores only the returned pseudo and truncated card numbers on the
 * app's server. onCreate fills the type spinner from the PAYONECREDITCARD payment in the
 * "payments" extra and closes the screen when no card types are found. Tapping the expiry text
 * opens CCDatePickerDialog, whose callback sets ccExpiresAt; onSaveClicked refuses to proceed
 * while it is null, and uploadCCToServer later reads the month and year it posts from the same
 * calendar. A card counts as saved only when "/pseudo-creditcard" answers with a positive card id,
 * after which the stored card index is reset and the activity finishes with RESULT_OK.
 */
package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.CCPayoneResponse;
import de.velsaren.android.data.CCUploadResponse;
import de.velsaren.android.data.CreditCardType;
import de.velsaren.android.data.Customer;
import de.velsaren.android.data.Payment;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.PayoneHelper;
import de.velsaren.android.views.ValidateEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class NewCreditCardActivity extends BaseActivity implements View.OnClickListener {

    private ValidateEditText etCreditCardOwner;
    private Spinner dropDownCreditCardType;
    private ValidateEditText etCreditCardNumber;
    private TextView tvExpireDate;
    private ValidateEditText etSecurityCode;

    /**
     * Null until the user picks a date; once set, its day is always the first of the month.
     */
    private Calendar ccExpiresAt = null;
    /**
     * Assigned only when onCreate finds at least one card type.
     */
    private SpinnerAdapter spinnerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_new_credit_card);
        etCreditCardOwner = (ValidateEditText) findViewById(R.id.et_credit_card_owner);
        etCreditCardOwner.initInputValidator(null, 1, null);
        dropDownCreditCardType = (Spinner) findViewById(R.id.dropdown_credit_card_type);
        etCreditCardNumber = (ValidateEditText) findViewById(R.id.et_credit_card_number);
        etCreditCardNumber.initInputValidator(null, 1, null);
        tvExpireDate = (TextView) findViewById(R.id.tv_expire_date);
        tvExpireDate.setOnClickListener(this);
        etSecurityCode = (ValidateEditText) findViewById(R.id.et_security_code);
        etSecurityCode.initInputValidator(null, 1, null);
        findViewById(R.id.btn_save).setOnClickListener(this);

        ArrayList<Payment> paymentList = (ArrayList<Payment>) getIntent().getSerializableExtra("payments");
        HashMap<CreditCardType, String> cardTypes = null;
        if (paymentList != null){
            // The first payment whose code is PAYONECREDITCARD and that has options supplies the
            // card types; later matches are ignored.
            for (Payment payment : paymentList) {
                if (Payment.PaymentCode.PAYONECREDITCARD.equals(payment.getCode()) && payment.getOptions() != null){
                    cardTypes = payment.getOptions().getCardTypes();
                    break;
                }
            }
        }
        if (cardTypes != null && cardTypes.size() > 0){
            ArrayList<CreditCardType> list = new ArrayList<>();
            // Each key is copied into the list and its entry is removed through the iterator,
            // which is the only removal that does not break the iteration. The map is empty
            // afterwards, and since it is a HashMap the spinner order is whatever order it yields.
            Iterator<Map.Entry<CreditCardType, String>> it = cardTypes.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<CreditCardType, String> pair = it.next();
                list.add(pair.getKey());
                it.remove();
            }
            spinnerAdapter = new SpinnerAdapter(list);
            dropDownCreditCardType.setAdapter(spinnerAdapter);
        } else {
            // Without any card type there is nothing to choose, so the screen closes right away.
            finish();
        }

    }

    @Override
    public void doOnOrientationChange() {

    }

    @Override
    public void onClick(View v) {
        // Two views use this listener: the save button and the expiry date text.
        switch (v.getId()){
            case R.id.btn_save:
                onSaveClicked();
                break;

            case R.id.tv_expire_date:
                Calendar now = Calendar.getInstance();
                // The picker defaults to next month, or to the previously chosen expiry date. add
                // keeps the day within the shorter month, where set would roll past it.
                now.add(Calendar.MONTH, 1);
                Calendar initialDate = now;
                if (ccExpiresAt != null){
                    initialDate = (Calendar) ccExpiresAt.clone();
                }
                // The dialog opens on initialDate's year and month. The chosen date is written to
                // ccExpiresAt and shown as "MM/yy", so month index 2 appears as "03".
                CCDatePickerDialog dialog = new CCDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Only year and month are taken; the day is set to the first, so a month
                        // shorter than today's day does not roll into the next one.
                        ccExpiresAt = Calendar.getInstance();
                        ccExpiresAt.set(Calendar.DAY_OF_MONTH, 1);
                        ccExpiresAt.set(Calendar.YEAR, year);
                        ccExpiresAt.set(Calendar.MONTH, monthOfYear);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy");
                        tvExpireDate.setText(dateFormat.format(ccExpiresAt.getTime()));
                    }
                }, initialDate.get(Calendar.YEAR), initialDate.get(Calendar.MONTH), initialDate.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                // Turns off the calendar view so the dialog shows only its spinners, which
                // CCDatePickerDialog has reduced to month and year.
                dialog.getDatePicker().setCalendarViewShown(false);
                break;
        }
    }

    private void onSaveClicked() {
        boolean validCardHolder = etCreditCardOwner.isInputValid(true);
        boolean validCardNumber = etCreditCardNumber.isInputValid(true);
        boolean validSecurityCode = etSecurityCode.isInputValid(true);

        int customerId = AppPreferences.getInstance().getCustomerId(this);

        // Expiry date and card type are checked only after these pass, so a dialog about them
        // appears only once the text fields are valid.
        boolean valid =  customerId > 0 && validCardHolder && validCardNumber && validSecurityCode;

        if (!valid){
            return;
        }

        String errMessage = "";
        boolean hasError = false;

        // Each missing item adds a message, with a newline between messages. A single dialog at
        // the end shows them all.
        if (ccExpiresAt == null){
            errMessage += getString(R.string.enter_expire_date);
            hasError = true;
        }

        // The adapter's item at the spinner's current position is the card type sent with the
        // request.
        final CreditCardType ccType = spinnerAdapter.getItem(dropDownCreditCardType.getSelectedItemPosition());
        if (ccType == null){
            if (hasError){
                errMessage += "\n";
            }
            errMessage += getString(R.string.enter_expire_date);
            hasError = true;
        }

        if (!hasError){
            String ccTypeString = ccType.toString();
            // The card number and security code go only to PayoneHelper. The server upload
            // receives the pseudo and truncated numbers from its response instead.
            String ccPan = etCreditCardNumber.getText().toString();
            final String ccHolder = etCreditCardOwner.getText().toString();
            String ccCVC = etSecurityCode.getText().toString();

            PayoneHelper.doPayoneCCRequest(this, ccHolder, ccPan, ccExpiresAt.getTime(), ccCVC, ccTypeString, new OnNetworkRequestCompletedListener<CCPayoneResponse>() {
                @Override
                public void onNetworkRequestCompleted(NetworkResponse<CCPayoneResponse> networkResponse) {
                    // This callback does nothing for statuses other than HTTP_OK (200). A 200 with
                    // no parsed body shows the unexpected-error dialog.
                    if (networkResponse.getStatusCode() == HttpsURLConnection.HTTP_OK){
                        if (networkResponse.getResponseObject() != null){
                            CCPayoneResponse response = networkResponse.getResponseObject();

                            // The response must report itself valid and carry both a pseudo and a
                            // truncated card number before anything is stored; otherwise the user
                            // sees the could-not-save message.
                            if (response.isValid() && !TextUtils.isEmpty(response.getPseudocardpan()) &&
                                    !TextUtils.isEmpty(response.getTruncatedcardpan())){

                                uploadCCToServer(response, ccHolder, ccType);
                            } else {
                                String message = getString(R.string.coul_not_save_credit_card);
                                new AlertDialog.Builder(NewCreditCardActivity.this)
                                        .setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.ok, null).show();
                            }

                        } else {
                            new AlertDialog.Builder(NewCreditCardActivity.this)
                                    .setTitle(R.string.error).setMessage(R.string.unexpected_error).setPositiveButton(R.string.ok, null).show();

                        }
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errMessage).setPositiveButton(R.string.ok, null).show();
        }
    }

    /**
     * Runs later from the payment callback, so it reads the customer id again and stops if it is
     * no longer positive.
     */
    private void uploadCCToServer(CCPayoneResponse response, String ccHolder, CreditCardType ccType){
        int customerId = AppPreferences.getInstance().getCustomerId(this);

        if (customerId <= 0){
            return;
        }

        Customer.CustomerCreditCard cc = new Customer.CustomerCreditCard();
        // Calendar months start at 0, so one is added: a picked month index of 2 is stored as
        // expire month 3.
        cc.setExpireMonth(ccExpiresAt.get(Calendar.MONTH) + 1);
        cc.setExpireYear(ccExpiresAt.get(Calendar.YEAR));
        cc.setCardType(ccType);
        cc.setPseudoCardPan(response.getPseudocardpan());
        cc.setTruncatedCardPan(response.getTruncatedcardpan());
        cc.setCustomerId(customerId);
        cc.setCardHolder(ccHolder);



        NetworkRequest<CCUploadResponse> networkRequest = new NetworkRequest<>(CCUploadResponse.class,"/pseudo-creditcard",
                    NetworkRequest.HttpMethod.POST, NetworkRequest.ContentType.JSON, new Gson().toJson(cc), getString(R.string.sending_data_undefined),
                    new OnNetworkRequestCompletedListener<CCUploadResponse>() {
                @Override
                public void onNetworkRequestCompleted(NetworkResponse<CCUploadResponse> networkResponse) {
                    // Success is judged by a positive creditcard id in the parsed body, not by the
                    // status code. Any other outcome leaves the screen open.
                    if (networkResponse.getResponseObject() != null && networkResponse.getResponseObject().getCreditcardId() > 0){
                        // The stored card index for the current customer is reset to 0 before
                        // returning RESULT_OK.
                        AppPreferences.getInstance().setCCIndexForCurrentCustomer(NewCreditCardActivity.this, 0);
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        NetworkManager networkManager = new NetworkManager(this);
        networkManager.doHttpRequest(networkRequest);
    }

    /**
     * A DatePickerDialog limited to month and year. Its title shows the current selection as
     * "MM/yy" and is refreshed on every change.
     */
    private class CCDatePickerDialog extends DatePickerDialog {
        private final SimpleDateFormat format;
        private final Calendar calendar;

        public CCDatePickerDialog(Context context, OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
            super(context, R.style.AppTheme_CCDateDialog, callback, year, monthOfYear, dayOfMonth);
            format = new SimpleDateFormat("MM/yy");
            calendar = Calendar.getInstance();

            // getIdentifier returns 0 when the platform has no such id, and findViewById may
            // return null. The day spinner is hidden only when both lookups succeed.
            int dayId = getResources().getIdentifier("android:id/day", null, null);
            if (dayId != 0) {
                View dayPicker = getDatePicker().findViewById(dayId);
                if (dayPicker != null) {
                    dayPicker.setVisibility(View.GONE);
                }
            }

            // Find the object holding the month names: the picker's delegate or the picker itself
            java.lang.reflect.Field[] datePickerFields = DatePicker.class.getDeclaredFields();
            Object delegate = null;
            // The loop stops at the first field named mDelegate, whose value is used, or
            // mShortMonths, in which case the picker itself holds the names. An exception on one
            // field is printed and the loop goes on.
            for (java.lang.reflect.Field datePickerField : datePickerFields) {
                datePickerField.setAccessible(true);

                try {
                    if (TextUtils.equals(datePickerField.getName(), "mDelegate")){
                        delegate = datePickerField.get(getDatePicker());
                        break;
                    } else if (TextUtils.equals(datePickerField.getName(), "mShortMonths")){
                        delegate = getDatePicker();
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (delegate != null){
                int monthId = getResources().getIdentifier("android:id/month", null, null);
                if (monthId != 0){
                    // The month spinner shows two-digit numbers instead of month names, matching
                    // the "MM/yy" title.
                    String[] shortMonthsAsNumbers = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

                    final NumberPicker monthPicker = (NumberPicker) getDatePicker().findViewById(monthId);
                    monthPicker.setDisplayedValues(shortMonthsAsNumbers);

                    // The same array is also written into every field named mShortMonths on the
                    // holder found above. A failure is printed and leaves the displayed values
                    // already set on the spinner.
                    java.lang.reflect.Field[] fields = delegate.getClass().getDeclaredFields();

                    try {
                        for (java.lang.reflect.Field field : fields) {
                            field.setAccessible(true);
                            if (TextUtils.equals(field.getName(), "mShortMonths")) {
                                field.set(delegate, shortMonthsAsNumbers);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The title starts from the year and month passed in, before any change event arrives.
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.YEAR, year);
            setTitle(format.format(calendar.getTime()));
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day) {
            super.onDateChanged(view, year, month, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
            setTitle(format.format(calendar.getTime()));
        }
    }

    /**
     * Adapter over a fixed list of card types. BaseAdapter's drop-down view falls back to getView,
     * so the closed spinner and its list rows look the same.
     */
    private class SpinnerAdapter extends BaseAdapter {

        private ArrayList<CreditCardType> cardTypes;

        public SpinnerAdapter(ArrayList<CreditCardType> cardTypes) {
            this.cardTypes = cardTypes;
        }

        @Override
        public int getCount() {
            return cardTypes.size();
        }

        @Override
        public CreditCardType getItem(int position) {
            return cardTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; nothing here looks items up by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is built only when no recycled view is passed in: a single-line TextView with
            // the app's padding, minimum height and text style. Reused views only get new text.
            if (convertView == null){
                TextView tv = new TextView(NewCreditCardActivity.this);
                tv.setSingleLine(true);
                tv.setPadding(Constants.DP_8, Constants.DP_4, Constants.DP_4, Constants.DP_8);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setMinHeight(Constants.DP_48);
                tv.setTextAppearance(tv.getContext(), R.style.AppTheme_TextStyle_Standard);
                convertView = tv;
            }

            CreditCardType ccType = getItem(position);
            TextView tv = (TextView) convertView;
            // Rows show getDisplayName, while the request to PayoneHelper uses the type's
            // toString.
            tv.setText(ccType.getDisplayName());
            return convertView;
        }
    }

}
