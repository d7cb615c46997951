/*
 * Validates a credit card by posting form fields to the payment gateway URL taken from resources
 * and parsing the gateway's line-based name=value reply into a CCPayoneResponse. doPayoneCCRequest
 * runs an AsyncTask: onPreExecute shows a blocking progress dialog on the main thread, and
 * doInBackground builds the body with createCCRequestParams, posts it, reads the reply and parses
 * it on a worker thread. onPostExecute then closes the dialog and passes the result to
 * doOnRequestCompleted, which calls the listener and may show an error dialog. The gateway
 * settings are read through BaseApplication's singleton when the class initializes, so that
 * instance must exist before this class is first used.
 */
package de.velsaren.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Html;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.data.CCPayoneResponse;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to validate the data from entered Credit Card using Payone Plattform
 */
public class PayoneHelper {

    /**
     * Parameter names and fixed values of the form body that createCCRequestParams builds.
     */
    private static final String KEY_KEY = "key";
    private static final String MERCHANT_ID_KEY = "mid";
    private static final String PORTAL_ID_KEY = "portalid";
    private static final String SUB_ACCOUNT_KEY = "aid";
    private static final String MODE_KEY = "mode";
    private static final String MODE_TEST_VALUE = "test";
    private static final String MODE_LIVE_VALUE = "live";
    private static final String REQUEST_KEY = "request";
    private static final String REQUEST_CREDITCARD_CHECK = "creditcardcheck";
    private static final String ENCODING_KEY = "encoding";
    private static final String UTF8_ENCODING_VALUE = "UTF-8";
    private static final String CREDITCARD_CARDHOLDER = "cardholder";
    private static final String CREDITCARD_CARDPAN_KEY = "cardpan";
    private static final String CREDITCARD_CARDEXPIREDATE_KEY = "cardexpiredate";
    private static final String CREDITCARD_CARDCVC2_KEY = "cardcvc2";
    private static final String CREDITCARD_CARDTYPE_KEY = "cardtype";
    private static final String CREDITCARD_STORECARDDATA_KEY = "storecarddata";
    private static final String YES_VALUE = "yes";
    private static final String NO_VALUE = "no";
    /**
     * These five settings are read once, when the class initializes, so later changes to the
     * resources do not reach requests made by this class.
     */
    private static final String API_BASE_URL = BaseApplication.getInstance().getResources().getString(R.string.payone_api_url);
    /**
     * A value of -1 leaves the aid parameter out of the request entirely (see
     * createCCRequestParams).
     */
    private static final int SUB_ACCOUNT_ID = BaseApplication.getInstance().getResources().getInteger(R.integer.PAYONE_SUB_ACCOUNT_ID);
    private static final int MERCHANT_ID = BaseApplication.getInstance().getResources().getInteger(R.integer.PAYONE_MERCHANT_ID);
    private static final int PORTAL_ID = BaseApplication.getInstance().getResources().getInteger(R.integer.PAYONE_PORTAL_ID);
    private static final String PAY_ONE_KEY = BaseApplication.getInstance().getResources().getString(R.string.PAYONE_KEY);

    /**
     * Field names and status values as they appear on the left and right of "=" in the gateway's
     * reply lines.
     */
    private static final String RESPONSE_STATUS = "status";
    private static final String RESPONSE_STATUS_VALID_VALUE = "VALID";
    private static final String RESPONSE_STATUS_ERROR_VALUE = "ERROR";
    private static final String RESPONSE_ERRORCODE = "errorcode";
    private static final String RESPONSE_ERRORMESSAGE = "errormessage";
    private static final String RESPONSE_CUSTOMERMESSAGE = "customermessage";
    private static final String RESPONSE_PSEUDOCARDPAN = "pseudocardpan";
    private static final String RESPONSE_TRUNCATEDCARDPAN = "truncatedcardpan";

    /**
     * Asynchronous request to the Payone gateway (R.string.payone_api_url).
     *
     * @param activity the activity to use for context.
     * @param cardHolder card holder from credit card.
     * @param cardPan card number from card holder.
     * @param expiresAt expires at date for card.
     * @param securityCode security code for credit card.
     * @param cardType card type (credit card type).
     * @param completedListener listener runs on main thread.
     */
    public static void doPayoneCCRequest(final Activity activity, final String cardHolder, final String cardPan, final Date expiresAt, final String securityCode, final String cardType,
                                         final OnNetworkRequestCompletedListener<CCPayoneResponse> completedListener) {
        // Android runs onPreExecute and onPostExecute on the main thread and doInBackground on a
        // worker thread, so all dialog work stays in the first and last.
        AsyncTask<Void, Void, NetworkResponse<CCPayoneResponse>> task = new AsyncTask<Void, Void, NetworkResponse<CCPayoneResponse>>() {

            // Owned by this task: created in onPreExecute and released in onPostExecute.
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(activity);
                progressDialog.setIndeterminate(true);
                // The dialog cannot be dismissed by back or by touch, so it blocks the screen
                // until onPostExecute closes it.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(activity.getString(R.string.validate_data));
                progressDialog.show();
            }

            @Override
            protected NetworkResponse<CCPayoneResponse> doInBackground(Void... params) {
                NetworkResponse<CCPayoneResponse> responseObject;
                try {
                    // Building the body inside the try means any failure here or in the network
                    // steps ends in the exception response built in the catch block.
                    String urlParams = createCCRequestParams(cardHolder, cardPan, expiresAt, securityCode, cardType);
                    URL requestUrl = new URL(API_BASE_URL);
                    HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                    // Connecting and reading may each take up to 10 seconds; a timeout throws and
                    // is turned into the status-0 response in the catch block.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    // Locale.toString gives forms such as "de_DE" here.
                    connection.setRequestProperty("Accept-Language", activity.getResources().getConfiguration().locale.toString());
                    // The body is encoded as UTF-8 to match both the charset in the Content-Type
                    // header and the encoding=UTF-8 form field.
                    byte[] outputInBytes = urlParams.getBytes("UTF-8");
                    OutputStream os = connection.getOutputStream();
                    // The finally block closes the output stream even if the write throws.
                    try {
                        os.write(outputInBytes);
                    } finally {
                        os.close();
                    }
                    // Reading the status code sends the request and waits for the reply headers.
                    int responseCode = connection.getResponseCode();
                    InputStream connectionInputStream;
                    // For any status other than 200 the body is read from the error stream, which
                    // may be null, hence the null check before reading.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        connectionInputStream = connection.getInputStream();
                    } else {
                        connectionInputStream = connection.getErrorStream();
                    }
                    StringBuffer responseContent = new StringBuffer();
                    if(connectionInputStream != null) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connectionInputStream));
                        // The body is read in chunks of up to 2048 chars until read returns -1 at
                        // end of stream.
                        char[] buf = new char[2048];
                        int r = 0;
                        while((r = in.read(buf)) != -1) {
                            responseContent.append(buf, 0, r);
                        }
                        in.close();
                    }
                    connection.disconnect();
                    String responseContentString = responseContent.toString();
                    responseContent.trimToSize();
                    // Each reply line is one field. A line "status=VALID" sets valid to true, and
                    // a line "errorcode=abc" fails Long.parseLong, is logged and leaves the error
                    // code unset. Lines without "=" are skipped.
                    String[] splittedResponse = responseContentString.split("\n");
                    CCPayoneResponse payoneResponseObject = new CCPayoneResponse();
                    for (String response : splittedResponse) {
                        if (response.contains("=")) {
                            // Only the first "=" separates, since a message may hold more.
                            String[] namevalue = response.split("=", 2);
                            if (namevalue.length == 2) {
                                String name = namevalue[0];
                                String value = namevalue[1];
                                // Names match case-insensitively, and names not listed in the
                                // response constants are ignored.
                                if (RESPONSE_STATUS.equalsIgnoreCase(name)) {
                                    // Any status other than VALID, ERROR included, sets valid to
                                    // false. If no status line arrives at all, setValid is never
                                    // called and the object keeps its initial state.
                                    boolean isValid = false;
                                    if (RESPONSE_STATUS_VALID_VALUE.equalsIgnoreCase(value)) {
                                        isValid = true;
                                    }
                                    payoneResponseObject.setValid(isValid);
                                } else if (RESPONSE_ERRORCODE.equalsIgnoreCase(name)) {
                                    try {
                                        payoneResponseObject.setErrorcode(Long.parseLong(value));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (RESPONSE_ERRORMESSAGE.equalsIgnoreCase(name)) {
                                    payoneResponseObject.setErrormessage(value);
                                } else if (RESPONSE_CUSTOMERMESSAGE.equalsIgnoreCase(name)) {
                                    payoneResponseObject.setCustomermessage(value);
                                } else if (RESPONSE_PSEUDOCARDPAN.equalsIgnoreCase(name)) {
                                    payoneResponseObject.setPseudocardpan(value);
                                } else if (RESPONSE_TRUNCATEDCARDPAN.equalsIgnoreCase(name)) {
                                    payoneResponseObject.setTruncatedcardpan(value);
                                }
                            }
                        }
                    }
                    // The parsed object is returned for every HTTP status that produced a reply,
                    // so the listener also gets the gateway's error fields on non-200 replies.
                    responseObject = new NetworkResponse<>(payoneResponseObject, responseCode, responseContent, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A null object with status 0 marks a request that threw before a reply could
                    // be parsed. doOnRequestCompleted relies on exactly this pair to show its
                    // generic error.
                    responseObject = new NetworkResponse<>(null, 0, null, e);
                }
                return responseObject;
            }

            @Override
            protected void onPostExecute(NetworkResponse<CCPayoneResponse> ccPayoneResponse) {
                super.onPostExecute(ccPayoneResponse);
                // The dialog is closed before the listener runs, so nothing the listener shows
                // appears behind it.
                progressDialog.dismiss();
                progressDialog = null;
                doOnRequestCompleted(activity, completedListener, ccPayoneResponse);
            }
        };
        task.execute((Void) null);
    }

    private static void  doOnRequestCompleted(final Activity activity,
                                              final OnNetworkRequestCompletedListener<CCPayoneResponse> completedListener,
                                              final NetworkResponse<CCPayoneResponse> networkResponse) {
        // When the activity is finishing, the result is dropped: neither the listener nor any
        // dialog is invoked.
        if (!activity.isFinishing()) {
            // The listener always runs first. The error dialog below is shown afterwards, on top
            // of whatever the listener displays.
            completedListener.onNetworkRequestCompleted(networkResponse);
            // show a generic error dialog only if no response could be parsed
            if(networkResponse.getStatusCode() != HttpURLConnection.HTTP_OK && networkResponse.getResponseObject() == null ) {
                String errorTitle = activity.getString(R.string.server_error);
                String errorText = activity.getString(R.string.server_error_msg);
                // The exception's simple class name and message are appended after a blank line to
                // give more detail than the generic text.
                if(networkResponse.getNetworkException() != null) {
                    errorText += "\n\n" + networkResponse.getNetworkException().getClass().getSimpleName() + " (" + networkResponse.getNetworkException().getMessage() + ")";
                } else {
                    errorText += " (Status Code: " + networkResponse.getStatusCode() + ").";
                }
                // The text goes through Html.fromHtml, so it is rendered as HTML rather than shown
                // as raw characters.
                new AlertDialog.Builder(activity).setTitle(errorTitle).setMessage(Html.fromHtml(errorText)).setPositiveButton(R.string.ok, null).show();
            }
        }
    }

    /**
     * Returns the x-www-form-urlencoded body: fixed gateway fields first, then the card fields,
     * joined by "&".
     */
    private static String createCCRequestParams(String cardHolder, String cardPan, Date expiresAt, String securityCode, String cardType) {
        String urlParams = "";
        urlParams += ENCODING_KEY + "=" + UTF8_ENCODING_VALUE;
        urlParams += "&" + MERCHANT_ID_KEY + "=" + MERCHANT_ID;
        urlParams += "&" + PORTAL_ID_KEY + "=" + PORTAL_ID;

        // The configured key is sent as its MD5 digest, as produced by Utilities.md5, never as the
        // raw resource value.
        urlParams += "&" + KEY_KEY + "=" + Utilities.md5(PAY_ONE_KEY);
        // The is_test_app flag chooses between test and live mode for every request.
        if(BaseApplication.getInstance().getResources().getBoolean(R.bool.is_test_app)) {
            urlParams += "&" + MODE_KEY + "=" + MODE_TEST_VALUE;
        } else {
            urlParams += "&" + MODE_KEY + "=" + MODE_LIVE_VALUE;
        }
        urlParams += "&" + REQUEST_KEY + "=" + REQUEST_CREDITCARD_CHECK;
        if(SUB_ACCOUNT_ID != -1){
            urlParams += "&" + SUB_ACCOUNT_KEY + "=" + SUB_ACCOUNT_ID;
        }
        // The user's entries are form-encoded, so a space, "&" or "+" in them stays in its field.
        urlParams += "&" + CREDITCARD_CARDHOLDER + "=" + Utilities.getStringAsURLEncoded(cardHolder);
        urlParams += "&" + CREDITCARD_CARDPAN_KEY + "=" + Utilities.getStringAsURLEncoded(cardPan);
        // The pattern yyMM writes the expiry as a two-digit year followed by a two-digit month,
        // four digits in total, formatted in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyMM");
        urlParams += "&" + CREDITCARD_CARDEXPIREDATE_KEY + "=" + df.format(expiresAt);
        urlParams += "&" + CREDITCARD_CARDCVC2_KEY + "=" + Utilities.getStringAsURLEncoded(securityCode);
        urlParams += "&" + CREDITCARD_CARDTYPE_KEY + "=" + cardType;
        // The gateway is always asked to store card data; the pseudocardpan read from the reply is
        // the parsed result of this request.
        urlParams += "&" + CREDITCARD_STORECARDDATA_KEY + "=" + YES_VALUE;

        return urlParams;
    }
}
