package de.velsaren.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.velsaren.android.data.ShoppingCartUpload;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkRequest.HttpMethod;
import de.velsaren.android.network.NetworkUtil;
import de.velsaren.android.utils.Installation;

/**
 * Calls at the stand-in through the app's own client with the logged-in session, to set up a cart
 * and to read back what the stand-in holds; and the dialog a screen shows last.
 */
public final class ShopCalls {

	private ShopCalls() {
	}

	/** The stand-in's reply, parsed into type (null unless 200). */
	@SuppressWarnings("unchecked")
	public static <T> T call(Class<T> type, HttpMethod method, String path, Object body) {
		// The body is sent as JSON made by Gson, or no body for null.
		NetworkRequest<T> request = new NetworkRequest<T>(type, path, method, NetworkRequest.ContentType.JSON,
				body != null ? new Gson().toJson(body) : null, "", null);
		// The reply comes back directly on the calling thread, without a looper round.
		return (T) new NetworkUtil(null).doHttpRequest(request).getResponseObject();
	}

	/** The cart path of the seed customer on this device. */
	public static String cartPath() {
		// Installation.id returns the same id the app reads in this process, so the test and the
		// app address one cart.
		return "/cart/customer_id/" + ShopTestCase.CUSTOMER_ID + "/device_id/" + Installation.id(RuntimeEnvironment.getApplication());
	}

	/** Puts product id, amount pairs into the stand-in's cart, as the app's PUT does. */
	public static void putInCart(int... idAmount) {
		// Example: putInCart(7, 2, 9, 1) gives two uploads, 7×2 and 9×1. A trailing odd value is
		// dropped by the division.
		ShoppingCartUpload[] uploads = new ShoppingCartUpload[idAmount.length / 2];
		for (int i = 0; i < uploads.length; i++) {
			uploads[i] = new ShoppingCartUpload(idAmount[2 * i], idAmount[2 * i + 1]);
		}
		call(Object.class, HttpMethod.PUT, cartPath(), uploads);
	}

	/** The alert dialog (not a progress dialog) shown last and still showing, or null. */
	public static AlertDialog shownAlert() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searched from the end, so the newest matching dialog wins.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			// ProgressDialog extends AlertDialog, so it has to be excluded by name.
			if (dialogs.get(i) instanceof AlertDialog && !(dialogs.get(i) instanceof ProgressDialog) && dialogs.get(i).isShowing()) {
				return (AlertDialog) dialogs.get(i);
			}
		}
		return null;
	}
}
