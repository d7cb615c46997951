/*
 * Static helpers for an Android shopping UI. They load and cache the shop list through the network
 * layer, map category names to CategoryType and render a product's new badge and countdown or
 * sold-out label. They also route URL spans to a listener, validate EditText input, URL-encode and
 * MD5-hash strings, turn a JSON error body into an HTML fragment and format cent prices. The file
 * also holds two ViewPager page transformers. The countdown rendering relies on
 * getCategoryTypeByName and isSoldOut, and the error formatter hands nested objects to
 * getErrorListByJsonObject. The only shared state is the lazily created DecimalFormat used for
 * prices.
 */
package de.velsaren.android.utils;

import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.data.Category.CategoryType;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.Shop;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utilities {

    /**
     * Created on the first getProductDisplayPrice call, using the locale current at that moment,
     * and never reset, so later calls keep that locale's separators.
     */
    private static DecimalFormat decimalFormat = null;

    /**
     * Receives the original URLSpan, so getURL is still available, when a link converted by
     * setUrlStringBuilderText is tapped.
     */
    public static interface URLSpanClickListener {

        void onURLSpanClicked(URLSpan urlSpan);

    }

    /**
     * Null and zero-length arrays both give false.
     */
    public static boolean isArrayFilled(Object[] array) {
        return (array != null && array.length > 0);
    }

    /**
     * completeListener runs once on every path: at once when AppPreferences already holds shops,
     * otherwise after the GET to "/shops" completes. The request's loading message is
     * R.string.loading_data filled with "Shops".
     */
    public static void loadShopsIfNecessary(BaseActivity activity, final Runnable completeListener) {
        if (AppPreferences.getInstance().getShops() == null) {
            final NetworkManager networkManager = new NetworkManager(activity);
            networkManager.doHttpRequest(new NetworkRequest<Shop[]>(Shop[].class, "/shops", NetworkRequest.HttpMethod.GET, activity.getString(R.string.loading_data, "Shops"),
                    new OnNetworkRequestCompletedListener<Shop[]>() {
                        @Override
                        public void onNetworkRequestCompleted(NetworkResponse<Shop[]> response) {
                            // Only a non-null payload is cached, so after a failed load the cache
                            // stays null and the next call requests again.
                            if (response.getResponseObject() != null) {
                                AppPreferences.getInstance().setShops(response.getResponseObject());
                            }
                            // Runs whether or not the load succeeded, so callers must read
                            // AppPreferences themselves to know if shops are available.
                            completeListener.run();
                        }
                    }));
        } else {
            completeListener.run();
        }
    }

    /**
     * Matching ignores case, so "DEALS" gives PROMOTION and "Specials" gives SPECIALS. Null, empty
     * or unlisted names fall through to UNKNOWN.
     */
    public static CategoryType getCategoryTypeByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            if ("aktionen".equalsIgnoreCase(name) ||
                    "deals".equalsIgnoreCase(name) ||
                    "nouveautes".equalsIgnoreCase(name) ||
                    "acties".equalsIgnoreCase(name)) {
                return CategoryType.PROMOTION;
            } else if ("entdeckungen".equalsIgnoreCase(name) ||
                    "decouvertes".equalsIgnoreCase(name) ||
                    "ontdekkingen".equalsIgnoreCase(name)) {
                return CategoryType.NEWCOMER;
            } else if ("bestseller".equalsIgnoreCase(name) ||
                    "collections".equalsIgnoreCase(name) ||
                    "bestsellers".equalsIgnoreCase(name)) {
                return CategoryType.BESTSELLER;
            } else if ("sets".equalsIgnoreCase(name) ||
                    "coffrets".equalsIgnoreCase(name) ||
                    "pakketten".equalsIgnoreCase(name)) {
                return CategoryType.SETS;
            } else if ("willkommensangebote".equalsIgnoreCase(name) ||
                    "offre-bienvenue".equalsIgnoreCase(name) ||
                    "welkomstaanbiedingen".equalsIgnoreCase(name)) {
                return CategoryType.WELCOME;
            }else if ("specials".equalsIgnoreCase(name)) {
                return CategoryType.SPECIALS;
            }
        }
        return CategoryType.UNKNOWN;
    }

    /**
     * Product dates are in seconds and are converted to milliseconds before comparison with the
     * current time. Only PROMOTION categories get a computed countdown with a red or grey
     * background. Every other category shows either sold out or the product's own countdown text
     * on translucent grey.
     */
    public static void setProductSpecialViews(View newBatchView, TextView tvCountdownText, String categoryName, Product product) {
        long currentTime = System.currentTimeMillis();
        if (newBatchView != null) {
            // A null newUntilDate hides the badge, and so does a date already past.
            if (product.getNewUntilDate() != null && currentTime < product.getNewUntilDate() * 1000L) {
                newBatchView.setVisibility(View.VISIBLE);
            } else {
                newBatchView.setVisibility(View.GONE);
            }
        }
        // Computed before the category check, and negative once the end date has passed.
        long timeLeftInMillis = product.getEndDate() * 1000L - currentTime;
        int timeLeftInSeconds = (int) (timeLeftInMillis / 1000);
        if (CategoryType.PROMOTION.equals(Utilities.getCategoryTypeByName(categoryName))) {
            if (isSoldOut(product)) {
                tvCountdownText.setText(R.string.sold_out);
                tvCountdownText.setBackgroundResource(R.color.grey_1_translucent);
            } else {
                // Each unit is the truncated count of the whole remaining time, not a remainder.
                // For 90 minutes left, daysLeft is 0, hoursLeft is 1 and minutesLeft is 90.
                int daysLeft = (int) (timeLeftInMillis / 1000 / 60 / 60 / 24);
                int hoursLeft = (int) (timeLeftInMillis / 1000 / 60 / 60);
                int minutesLeft = (int) (timeLeftInMillis / 1000 / 60);
                String displayString = null;
                // The first unit with a count of at least one wins, singular for exactly one. For
                // 2 days 3 hours the label shows "2 days". For 47 hours daysLeft is 1, so it shows
                // "1 day". For 90 minutes it shows "1 hour".
                if (daysLeft > 1) {
                    displayString = daysLeft + " " + tvCountdownText.getResources().getString(R.string.days);
                } else if (daysLeft == 1) {
                    displayString = daysLeft + " " + tvCountdownText.getResources().getString(R.string.day);
                } else if (hoursLeft > 1) {
                    displayString = hoursLeft + " " + tvCountdownText.getResources().getString(R.string.hours);
                } else if (hoursLeft == 1) {
                    displayString = hoursLeft + " " + tvCountdownText.getResources().getString(R.string.hour);
                } else if (minutesLeft > 1) {
                    displayString = minutesLeft + " " + tvCountdownText.getResources().getString(R.string.minutes);
                } else if (minutesLeft == 1) {
                    displayString = minutesLeft + " " + tvCountdownText.getResources().getString(R.string.minute);
                } else if (timeLeftInSeconds > 1) {
                    displayString = timeLeftInSeconds + " " + tvCountdownText.getResources().getString(R.string.seconds);
                } else if (timeLeftInSeconds == 1) {
                    displayString = timeLeftInSeconds + " " + tvCountdownText.getResources().getString(R.string.second);
                }
                tvCountdownText.setText(tvCountdownText.getResources().getString(R.string.time_left_label, displayString));
                // Red whenever fewer than two whole days remain, which is under 48 hours.
                if (daysLeft <= 1) {
                    tvCountdownText.setBackgroundResource(R.color.red);
                } else {
                    tvCountdownText.setBackgroundResource(R.color.grey_2_cc);
                }
            }
        } else {
            if (isSoldOut(product)) {
                tvCountdownText.setText(R.string.sold_out);
                tvCountdownText.setBackgroundResource(R.color.grey_1_translucent);
            } else {
                tvCountdownText.setText(product.getCountdownText());
                tvCountdownText.setBackgroundResource(R.color.grey_1_translucent);
            }
        }
    }

    /**
     * A product counts as sold out when stock is zero or below, or when no whole second is left
     * before the end date. For example, 999 ms left truncates to 0 seconds and counts as ended.
     */
    public static boolean isSoldOut(Product product) {
        long timeLeftInMillis = product.getEndDate() * 1000L - System.currentTimeMillis();
        int timeLeftInSeconds = (int) (timeLeftInMillis / 1000);
        return product.getStock() <= 0 || timeLeftInSeconds <= 0;
    }

    /**
     * Each URLSpan is swapped for a ClickableSpan over the same start, end and flags, so a tap
     * calls the listener instead of opening the URL. With a null listener the links do nothing
     * when tapped.
     */
    public static void setUrlStringBuilderText(TextView textView, CharSequence sequence, final URLSpanClickListener urlSpanClickListener) {
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);

            // The loop variable is final and captured, so each click handler reports its own
            // original span.
            strBuilder.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    if (urlSpanClickListener != null) {
                        urlSpanClickListener.onURLSpanClicked(span);
                    }
                }
            }, start, end, flags);
            // Removing the URLSpan leaves only the new ClickableSpan on that range, so the default
            // URL handling no longer applies.
            strBuilder.removeSpan(span);
        }
        textView.setText(strBuilder);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Empty input fails with the "required" error. A null regex only demands non-empty input.
     * Otherwise matches() requires the whole input to fit the pattern, not just part of it.
     * Success clears any earlier error shown on the field.
     */
    public static boolean isInputValid(EditText editText, Pattern regex) {
        String input = editText.getText().toString();
        if (TextUtils.isEmpty(input)) {
            editText.setError(editText.getResources().getString(R.string.this_field_is_required));
            return false;
        } else if (regex != null && !regex.matcher(input).matches()) {
            editText.setError(editText.getResources().getString(R.string.input_is_not_valid));
            return false;
        } else {
            editText.setError(null);
            return true;
        }
    }

    /**
     * Spaces become '+' and reserved characters become percent escapes, so "a b&c" becomes
     * "a+b%26c". If encoding throws, the input is returned unchanged.
     */
    public static String getStringAsURLEncoded(String value) {
        try {
            value = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * The result is 32 lowercase hex characters, two per digest byte. If MD5 is unavailable, the
     * method returns an empty string.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, so a negative byte does not
                // yield an "ffffff" prefix. A single digit such as "a" is padded to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Expects a top-level "errors" object. Each key becomes a bold heading, followed by "- " lines
     * for array items, nested object values or a single plain value. For
     * {"errors":{"email":["taken"]}} the result is "<br /><br /><b>email</b><br />- taken<br />".
     * A parse failure keeps whatever was built so far. Input without errors returns an empty
     * string.
     */
    public static String getErrorMessageByResponseBody(String responseBody) {
        String errorMsg = "";
        if (!TextUtils.isEmpty(responseBody)) {
            try {
                JSONObject jsonObject = new JSONObject(responseBody);
                if (!jsonObject.isNull("errors")) {
                    JSONObject errorObject = jsonObject.getJSONObject("errors");
                    Iterator<String> errorObjectIterator = errorObject.keys();
                    while (errorObjectIterator.hasNext()) {
                        String key = errorObjectIterator.next();
                        // The heading is appended before the value's shape is known, so every key
                        // gets a heading.
                        errorMsg += "<br /><b>" + key + "</b><br />";
                        JSONArray jsonArray = errorObject.optJSONArray(key);
                        // An array is checked first, then an object, and any other value falls
                        // back to getString.
                        JSONObject controlObject = errorObject.optJSONObject(key);
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                errorMsg += "- " + jsonArray.getString(i) + "<br />";
                            }
                        } else if(controlObject != null) {
                            errorMsg += getErrorListByJsonObject(controlObject);
                        } else {
                            errorMsg += "- " + errorObject.getString(key) + "<br />";
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(errorMsg)) {
            // Added only when there is content, so a result with no errors stays empty.
            errorMsg = "<br />" + errorMsg;
        }
        return errorMsg;
    }

    /**
     * Emits one "- value<br />" line per key, and the keys themselves are not shown. Any exception
     * discards the partial list and returns an empty string.
     */
    private static String getErrorListByJsonObject(JSONObject jsonObject) {
        String errorMessageList = "";
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String message = jsonObject.getString(key);
                errorMessageList += "- " + message + "<br />";
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMessageList = "";
        }
        return errorMessageList;
    }

    /**
     * Takes the price in cents, always shown with two decimals in the cached locale format. For
     * example, 1999 gives 19.99, or "19,99" in a comma-decimal locale, placed into
     * R.string.display_price.
     */
    public static String getProductDisplayPrice(int price) {
        if (decimalFormat == null) {
            decimalFormat = (DecimalFormat) NumberFormat.getInstance(BaseApplication.getInstance().getResources().getConfiguration().locale);
            decimalFormat.setMaximumFractionDigits(2);
            decimalFormat.setMinimumFractionDigits(2);
        }

        // 1.0f forces float division. Integer division would turn 1999 into 19 and lose the cents.
        float priceFloat = 1.0f * price / 100;
        return BaseApplication.getInstance().getResources().getString(R.string.display_price, decimalFormat.format(priceFloat));
    }

    /**
     * Pages within one width of centre shrink to no less than 0.96 scale and shift toward the
     * centre. Pages farther out are hidden.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.96f;
        private static final float MIN_ALPHA = 0.96f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Half of the lost size on each axis. A 1000-pixel-wide page at scale 0.96 gives
                // horzMargin 20.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // Left-hand pages shift right and right-hand pages shift left by the same
                    // amount, pulling neighbours toward the centre.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // Because MIN_ALPHA equals MIN_SCALE, the alpha computed next stays between 0.96
                // and 1.
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

    /**
     * The centre and left-hand pages slide normally. A right-hand page stays in place, fades and
     * shrinks toward 0.75. At position 0.5 it gets alpha 0.5, scale 0.875 and translationX of
     * minus half its width.
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                // These properties stay on the view after a swipe, so they are reset to defaults
                // when the page returns to the left or centre.
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // The scale falls linearly from 1 at position 0 to MIN_SCALE at position 1.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }

}
