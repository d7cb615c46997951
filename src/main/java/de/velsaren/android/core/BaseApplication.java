package de.velsaren.android.core;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import de.velsaren.android.data.Product;
import de.velsaren.android.data.ShoppingCart;

/**
 * The application object: gives static access to itself, tells whether a network is there and
 * records the tracking events. No analytics service is served, so each event goes to the log.
 */
public class BaseApplication extends Application {

    private static final String TRACKING_TAG = "Tracking";

    /**
     * Null until onCreate has run.
     */
    private static BaseApplication instance;

    /**
     * Set in onCreate, which runs before any activity, service or static initialiser of a screen.
     */
    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, so code run from here can already use getInstance.
        instance = this;

        // every process start counts towards the rating prompt
        AppPreferences.getInstance().countAppStart(this);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null. A network that is still connecting counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    void trackScreenName(String screenName) {
        track("screen " + screenName);
    }

    public void trackCreateOrderActivity(ShoppingCart shoppingCart) {
        track("order started" + describe(shoppingCart));
    }

    public void trackOrderSuccessfulEvent(ShoppingCart shoppingCart) {
        track("order successful" + describe(shoppingCart));
    }

    public void trackLastSeenProductsEnteredEvent() {
        track("last seen products entered");
    }

    public void trackLastSeenProductClickedEvent() {
        track("last seen product clicked");
    }

    public void trackAddProductToCartEvent(Product product) {
        // The product must not be null.
        track("product added to cart: " + product.getProductId() + " " + product.getTitle());
    }

    public void trackLoginWithMailSuccessfulEvent(BaseActivity activity) {
        // The simple class name of the screen records where the login happened.
        track("login with mail successful in " + activity.getClass().getSimpleName());
    }

    public void trackSoftLoginSuccessfulEvent(BaseActivity activity) {
        track("soft login successful in " + activity.getClass().getSimpleName());
    }

    /**
     * Called from the cart's timer thread; Log is thread safe.
     */
    public void trackCartCanceledEvent() {
        track("cart expired");
    }

    private static String describe(ShoppingCart shoppingCart) {
        // OrderActivity passes null when no cart was loaded
        if (shoppingCart == null) {
            return "";
        }
        return ": cart " + shoppingCart.getCartId() + ", grand total " + shoppingCart.getGrandTotal();
    }

    /**
     * All events share one tag, so they can be filtered together in the log.
     */
    private static void track(String event) {
        Log.i(TRACKING_TAG, event);
    }
}
