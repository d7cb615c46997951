package de.velsaren.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.velsaren.android.data.Customer;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.data.Shop;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What outlives a start, kept in SharedPreferences: the login and its credentials, the shop's
 * session cookie, the time of the last login, the chosen credit card per customer, the shops, the last seen products and the
 * state of the rating prompt. Methods without a Context use the application.
 */
public class AppPreferences {

    private static final String PREFERENCES_NAME = "app_preferences";

    private static final String KEY_CUSTOMER_ID = "customer_id";
    private static final String KEY_WIB_EMAIL = "wib_email";
    private static final String KEY_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
    private static final String KEY_LOGIN_TIMESTAMP = "login_timestamp";
    private static final String KEY_SESSION_COOKIE = "session_cookie";
    private static final String KEY_CC_INDEX_PREFIX = "cc_index_";
    private static final String KEY_SHOPS = "shops";
    private static final String KEY_LAST_SEEN_PRODUCTS = "last_seen_products";
    private static final String KEY_RATING_START_COUNT = "rating_start_count";
    private static final String KEY_RATING_DONE = "rating_done";

    /**
     * After this span the password has to be confirmed again before an order (30 minutes).
     */
    private static final long LOGIN_VERIFICATION_INTERVAL_MILLIS = 30 * 60 * 1000L;
    /**
     * The rating prompt is due at this many starts.
     */
    private static final int STARTS_UNTIL_RATING = 5;
    private static final int MAX_LAST_SEEN_PRODUCTS = 20;

    private static final AppPreferences instance = new AppPreferences();

    public static AppPreferences getInstance() {
        return instance;
    }

    private final Gson gson = new Gson();

    private AppPreferences() {
    }

    private SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences getPreferences() {
        return getPreferences(BaseApplication.getInstance());
    }

    // ---------------------------------------------------------------- login

    public boolean isLoggedIn(Context ctx) {
        // Ids are positive. The default 0 means nobody is logged in.
        return getCustomerId(ctx) > 0;
    }

    /**
     * @return the logged-in customer's id, 0 when nobody is logged in.
     */
    public int getCustomerId(Context ctx) {
        return getPreferences(ctx).getInt(KEY_CUSTOMER_ID, 0);
    }

    /**
     * Stores a login with e-mail and password. Only the e-mail is kept (the soft login shows it);
     * the password is read back nowhere and so is not stored.
     *
     * @return true if the login was written.
     */
    public boolean setWiBLoggedIn(Context ctx, int customerId, String email, String password) {
        // commit writes before returning and reports success. The Facebook token is removed, so
        // only one kind of credential is stored.
        return getPreferences(ctx).edit()
                .putInt(KEY_CUSTOMER_ID, customerId)
                .putString(KEY_WIB_EMAIL, email)
                .remove(KEY_FACEBOOK_ACCESS_TOKEN)
                .commit();
    }

    /**
     * @return {email} of the e-mail login, or null when the login was not made with e-mail.
     */
    public String[] getWiBCredentials(Context ctx) {
        String email = getPreferences(ctx).getString(KEY_WIB_EMAIL, null);
        // A one-element array, or null when the last login was not made with e-mail.
        return email != null ? new String[] { email } : null;
    }

    /**
     * Stores a login through Facebook.
     *
     * @return true if the login was written.
     */
    public boolean setFacebookLoggedIn(Context ctx, int customerId, String accessToken) {
        // The e-mail is removed, so getWiBCredentials returns null after a Facebook login.
        return getPreferences(ctx).edit()
                .putInt(KEY_CUSTOMER_ID, customerId)
                .putString(KEY_FACEBOOK_ACCESS_TOKEN, accessToken)
                .remove(KEY_WIB_EMAIL)
                .commit();
    }

    /**
     * @return {accessToken} of the Facebook login, or null when the login was not made with
     *         Facebook.
     */
    public String[] getFacebookCredentials() {
        String accessToken = getPreferences().getString(KEY_FACEBOOK_ACCESS_TOKEN, null);
        return accessToken != null ? new String[] { accessToken } : null;
    }

    /**
     * Remembers now as the time of the last login.
     */
    public void updateLoginTimestamp() {
        getPreferences().edit().putLong(KEY_LOGIN_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    /**
     * @return true when the last login is older than the verification interval (or there is
     *         none), so the password has to be confirmed again.
     */
    public boolean hasToVerifyLogin() {
        long loginTimestamp = getPreferences().getLong(KEY_LOGIN_TIMESTAMP, 0);
        // Strictly greater: a check exactly 30 minutes after the login gives false, one at 31
        // minutes (1,860,000 ms) gives true. Without a timestamp the default 0 makes the
        // difference huge, so verification is required.
        return System.currentTimeMillis() - loginTimestamp > LOGIN_VERIFICATION_INTERVAL_MILLIS;
    }

    /**
     * Clears the login, its credentials and its timestamp.
     */
    public void logout(Context ctx) {
        // Also drops the session cookie, so the next login starts a new session.
        getPreferences(ctx).edit()
                .remove(KEY_CUSTOMER_ID)
                .remove(KEY_WIB_EMAIL)
                .remove(KEY_FACEBOOK_ACCESS_TOKEN)
                .remove(KEY_LOGIN_TIMESTAMP)
                .remove(KEY_SESSION_COOKIE)
                .commit();
    }

    /**
     * @return the shop's session cookie (name=value) that the last login opened, or null.
     */
    public String getSessionCookie() {
        return getPreferences().getString(KEY_SESSION_COOKIE, null);
    }

    /**
     * Keeps the session cookie the shop sets, so the session outlives a start like the login.
     */
    public void setSessionCookie(String sessionCookie) {
        // commit, so the cookie is written before the next request reads it.
        getPreferences().edit().putString(KEY_SESSION_COOKIE, sessionCookie).commit();
    }

    // ---------------------------------------------------------------- credit card

    /**
     * Remembers which card (index into the customer's payment cc array) the logged-in customer
     * chose.
     */
    public void setCCIndexForCurrentCustomer(Context ctx, int index) {
        // One key per customer id, so every customer who logs in on the device keeps their own
        // choice.
        getPreferences(ctx).edit().putInt(KEY_CC_INDEX_PREFIX + getCustomerId(ctx), index).apply();
    }

    /**
     * @return the chosen card of the customer (the first one when none was chosen), or null when
     *         the customer has no card at that index.
     */
    public Customer.CustomerCreditCard getCCForCustomer(Context ctx, Customer customer) {
        if (customer.getPayment() == null) {
            return null;
        }
        Customer.CustomerCreditCard[] cards = customer.getPayment().getCc();
        // Default 0: the first card when none was chosen.
        int index = getPreferences(ctx).getInt(KEY_CC_INDEX_PREFIX + customer.getCustomerId(), 0);
        // A stored index may no longer fit the cards, for example after a card was removed; it
        // then gives null rather than an exception.
        if (cards != null && index >= 0 && index < cards.length) {
            return cards[index];
        }
        return null;
    }

    // ---------------------------------------------------------------- shops

    /**
     * @return the shops as last loaded from the server, null until they were loaded once.
     */
    public Shop[] getShops() {
        String json = getPreferences().getString(KEY_SHOPS, null);
        return json != null ? gson.fromJson(json, Shop[].class) : null;
    }

    public void setShops(Shop[] shops) {
        getPreferences().edit().putString(KEY_SHOPS, gson.toJson(shops)).apply();
    }

    // ---------------------------------------------------------------- last seen products

    /**
     * @return an overview with the last seen products, the latest first; never null.
     */
    public ProductOverview getLastSeenProducts() {
        ProductOverview productOverview = new ProductOverview();
        String json = getPreferences().getString(KEY_LAST_SEEN_PRODUCTS, null);
        // An empty array when nothing was seen yet, so callers need no null check.
        productOverview.setProducts(json != null ? gson.fromJson(json, Product[].class) : new Product[0]);
        return productOverview;
    }

    /**
     * Puts the product first in the last seen products; an earlier entry of the same product is
     * dropped and only the latest MAX_LAST_SEEN_PRODUCTS are kept.
     */
    public void addLastSeenProductIfNecessary(Product product) {
        ArrayList<Product> products = new ArrayList<Product>(Arrays.asList(getLastSeenProducts().getProducts()));
        // Runs backwards, so removing an entry does not skip the one after it.
        for (int i = products.size() - 1; i >= 0; i--) {
            if (products.get(i).getProductId() == product.getProductId()) {
                products.remove(i);
            }
        }
        products.add(0, product);
        // Keeps the 20 latest. Adding a 21st product drops the oldest, the last entry.
        while (products.size() > MAX_LAST_SEEN_PRODUCTS) {
            products.remove(products.size() - 1);
        }
        getPreferences().edit()
                .putString(KEY_LAST_SEEN_PRODUCTS, gson.toJson(products.toArray(new Product[products.size()])))
                .apply();
    }

    // ---------------------------------------------------------------- rating

    /**
     * Counts a start of the app towards the rating prompt (BaseApplication.onCreate).
     */
    void countAppStart(Context ctx) {
        SharedPreferences preferences = getPreferences(ctx);
        // Stops counting once the rating was answered for good.
        if (!preferences.getBoolean(KEY_RATING_DONE, false)) {
            preferences.edit().putInt(KEY_RATING_START_COUNT, preferences.getInt(KEY_RATING_START_COUNT, 0) + 1).apply();
        }
    }

    /**
     * @return true once when the rating prompt is due; counting then starts again, so it is due
     *         again only after as many starts, and never after it was answered for good.
     */
    public boolean showRatingActivity() {
        SharedPreferences preferences = getPreferences();
        if (!preferences.getBoolean(KEY_RATING_DONE, false)
                && preferences.getInt(KEY_RATING_START_COUNT, 0) >= STARTS_UNTIL_RATING) {
            // The reset is committed before true is returned, so the same count cannot show the
            // prompt twice.
            preferences.edit().putInt(KEY_RATING_START_COUNT, 0).commit();
            return true;
        }
        return false;
    }

    /**
     * @param never true when the app was rated or the user chose "never": no prompt any more;
     *              false for "later": the starts are counted again from zero.
     */
    public void setRatingAnswered(boolean never) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (never) {
            editor.putBoolean(KEY_RATING_DONE, true);
        } else {
            // "Later" restarts the count, so the prompt is due again after 5 more starts.
            editor.putInt(KEY_RATING_START_COUNT, 0);
        }
        editor.apply();
    }
}
