package de.velsaren.android.core;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.velsaren.android.R;
import de.velsaren.android.activities.LoginOverviewActivity;
import de.velsaren.android.activities.MainActivity;
import de.velsaren.android.activities.ShoppingCartActivity;
import de.velsaren.android.data.ShoppingCart;
import de.velsaren.android.utils.ShoppingCartHelper;

import java.util.ArrayList;

/**
 * Base of every screen: the default options menu with the shopping cart and its countdown, Up
 * navigation, the link to ShoppingCartHelper, the login and logout entries and the progress
 * dialogs NetworkManager shows over this screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The cart of a logged-in customer is loaded once per process, so the countdown shows before
     * the cart is touched.
     */
    private static boolean shoppingCartRequested = false;

    /**
     * Dialogs shown over this screen. They are dismissed and the list cleared when the screen
     * finishes or is destroyed, so none outlives its window.
     */
    private final ArrayList<ProgressDialog> progressDialogs = new ArrayList<ProgressDialog>();
    /**
     * Null until onCreateOptionsMenu has run. Until then the countdown update does nothing.
     */
    private MenuItem shoppingCartMenuItem;

    /**
     * Called on a configuration change, e.g. when the device is rotated.
     */
    public abstract void doOnOrientationChange();

    /**
     * @return true if the screen shall be tracked under its class name when it starts.
     */
    public boolean trackGoogleAnalyticsScreenName() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (trackGoogleAnalyticsScreenName()) {
            // Runs on every onStart, so coming back to a screen counts as a new screen view.
            BaseApplication.getInstance().trackScreenName(getClass().getSimpleName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ShoppingCartHelper shows its dialogs and builds its requests with the screen in front
        ShoppingCartHelper.getInstance().setCurrentActivity(this);

        // The flag is set before the reload, so an onResume during loading does not request the
        // cart again. Only logoutAndRestart clears it.
        if (!shoppingCartRequested && AppPreferences.getInstance().isLoggedIn(this)) {
            shoppingCartRequested = true;
            ShoppingCartHelper.getInstance().reloadShoppingCart(this, true);
        }

        // Sets the title at once instead of waiting for the helper's next one-second tick.
        updateShoppingCartCountdownViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A screen that is only paused keeps its dialogs. A finishing one drops them here, before
        // it is destroyed.
        if (isFinishing()) {
            dismissProgressDialogs();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy, so no dialog stays attached to the window of a
        // destroyed screen. This also covers a destroy for rotation, where isFinishing is false.
        dismissProgressDialogs();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        doOnOrientationChange();
    }

    /**
     * The default menu: the shopping cart entry with the cart's countdown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_base, menu);
        shoppingCartMenuItem = menu.findItem(R.id.menu_shopping_cart);
        updateShoppingCartCountdownViews();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts like Back, returning to the previous screen on the stack rather than a
                // fixed parent.
                onBackPressed();
                return true;
            case R.id.menu_shopping_cart:
                startActivity(new Intent(this, ShoppingCartActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the remaining time of the cart (m:ss) in the cart entry, or its plain title when no
     * cart is running. ShoppingCartHelper calls this every second on the main thread.
     */
    public void updateShoppingCartCountdownViews() {
        if (shoppingCartMenuItem != null) {
            ShoppingCart shoppingCart = ShoppingCartHelper.getInstance().getShoppingCart();
            // A countdown of 0 or below counts as no running cart and shows the plain title.
            if (shoppingCart != null && shoppingCart.getExpiresInSeconds() > 0) {
                shoppingCartMenuItem.setTitle(getString(R.string.menu_shopping_cart_countdown,
                        getCountdownText(shoppingCart.getExpiresInSeconds())));
            } else {
                shoppingCartMenuItem.setTitle(R.string.menu_shopping_cart);
            }
        }
    }

    /**
     * Formats the time as m:ss, so 125 seconds shows as "2:05". Minutes are not capped, so 3600
     * seconds shows as "60:00".
     */
    protected static String getCountdownText(int seconds) {
        // Callers here pass only positive values (see updateShoppingCartCountdownViews).
        int mins = seconds / 60;
        int secs = seconds % 60;
        // Seconds below 10 get a leading zero, so 65 gives "1:05" and 600 gives "10:00".
        return mins + ":" + (secs < 10 ? "0" + secs : secs + "");
    }

    public void startLoginActivity() {
        startActivity(new Intent(this, LoginOverviewActivity.class));
    }

    /**
     * Clears the login, the cart and the cached data and starts the app anew at the main screen.
     */
    public void logoutAndRestart() {
        AppPreferences.getInstance().logout(this);
        ShoppingCartHelper.getInstance().reset();
        DataProvider.getInstance().clearCache();
        // Lets the next onResume load the cart of whoever logs in next.
        shoppingCartRequested = false;

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every screen of the task, so Back cannot return to a
        // screen of the logged-out customer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Keeps a dialog shown over this screen, so it is dismissed when the screen goes.
     */
    public void registerProgressDialog(ProgressDialog progressDialog) {
        progressDialogs.add(progressDialog);
    }

    public void unregisterProgressDialog(ProgressDialog progressDialog) {
        // Removing a dialog that was never registered does nothing.
        progressDialogs.remove(progressDialog);
    }

    private void dismissProgressDialogs() {
        // The list is cleared after the loop, not during it; removing inside the for-each would
        // throw ConcurrentModificationException.
        for (ProgressDialog progressDialog : progressDialogs) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialogs.clear();
    }
}
