package de.velsaren.android.core;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import de.velsaren.android.R;
import de.velsaren.android.data.Shop;

/**
 * App-wide values: the server address, the Accept header values, the current shop, the
 * HockeySDK id and pixel sizes for the device's display density.
 */
public class Constants {

    /**
     * The Accept header a request sends, each value with its header text.
     */
    public enum AcceptValue {
        /**
         * Text sent as the Accept header value.
         */
        WIB_JSON("application/json"),
        PDF("application/pdf");

        private final String headerValue;

        AcceptValue(String headerValue) {
            this.headerValue = headerValue;
        }

        public String getHeaderValue() {
            return headerValue;
        }
    }

    /**
     * Computed once, when Constants is first used. That must happen after
     * BaseApplication.onCreate, and the sizes keep the density of that moment. At density 2.0,
     * DP_8 is 16 px.
     */
    public static final int DP_2 = dpToPx(2);
    public static final int DP_4 = dpToPx(4);
    public static final int DP_5 = dpToPx(5);
    public static final int DP_8 = dpToPx(8);
    public static final int DP_14 = dpToPx(14);
    public static final int DP_16 = dpToPx(16);
    public static final int DP_48 = dpToPx(48);
    public static final int DP_56 = dpToPx(56);
    public static final int DP_180 = dpToPx(180);

    private static int dpToPx(int dp) {
        DisplayMetrics metrics = BaseApplication.getInstance().getResources().getDisplayMetrics();
        // applyDimension returns a float and the cast truncates it: 5 dp at density 1.5 is 7.5,
        // giving 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * The API address without a trailing slash: the current shop's api_endpoint once the shops
     * are loaded, else the api_base_url setting (used e.g. for loading the shops themselves).
     */
    public static String createBaseUrl() {
        Shop currentShop = getCurrentShop();
        if (currentShop != null) {
            // The shop's endpoint is used exactly as stored, with no slash added or removed.
            return currentShop.getApiEndpoint();
        }
        return BaseApplication.getInstance().getString(R.string.api_base_url);
    }

    /**
     * @return the loaded shop whose iso code is this build's shop_iso_code, or null when the
     *         shops are not loaded or none matches.
     */
    public static Shop getCurrentShop() {
        // Read on every call, so newly stored shops change the URL at once.
        Shop[] shops = AppPreferences.getInstance().getShops();
        if (shops != null) {
            String shopIsoCode = BaseApplication.getInstance().getString(R.string.shop_iso_code);
            for (Shop shop : shops) {
                // The build's code is the receiver, so a shop with a null iso code simply does not
                // match.
                if (shopIsoCode.equalsIgnoreCase(shop.getIsoCode())) {
                    // The first matching shop wins.
                    return shop;
                }
            }
        }
        return null;
    }

    public static String getHockeySdkId() {
        return BaseApplication.getInstance().getString(R.string.hockey_sdk_id);
    }
}
