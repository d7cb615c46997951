/*
 * Redeems a coupon code for the current shopping cart. When the user taps the cash-now button, a
 * valid code is POSTed to the cart's code endpoint. A completion listener then shows the server's
 * answer in a dialog. A response whose status is "OK" also marks the activity result as RESULT_OK.
 * A 400 reply shows the server's error text instead.
 */
package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.google.gson.Gson;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.CouponCodeResponse;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.android.views.ValidateEditText;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CouponCodeActivity extends BaseActivity implements View.OnClickListener {

    private ValidateEditText etCouponCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_coupon_code);

        etCouponCode = (ValidateEditText) findViewById(R.id.et_coupon_code);
        etCouponCode.initInputValidator(null, 1, null);

        // set click listeners
        findViewById(R.id.btn_cash_now).setOnClickListener(this);
    }

    @Override
    public void doOnOrientationChange() {
    }

    /**
     * Returns true without adding any items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private void onSaveClicked() {
        // Nothing is sent unless the field passes its validator. The flag passed here is handed to
        // ValidateEditText as given.
        if (etCouponCode.isInputValid(true)) {
            // create url
            String url = "/code/cart_id/" + ShoppingCartHelper.getInstance().getShoppingCart().getCartId();
            // create json request body
            HashMap<String, String> json = new HashMap<String, String>();
            json.put("code", etCouponCode.getText().toString());
            // The body is a JSON array holding one object, so a typed code ABC is sent as
            // [{"code":"ABC"}].
            ArrayList<HashMap<String, String>> upload = new ArrayList<HashMap<String, String>>();
            upload.add(json);
            // create network request
            NetworkRequest<CouponCodeResponse> networkRequest = new NetworkRequest<CouponCodeResponse>(
                    CouponCodeResponse.class, url, NetworkRequest.HttpMethod.POST, NetworkRequest.ContentType.JSON,
                    new Gson().toJson(upload),
                    getString(R.string.coupon_code_loading),
                    new OnNetworkRequestCompletedListener<CouponCodeResponse>() {

                        @Override
                        public void onNetworkRequestCompleted(NetworkResponse<CouponCodeResponse> response) {
                            // Both conditions are needed, because the dialog below reads the
                            // message from the parsed object. A 200 reply without a parsed object
                            // shows nothing.
                            if (response.getStatusCode() == HttpURLConnection.HTTP_OK && response.getResponseObject() != null) {
                                // The message dialog is shown whatever the status text is. Only an
                                // "OK" status (case ignored) sets RESULT_OK before the activity
                                // finishes.
                                if ("OK".equalsIgnoreCase(response.getResponseObject().getStatus())) {
                                    // signal result
                                    setResult(RESULT_OK);
                                }
                                // display result
                                new AlertDialog.Builder(CouponCodeActivity.this).setTitle(R.string.coupon_code)
                                        .setMessage(response.getResponseObject().getMessage())
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // finish activity
                                                finish();
                                            }
                                        }).setCancelable(false).show();
                            } else if (response.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                                // For a 400 reply, the raw body is read as JSON to get its
                                // "message" field. An empty body shows no dialog at all.
                                String responseMessage = response.getResponseBody().toString();
                                if (!TextUtils.isEmpty(responseMessage)) {
                                    String errorMessage = null;
                                    // A body that is not JSON or lacks "message" is caught here.
                                    // errorMessage then stays null and falls back to the generic
                                    // unexpected-error text.
                                    try {
                                        errorMessage = new JSONObject(responseMessage).getString("message");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (TextUtils.isEmpty(errorMessage)) {
                                        errorMessage = getString(R.string.unexpected_error);
                                    }
                                    new AlertDialog.Builder(CouponCodeActivity.this).setTitle(R.string.error)
                                            .setMessage(errorMessage).setPositiveButton(R.string.ok, null).show();
                                }
                            }
                        }
                    });
            // Registers 400 with the request, to go with the listener's branch for that status.
            // Other statuses reach the listener with no branch, so nothing is shown.
            networkRequest.addHandledErrorStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            // create network manager
            NetworkManager networkManager = new NetworkManager(this);
            // do http request
            networkManager.doHttpRequest(networkRequest);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_cash_now:
            onSaveClicked();
            break;
        }
    }
}
