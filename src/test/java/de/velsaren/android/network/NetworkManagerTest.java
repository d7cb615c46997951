package de.velsaren.android.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.activities.LoginOverviewActivity;
import de.velsaren.android.activities.MainActivity;
import de.velsaren.android.activities.SingleFragmentActivity;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NetworkManager's dialogs: no network (retry), server errors, the 403 logout; and its rules for
 * handled statuses, cancel() and detached fragments.
 */
public class NetworkManagerTest extends ShopTestCase {

	/** The latest alert shown, progress dialogs left out. */
	private static AlertDialog dialog() {
		// Searches from the newest shown dialog backwards; ProgressDialog extends AlertDialog, so
		// it is excluded explicitly.
		java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	private static String message(AlertDialog dialog) {
		// String.valueOf turns a null message into "null", so the contains() calls never throw.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null network info stands for no connection at all.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** The listener's response, and whether the batch ended. */
	private static final class Outcome {
		NetworkResponse<Product> response;
		boolean done;
	}

	/** GET of an unknown product (404 with an error body) without a progress dialog. */
	private static Outcome requestUnknownProduct(NetworkManager manager, int handledStatus, Runnable whileRunning) {
		Outcome outcome = new Outcome();
		NetworkRequest<Product> request = new NetworkRequest<Product>(Product.class, "/product/999", NetworkRequest.HttpMethod.GET, "",
				response -> outcome.response = response);
		// With 404 registered, the reply goes to the listener; with any other status, the 404 is
		// left to the manager's error handling.
		request.addHandledErrorStatusCode(handledStatus);
		// With no progress dialog shown, dialog() can only find an error alert.
		manager.setHideActivityIndicator(true);
		manager.doHttpBatchRequest(Collections.<NetworkRequest>singletonList(request), () -> outcome.done = true);
		// Runs while the request is in flight, so it can cancel or detach before the reply
		// arrives.
		whileRunning.run();
		waitFor("request", () -> outcome.done);
		// Gives a dialog posted after the batch ends time to show before the checks.
		settle(50);
		return outcome;
	}

	private static BaseActivity plainScreen() {
		return Robolectric.buildActivity(LoginOverviewActivity.class).setup().get();
	}

	@Test
	public void noNetworkShowsTheRetryDialogAndRetryLoadsOnceTheNetworkIsBack() {
		setNetwork(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(100);
		AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.no_internet_connection), shadowOf(dialog).getTitle().toString());
		assertFalse(DataProvider.getInstance().hasValidMainData());

		setNetwork(true);
		// Retrying once the network is back loads the main data, and the main page then has its 5
		// rows.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("main data", () -> DataProvider.getInstance().hasValidMainData());
		settle(50);
		assertEquals(5, ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void serverErrorShowsTheServersMessage() {
		// A deep link to product 999 in aktionen; the dialog shows the error text sent by the
		// server.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wineinblack://category/aktionen/999"));
		SingleFragmentActivity activity = Robolectric.buildActivity(SingleFragmentActivity.class, link).setup().get();
		waitFor("error dialog", () -> dialog() != null && dialog().isShowing());
		assertEquals(activity.getString(R.string.error), shadowOf(dialog()).getTitle().toString());
		assertTrue(message(dialog()), message(dialog()).contains("Produkt 999 unbekannt."));
	}

	@Test
	public void forbiddenWhileLoggedInShowsTheLoggedOutDialogAndOkRestarts() {
		login();
		// login() left a session; dropping it at the shop makes the next customer call forbidden.
		shop.reset(); // the session is gone at the shop
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("logged out dialog", () -> dialog() != null && message(dialog()).contains("You have been logged out."));
		// The dialog cannot be cancelled, so OK is the only way out, and it logs out and restarts.
		assertFalse(shadowOf(dialog()).isCancelable());

		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		assertFalse(AppPreferences.getInstance().isLoggedIn(activity));
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// NEW_TASK | CLEAR_TASK starts the main page on an empty task.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
	}

	@Test
	public void forbiddenWhileLoggedOutShowsTheErrorAndKeepsTheScreen() {
		BaseActivity activity = plainScreen();
		NetworkRequest<Product> request = new NetworkRequest<Product>(Product.class, "/customer/" + CUSTOMER_ID, NetworkRequest.HttpMethod.GET, "",
				response -> { });
		// While logged out, a forbidden reply only shows the server's message, with no logout and
		// no restart.
		new NetworkManager(activity).doHttpRequest(request);
		waitFor("error dialog", () -> dialog() != null && message(dialog()).contains("Bitte melden Sie sich an."));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unreachableServerShowsTheTransportError() {
		BaseActivity activity = plainScreen();
		// With the shop stopped, the request fails in transport: status 0, and the exception name
		// appears in the dialog.
		shop.stop();
		Outcome outcome = requestUnknownProduct(new NetworkManager(activity), 400, () -> { });
		assertEquals(0, outcome.response.getStatusCode());
		assertEquals(activity.getString(R.string.server_error), shadowOf(dialog()).getTitle().toString());
		assertTrue(message(dialog()), message(dialog()).contains("ConnectException"));
	}

	@Test
	public void handledStatusReachesTheListenerWithoutADialog() {
		// Registering 404 hands the reply to the listener and suppresses the dialog.
		Outcome outcome = requestUnknownProduct(new NetworkManager(plainScreen()), 404, () -> { });
		assertEquals(404, outcome.response.getStatusCode());
		assertNull(dialog());
	}

	@Test
	public void cancelSilencesTheListenerAndTheDialog() {
		NetworkManager manager = new NetworkManager(plainScreen());
		// cancel() runs right after the batch starts: the listener gets nothing and no dialog
		// shows, yet the batch end still fires.
		Outcome outcome = requestUnknownProduct(manager, 400, manager::cancel);
		assertNull(outcome.response);
		assertNull(dialog());
	}

	@Test
	public void managerOfADetachedFragmentDeliversNothing() {
		Intent intent = new Intent().putExtra("single_fragment_type", SingleFragmentActivity.SingleFragmentType.WEB_VIEW)
				.putExtra("url", RuntimeEnvironment.getApplication().getString(R.string.url_terms));
		SingleFragmentActivity activity = Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
		Fragment fragment = activity.getCurrentFragment();
		// The fragment is removed while the request runs; a manager bound to a detached fragment
		// calls no listener and shows no dialog.
		Outcome outcome = requestUnknownProduct(new NetworkManager(fragment), 400, () -> {
			activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			activity.getSupportFragmentManager().executePendingTransactions();
		});
		assertNull(outcome.response);
		assertNull(dialog());
	}
}
