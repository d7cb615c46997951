package de.velsaren.android.network;

/**
 * Receives the result of a request, on the main thread.
 */
public interface OnNetworkRequestCompletedListener<T> {

    /**
     * The response object may be null, so check the status code before using it.
     */
    void onNetworkRequestCompleted(NetworkResponse<T> response);

}
