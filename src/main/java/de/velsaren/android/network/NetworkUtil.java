/*
 * Sends one NetworkRequest over HttpURLConnection and packs the parsed object or saved file,
 * status, body text and any exception into a NetworkResponse. doHttpRequest builds the connection,
 * writes an optional UTF-8 body, stores a new session cookie, reads the whole reply from the input
 * or error stream, then hands it to the shared Gson or to saveToFile. The activity is used only to
 * find a cache directory for downloads.
 */
package de.velsaren.android.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Payment;
import de.velsaren.android.data.SalesruleResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP client behind NetworkManager (runs on its background thread). The session
 * cookie that /auth sets is kept in AppPreferences and sent with all later calls.
 */
public class NetworkUtil {

    /**
     * Gson is thread-safe, so one static instance serves every request; the two adapters replace
     * default parsing for AddedGoodie and PaymentOption.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(SalesruleResponse.AddedGoodie.class, new Deserializers.AddedGoodieDeserializer())
            .registerTypeAdapter(Payment.PaymentOption.class, new Deserializers.PaymentOptionDeserializer())
            .create();

    private final BaseActivity activity;

    public NetworkUtil(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Sends the request and reads the whole reply. The response object is parsed only for status
     * 200 and a non-null response class; java.io.File saves the body as a file. Any exception
     * gives status 0 and the exception.
     */
    public NetworkResponse doHttpRequest(NetworkRequest networkRequest) {
        // Declared outside the try so the catch can still pass on what was read; it stays empty if
        // the exception comes before the body is decoded.
        StringBuffer responseBody = new StringBuffer();
        try {
            // Server and path are joined with no separator added, so the path must begin with "/".
            URL url = new URL(networkRequest.getRequestServer() + networkRequest.getRequestUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // One value, in milliseconds, limits both connecting and reading.
            connection.setConnectTimeout(networkRequest.getRequestTimeout());
            connection.setReadTimeout(networkRequest.getRequestTimeout());
            connection.setRequestMethod(networkRequest.getRequestMethod().name());
            connection.setRequestProperty("Accept", networkRequest.getAcceptValue().getHeaderValue());
            String sessionCookie = AppPreferences.getInstance().getSessionCookie();
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (networkRequest.getRequestContentType() != null) {
                connection.setRequestProperty("Content-Type", getContentTypeHeader(networkRequest.getRequestContentType()));
            }
            if (networkRequest.getRequestBody() != null) {
                // Fixed-length streaming needs the byte count, not the char count: "ä" is one char
                // but two UTF-8 bytes.
                byte[] body = networkRequest.getRequestBody().getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();
            }

            // This call sends the request; statuses of 400 and above throw nothing here and are
            // read below.
            int statusCode = connection.getResponseCode();
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the name=value part before the first ";" is kept, dropping attributes such
                // as Path or Expires.
                AppPreferences.getInstance().setSessionCookie(setCookie.split(";")[0]);
            }
            // Error statuses have their body on the error stream (which may be null).
            InputStream is = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            // Stays empty when there is no stream, so the body becomes "" rather than null.
            byte[] bytes = new byte[0];
            if (is != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int r;
                while ((r = is.read(buf)) != -1) {
                    bos.write(buf, 0, r);
                }
                is.close();
                bytes = bos.toByteArray();
            }
            connection.disconnect();

            Class responseClass = networkRequest.getResponseClass();
            Object responseObject = null;
            // A file request with a non-200 status takes the else branch, so the error text is
            // kept as the body and nothing is saved.
            if (File.class.equals(responseClass) && statusCode == HttpURLConnection.HTTP_OK) {
                responseObject = saveToFile(networkRequest, bytes);
            } else {
                responseBody.append(new String(bytes, "UTF-8"));
                // Other statuses leave responseObject null but still return the body text for the
                // caller's error handling.
                if (statusCode == HttpURLConnection.HTTP_OK && responseClass != null) {
                    responseObject = GSON.fromJson(responseBody.toString(), responseClass);
                }
            }
            return new NetworkResponse(responseObject, statusCode, responseBody, null);
        } catch (Exception e) {
            // Catches bad URLs, I/O failures and Gson parse errors alike; status 0 marks that no
            // usable HTTP result exists.
            e.printStackTrace();
            return new NetworkResponse(null, 0, responseBody, e);
        }
    }

    private static String getContentTypeHeader(NetworkRequest.ContentType contentType) {
        switch (contentType) {
            case FORM_URL_ENCODED:
                return "application/x-www-form-urlencoded; charset=UTF-8";
            case XML:
                return "application/xml; charset=UTF-8";
            default:
                // JSON is also the fallback for any other ContentType value.
                return "application/json; charset=UTF-8";
        }
    }

    /**
     * Writes the body to the app's external cache directory (internal cache when there is no
     * external storage), named after the last path segment, with ".pdf" for a PDF request.
     */
    private File saveToFile(NetworkRequest networkRequest, byte[] bytes) throws Exception {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        String path = networkRequest.getRequestUrl();
        // "/invoice/42" gives "42", and "42.pdf" when PDF is accepted.
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (networkRequest.getAcceptValue() == Constants.AcceptValue.PDF
                && !name.toLowerCase().endsWith(".pdf")) {
            name += ".pdf";
        }
        // A file of the same name in that directory is overwritten.
        File file = new File(dir, name);
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bytes);
        fos.close();
        return file;
    }
}
