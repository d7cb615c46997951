/*
 * Lets a user request a new password by entering an email address. The address is checked against
 * the standard email pattern and URL-encoded into a GET request. A 200 answer shows a confirmation
 * that closes the screen, while a 400 answer shows a no-email-found error and leaves the form
 * open.
 */
package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.Utilities;

import java.net.HttpURLConnection;

/**
 * This activity shows a forgot password screen.
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText etEmail;

    @Override
    public void doOnOrientationChange() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_forgot_password);

        findViewById(R.id.btn_send_password).setOnClickListener(this);
        etEmail = (EditText) findViewById(R.id.et_email);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_password:
                onSendPasswordClicked();
                break;
        }
    }

    /**
     * Does nothing when the email field fails validation, so no request is sent for an invalid
     * address.
     */
    private void onSendPasswordClicked() {
        boolean valid = Utilities.isInputValid(etEmail, Patterns.EMAIL_ADDRESS);

        if (valid) {
            // Encoding keeps characters such as '@' or '+' in the address from breaking the URL
            // path.
            String urlExtension = "/password/username/" + Utilities.getStringAsURLEncoded(etEmail.getText().toString());
            NetworkRequest networkRequest = new NetworkRequest<Void>(
                    null,
                    urlExtension,
                    NetworkRequest.HttpMethod.GET,
                    getString(R.string.loading_data_undefined),
                    new OnNetworkRequestCompletedListener<Void>() {
                @Override
                public void onNetworkRequestCompleted(NetworkResponse<Void> networkResponse) {
                    if (networkResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        new AlertDialog.Builder(ForgotPasswordActivity.this)
                                .setTitle(R.string.new_password_requested)
                                .setMessage(R.string.new_password_requested_msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ForgotPasswordActivity.this.finish();
                                    }
                                })
                                .show();
                    } else if (networkResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                        new AlertDialog.Builder(ForgotPasswordActivity.this)
                                .setTitle(R.string.error)
                                .setMessage(R.string.no_email_found)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            });
            // Registers 400 as a status this request's listener deals with, which the listener
            // answers with the no-email-found dialog.
            networkRequest.addHandledErrorStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            NetworkManager networkManager = new NetworkManager(ForgotPasswordActivity.this);
            networkManager.doHttpRequest(networkRequest);
        }
    }
}
