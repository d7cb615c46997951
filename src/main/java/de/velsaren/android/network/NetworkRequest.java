/*
 * Describes one HTTP call for NetworkManager: the server and path, method, content type, body, the
 * expected response class, accept value, timeout and progress message. It also holds the
 * completion listener and a set of status codes whose errors the caller handles itself. The
 * shorter constructors pass work on to the full one, using Constants.createBaseUrl() as the server
 * and leaving out the body and content type where no body is given. equals and hashCode cover the
 * target, payload, timeout and handled codes, but not the listener, message or accept value.
 */
package de.velsaren.android.network;

import de.velsaren.android.core.Constants;

import java.util.HashSet;

/**
 * T only types the listener passed to the constructors. responseClass is a raw Class and is not
 * checked against T.
 */
public class NetworkRequest<T> {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    public static enum ContentType {
        JSON,
        FORM_URL_ENCODED,
        XML
    }

    /**
     * Default for requestTimeout, used unless setRequestTimeout replaces it.
     */
    public static final int REQUEST_TIMEOUT = 20000;

    private String requestServer;
    private String requestUrl;
    private HttpMethod requestMethod;
    private ContentType requestContentType;
    private Constants.AcceptValue acceptValue;
    private String requestBody;
    private Class responseClass;
    private String loadingProgressMessage;
    private OnNetworkRequestCompletedListener onNetworkRequestCompletedListener;
    /**
     * Final and empty at first, and filled only through addHandledErrorStatusCode.
     */
    private final HashSet<Integer> handledErrorStatusCodes = new HashSet<>();
    private int requestTimeout = REQUEST_TIMEOUT;

    /**
     * Every request starts with the WIB_JSON accept value, whatever constructor is used.
     */
    public NetworkRequest(Class responseClass,
                          String requestServer,
                          String requestUrl,
                          HttpMethod requestMethod,
                          ContentType requestContentType,
                          String requestBody,
                          String loadingProgressMessage,
                          OnNetworkRequestCompletedListener<T> onNetworkRequestCompletedListener) {
        this.requestServer = requestServer;
        this.requestUrl = requestUrl;
        this.requestMethod = requestMethod;
        this.requestContentType = requestContentType;
        this.requestBody = requestBody;
        this.responseClass = responseClass;
        this.loadingProgressMessage = loadingProgressMessage;
        this.onNetworkRequestCompletedListener = onNetworkRequestCompletedListener;
        this.acceptValue = Constants.AcceptValue.WIB_JSON;
    }

    public NetworkRequest(Class responseClass,
                          String requestUrl,
                          HttpMethod requestMethod,
                          ContentType requestContentType,
                          String requestBody,
                          String loadingProgressMessage,
                          OnNetworkRequestCompletedListener<T> onNetworkRequestCompletedListener) {
        // The base URL is read when the request is built, so the server string is fixed at that
        // point unless setRequestServer changes it.
        this(responseClass,
             Constants.createBaseUrl(),
             requestUrl,
             requestMethod,
             requestContentType,
             requestBody,
             loadingProgressMessage,
             onNetworkRequestCompletedListener);
    }

    public NetworkRequest(Class responseClass,
                          String requestUrl,
                          HttpMethod requestMethod,
                          String loadingProgressMessage,
                          OnNetworkRequestCompletedListener<T> onNetworkRequestCompletedListener) {
        // Content type and body are null here, for calls that send no body.
        this(responseClass,
             Constants.createBaseUrl(),
             requestUrl,
             requestMethod,
             null,
             null,
             loadingProgressMessage,
             onNetworkRequestCompletedListener);
    }

    /**
     * Like the constructor above, but it targets an explicit server instead of the base URL.
     */
    public NetworkRequest(Class responseClass,
                          String requestServer,
                          String requestUrl,
                          HttpMethod requestMethod,
                          String loadingProgressMessage,
                          OnNetworkRequestCompletedListener<T> onNetworkRequestCompletedListener) {
        this(responseClass,
             requestServer,
             requestUrl,
             requestMethod,
             null,
             null,
             loadingProgressMessage,
             onNetworkRequestCompletedListener);
    }

    public String getRequestServer() {
        return requestServer;
    }

    /**
     * All fields except the listener, message and handled-code set can be replaced after
     * construction. Changing those that equals compares also changes hashCode.
     */
    public void setRequestServer(String requestServer) {
        this.requestServer = requestServer;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public HttpMethod getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(HttpMethod requestMethod) {
        this.requestMethod = requestMethod;
    }

    public ContentType getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(ContentType requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public Class getResponseClass() {
        return responseClass;
    }

    /**
     * Returned raw, so NetworkManager passes the response in without any generic type check.
     */
    public OnNetworkRequestCompletedListener getOnNetworkRequestCompletedListener() {
        return onNetworkRequestCompletedListener;
    }

    public String getLoadingProgressMessage() {
        return loadingProgressMessage;
    }

    public Constants.AcceptValue getAcceptValue() {
        // Restores the default if setAcceptValue(null) was called, so this never returns null.
        if (acceptValue == null) {
            acceptValue = Constants.AcceptValue.WIB_JSON;
        }
        return acceptValue;
    }

    public void setAcceptValue(Constants.AcceptValue value) {
        acceptValue = value;
    }

    public void addHandledErrorStatusCode(int errorStatusCode) {
        handledErrorStatusCodes.add(errorStatusCode);
    }

    /**
     * NetworkManager skips its own error dialog for codes in this set, and the listener still gets
     * the response either way.
     */
    public boolean handlesErrorStatusCodeManually(int errorStatusCode) {
        return handledErrorStatusCodes.contains(errorStatusCode);
    }

    /**
     * Two requests with the same server, URL, method, content type, body, response class, handled
     * codes and timeout are equal even if their listeners or messages differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkRequest that = (NetworkRequest) o;

        if (requestTimeout != that.requestTimeout) return false;
        if (requestServer != null ? !requestServer.equals(that.requestServer) : that.requestServer != null)
            return false;
        if (requestUrl != null ? !requestUrl.equals(that.requestUrl) : that.requestUrl != null)
            return false;
        if (requestMethod != that.requestMethod) return false;
        if (requestContentType != that.requestContentType) return false;
        if (requestBody != null ? !requestBody.equals(that.requestBody) : that.requestBody != null)
            return false;
        if (responseClass != null ? !responseClass.equals(that.responseClass) : that.responseClass != null)
            return false;
        // The handled-code sets are compared by content, so adding the same codes in a different
        // order still gives equal requests.
        return !(handledErrorStatusCodes != null ? !handledErrorStatusCodes.equals(that.handledErrorStatusCodes) : that.handledErrorStatusCodes != null);

    }

    /**
     * Combines the same fields as equals with factor 31, so equal requests always hash alike. A
     * request stored in a hash set must not be changed through its setters while it is there.
     */
    @Override
    public int hashCode() {
        int result = requestServer != null ? requestServer.hashCode() : 0;
        result = 31 * result + (requestUrl != null ? requestUrl.hashCode() : 0);
        result = 31 * result + (requestMethod != null ? requestMethod.hashCode() : 0);
        result = 31 * result + (requestContentType != null ? requestContentType.hashCode() : 0);
        result = 31 * result + (requestBody != null ? requestBody.hashCode() : 0);
        result = 31 * result + (responseClass != null ? responseClass.hashCode() : 0);
        result = 31 * result + (handledErrorStatusCodes != null ? handledErrorStatusCodes.hashCode() : 0);
        result = 31 * result + requestTimeout;
        return result;
    }
}
