/*
 * Runs a list of NetworkRequest objects one after another on an AsyncTask through NetworkUtil.
 * While they run it shows a shared progress dialog whose message follows the current request, and
 * it hands each response to that request's listener on the main thread. An instance is built from
 * an activity or from a fragment, and the fragment, if set, also decides whether the UI still
 * counts as present. After each response, unhandled failures become alert dialogs, and a 403 while
 * logged in forces a logout. cancel and the two setters change how later results and the dialog
 * are treated, not which requests run.
 */
package de.velsaren.android.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.utils.Utilities;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public class NetworkManager {

    private BaseActivity activity;
    private Fragment fragment;
    private NetworkUtil networkUtil;
    private ProgressDialog progressDialog;
    /**
     * When true, no progress dialog is created for the requests.
     */
    private boolean hideActivityIndicator = false;
    /**
     * When true, listeners still get results after the activity is finishing or the fragment is
     * detached, but no error dialogs are shown.
     */
    private boolean ignoreActivityState = false;
    /**
     * Once set, it suppresses all later result delivery for this manager, and there is no way to
     * clear it.
     */
    private boolean isCanceled;

    /**
     * The fragment has to be attached to a BaseActivity at this point, because its activity is
     * fixed here and used for every dialog.
     */
    public NetworkManager(Fragment fragment) {
        init((BaseActivity) fragment.getActivity(), fragment);
    }

    public NetworkManager(BaseActivity activity) {
        init(activity, null);
    }

    private void init(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.networkUtil = new NetworkUtil(this.activity);
    }

    /**
     * Does a single HTTP request with the given parameters on the
     * async task. Manages the loading indicator.
     */
    public void doHttpRequest(final NetworkRequest networkRequest) {
        // Wraps the single request in a one-element list, so it goes through the same batch path
        // with no completion runnable.
        doHttpBatchRequest(Arrays.asList(networkRequest));
    }

    /**
     * Does a list of HTTP requests with the given parameters on the
     * async task. Manages the loading indicator.
     * Spawns a custom dialog if the phone was not connected to the internet
     */
    public void doHttpBatchRequest(final List<NetworkRequest> networkRequests) {
        doHttpBatchRequest(networkRequests, null);
    }

    /**
     * Does a list of HTTP requests with the given parameters on the
     * async task. Manages the loading indicator. 
     * Spawns a custom dialog if the phone was not connected to the internet.
     * Executes completedListener runnable when all requests are finished.
     * 
     * @param networkRequests The requests, executed one after another.
     * @param completedListener Will be run when all requests are completed.
     */
    public void doHttpBatchRequest(
            final List<NetworkRequest> networkRequests, final Runnable completedListener) {
        // When offline, the dialog is posted to the main looper so this method can be called from
        // any thread. Retry re-runs the whole batch with the same listener, while Cancel drops it,
        // so completedListener never runs.
        if (!BaseApplication.getInstance().isNetworkAvailable()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.no_internet_connection)
                                .setMessage(R.string.no_network_msg)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doHttpBatchRequest(networkRequests, completedListener);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    } catch (Exception e) {
                        // Failures while showing the dialog, for example when the activity is
                        // already gone, are only printed.
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // The dialog appears before the background work starts, with the first request's
            // message. An empty list shows no dialog, but the task still runs and
            // completedListener is still called.
            if (networkRequests.size() > 0) {
                updateActivityIndicatorIfNecessary(networkRequests.get(0));
            }
            AsyncTask<Void, NetworkRequest, Void> task = new AsyncTask<Void, NetworkRequest, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Requests run strictly in list order on the background thread. Each result is
                    // posted to the main looper, and onPostExecute arrives later through the same
                    // queue, so completedListener runs after every per-request callback.
                    for (final NetworkRequest networkRequest : networkRequests) {
                        publishProgress(networkRequest);
                        final NetworkResponse result = networkUtil.doHttpRequest(networkRequest);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                doOnRequestCompleted(networkRequest, result);
                            }
                        });
                    }
                    return null;
                }
                @Override
                protected void onProgressUpdate(NetworkRequest... values) {
                    super.onProgressUpdate(values);
                    // Replaces the dialog message with the loading text of the request that is
                    // about to run.
                    updateActivityIndicatorIfNecessary(values[0]);
                }
                @Override
                protected void onCancelled(Void result) {
                    super.onCancelled(result);
                    hideActivityIndicatorIfNecessary();
                }
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    hideActivityIndicatorIfNecessary();
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // The dialog is hidden before completedListener runs, so the listener can
                    // start another batch that creates a fresh dialog.
                    hideActivityIndicatorIfNecessary();
                    if (completedListener != null) {
                        completedListener.run();
                    }
                }
            };
            task.execute((Void) null);
        }
    }

    /**
     * A result reaches the listener when the UI is available (activity not finishing, fragment
     * added or none set) or when ignoreActivityState is true. An error dialog is considered only
     * when the UI is available. Nothing happens after cancel.
     */
    private void doOnRequestCompleted(NetworkRequest networkRequest, NetworkResponse result) {
        if (!isCanceled) {
            final boolean uiIsAvailable = (activity != null && !activity.isFinishing())
                    && isFragmentAddedOrNotSet();
            if (uiIsAvailable || ignoreActivityState) {
                networkRequest.getOnNetworkRequestCompletedListener()
                        .onNetworkRequestCompleted(result);
                if (uiIsAvailable) {
                    // A non-200 status with a parsed response object is left entirely to the
                    // listener, and only a missing object counts as a failure.
                    if (result.getStatusCode() != HttpURLConnection.HTTP_OK && result.getResponseObject() == null) {
                        final boolean handledError =
                                networkRequest.handlesErrorStatusCodeManually(result.getStatusCode());
                        if (!handledError) {
                            // For a 403 while logged in, the user gets a dialog that cannot be
                            // dismissed, and its only button logs out and restarts the app.
                            if (AppPreferences.getInstance().isLoggedIn(activity)
                                    && result.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                                String title = activity.getString(R.string.server_error);
                                String message = activity.getString(R.string.server_logged_out_msg);
                                new AlertDialog.Builder(activity)
                                        .setTitle(title)
                                        .setMessage(Html.fromHtml(message))
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.logoutAndRestart();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } else {
                                String title = activity.getString(R.string.server_error);
                                String message = activity.getString(R.string.server_error_msg);
                                // Text is chosen in a fixed order: first the exception, then an
                                // error message found in the body, and last the bare status. For
                                // example, a 500 with no exception and no extractable message
                                // appends " (Status Code: 500).".
                                if (result.getNetworkException() != null) {
                                    message += "\n\n"
                                            + result.getNetworkException().getClass().getSimpleName()
                                            + " (" + result.getNetworkException().getMessage() + ")";
                                } else {
                                    String additionalMessage =
                                            Utilities.getErrorMessageByResponseBody(result.getResponseBody().toString());
                                    if (!TextUtils.isEmpty(additionalMessage)) {
                                        // If the body yields a server message, the title changes
                                        // from the server error text to the plain error text.
                                        title = activity.getString(R.string.error);
                                        message += additionalMessage;
                                    } else {
                                        message += " (Status Code: " + result.getStatusCode() + ").";
                                    }
                                }
                                new AlertDialog.Builder(activity)
                                        .setTitle(title)
                                        .setMessage(Html.fromHtml(message))
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The dialog is dismissed and unregistered from the activity only while the activity is alive.
     * It is then cleared so the next batch builds a new one.
     */
    private void hideActivityIndicatorIfNecessary() {
        if (activity != null && !activity.isFinishing()) {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                activity.unregisterProgressDialog(progressDialog);
                progressDialog = null;
            }
        }
    }

    /**
     * The dialog is created lazily, once per batch, and the user cannot cancel it. Later calls
     * only swap the message for the given request.
     */
    private void updateActivityIndicatorIfNecessary(NetworkRequest networkRequest) {
        if (!hideActivityIndicator && activity != null && !activity.isFinishing()) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                activity.registerProgressDialog(progressDialog);
            }
            progressDialog.setMessage(networkRequest.getLoadingProgressMessage());
        }
    }

    /**
     * Stops result delivery only: requests already queued keep running, and the dialog is still
     * hidden and completedListener still runs at the end.
     */
    public void cancel() {
        isCanceled = true;
    }

    protected boolean isFragmentAddedOrNotSet() {
        // With no fragment, only the activity checks decide whether the UI is available.
        return fragment != null ? fragment.isAdded() : true;
    }

    public void setHideActivityIndicator(boolean hideActivityIndicator) {
        this.hideActivityIndicator = hideActivityIndicator;
    }

    /**
     * This flag is read each time a result arrives, so it applies to results that arrive after the
     * call.
     */
    public void setIgnoreActivityState(boolean ignoreActivityState) {
        this.ignoreActivityState = ignoreActivityState;
    }

}
