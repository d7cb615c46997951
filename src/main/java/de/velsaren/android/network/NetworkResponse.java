/*
 * Holds the outcome of one HTTP call: the parsed object of type T, the status code, the raw body
 * and any exception thrown during the call. NetworkManager treats a non-200 status with a null
 * object as a failure. It then builds the error text from the exception if there is one, and
 * otherwise from the body.
 */
package de.velsaren.android.network;

public class NetworkResponse<T> {

    private T responseObject;
    private int statusCode;
    /**
     * Null unless the constructor or setResponseBody supplies a buffer, and NetworkManager reads
     * it as text when building error messages.
     */
    private StringBuffer responseBody = null;
    /**
     * When set, NetworkManager puts this exception's class name and message in the error dialog
     * instead of reading the body.
     */
    private Exception networkException;

    public NetworkResponse(T responseObject,
                           int statusCode,
                           StringBuffer responseBody,
                           Exception networkException) {
        this.responseObject = responseObject;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.networkException = networkException;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(T responseObject) {
        this.responseObject = responseObject;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public StringBuffer getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(StringBuffer responseBody) {
        this.responseBody = responseBody;
    }

    public Exception getNetworkException() {
        return networkException;
    }

    public void setNetworkException(Exception networkException) {
        this.networkException = networkException;
    }
}
