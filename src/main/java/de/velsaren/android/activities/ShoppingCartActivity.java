/*
 * Shows the user's shopping cart and keeps its views in step with the cart that ShoppingCartHelper
 * holds. onCreate builds the static views and a row of bottle placeholders, then asks the helper
 * to reload the cart; the reload callback runs displayData. displayData switches between the empty
 * and filled layouts and calls renderData. renderData matches product and goody rows to the cart
 * by id, reusing, removing or appending views, colours the bottles by counted quantity and fills
 * in shipping, discount, total and tax. The quantity and delete methods go through the helper and
 * re-render in its callbacks, while checkout leads to OrderActivity, first through LoginActivity
 * when a login check is required.
 */
package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ShoppingCart;
import de.velsaren.android.data.ShoppingCartGoody;
import de.velsaren.android.data.ShoppingCartProduct;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.android.utils.Utilities;
import de.velsaren.android.views.ViewShoppingCart;
import de.velsaren.android.views.ViewShoppingCartGoody;

import java.util.ArrayList;

public class ShoppingCartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for LoginActivity; onActivityResult goes on to checkout only when this code
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_LOGIN = 100;

    /**
     * llData and llNoData are alternatives: displayData makes exactly one of them visible.
     */
    private View llData;
    private View llNoData;
    private TextView tvCountdownText;
    /**
     * Holds only ViewShoppingCart children, because renderData casts every child to that type
     * without checking; any other view added here would make those casts throw ClassCastException.
     */
    private LinearLayout llItemContent;
    /**
     * Holds only ViewShoppingCartGoody children, for the same casting reason as llItemContent.
     */
    private LinearLayout llGoodieContent;
    /**
     * Gets one child per bottles_for_free_shipping in onCreate; renderData later changes only
     * backgrounds and visibility, never the number of children.
     */
    private LinearLayout llBottleContainer;
    private TextView tvShippingCostsHint;
    private TextView tvShipping;
    private View llDiscount;
    private TextView tvDiscount;
    private TextView tvTotal;
    private TextView tvTax;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_shopping_cart);

        llData = findViewById(R.id.ll_data);
        llNoData = findViewById(R.id.ll_no_data);

        TextView tvOrderHotline = (TextView) findViewById(R.id.tv_order_hotline);
        // The hotline number is formatted into the label here, and onClick dials the same
        // order_hotline resource, so both always show and call one number.
        tvOrderHotline.setText(getString(R.string.order_hotline_text, getString(R.string.order_hotline)));
        tvOrderHotline.setOnClickListener(this);

        View vTrustedShopsLogo = findViewById(R.id.v_trusted_shops_logo);
        if ("de_CH".equals(getString(R.string.shop_iso_code))) {
            // no trusted shops for swiss shop
            vTrustedShopsLogo.setVisibility(View.GONE);
        }

        findViewById(R.id.btn_goto_offers).setOnClickListener(this);
        findViewById(R.id.btn_checkout).setOnClickListener(this);

        tvCountdownText = (TextView) findViewById(R.id.tv_countdown_text);
        llItemContent = (LinearLayout) findViewById(R.id.ll_item_content);
        llGoodieContent = (LinearLayout) findViewById(R.id.ll_goodie_content);
        llBottleContainer = (LinearLayout) findViewById(R.id.ll_bottle_container);
        tvShippingCostsHint = (TextView) findViewById(R.id.tv_shipping_costs_hint);
        tvShipping = (TextView) findViewById(R.id.tv_shipping);
        llDiscount = findViewById(R.id.ll_discount);
        tvDiscount = (TextView) findViewById(R.id.tv_discount);
        tvTotal = (TextView) findViewById(R.id.tv_total);
        tvTax = (TextView) findViewById(R.id.tv_tax);

        // renderData reads the same resource again as its threshold, so the number of bottle views
        // and the free-shipping limit stay equal.
        int bottleCount = getResources().getInteger(R.integer.bottles_for_free_shipping);

        // create the bottles that turn green if products are added to
        // this shopping cart
        for (int i = 0; i < bottleCount; i++) {
            View view = new View(this);
            // backgound will be added programmatically
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Constants.DP_5, Constants.DP_16);
            // Every bottle but the last gets a right margin, so 6 bottles give 5 gaps and leave no
            // space after the last one.
            if (i < (bottleCount - 1)) {
                params.rightMargin = Constants.DP_2;
            }
            llBottleContainer.addView(view, params);
        }

        // The cart loads asynchronously; until the callback runs displayData, the screen shows
        // only the layout's initial state.
        ShoppingCartHelper.getInstance().reloadShoppingCart(this, new Runnable() {
            @Override
            public void run() {
                displayData();
            }
        });

    }

    @Override
    public void doOnOrientationChange() {

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The checkout item is visible only when a cart exists and has items; displayData calls
        // supportInvalidateOptionsMenu, so this check runs again after each reload.
        getMenuInflater().inflate(R.menu.activity_shopping_cart, menu);
        ShoppingCart shoppingCart = ShoppingCartHelper.getInstance().getShoppingCart();
        if (shoppingCart != null && Utilities.isArrayFilled(shoppingCart.getItems())) {
            menu.findItem(R.id.checkout).setVisible(true);
        } else {
            menu.findItem(R.id.checkout).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.checkout:
                onCheckoutButtonClicked();
                break;

            default:
                // Any other item, such as home/up, is passed to the superclass, whose return value
                // is used.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void onCheckoutButtonClicked() {
        // The first and third branches both go straight to the order screen; only when no stored
        // credentials exist and hasToVerifyLogin is true does the user pass through LoginActivity
        // first.
        if (AppPreferences.getInstance().getFacebookCredentials() != null) {
            onLoginVerified();
        } else if (AppPreferences.getInstance().hasToVerifyLogin()) {

            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);

        } else {
            onLoginVerified();
        }
    }

    private void onLoginVerified() {
        Intent intent = new Intent(this, OrderActivity.class);
        startActivity(intent);
        // Finishing here takes the cart off the back stack, so pressing Back in OrderActivity does
        // not come back to this screen.
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled login, or any other request, leaves the user on the cart.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            onLoginVerified();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void displayData() {
        // The options menu is rebuilt first so the checkout item matches the cart loaded now.
        supportInvalidateOptionsMenu();

        ShoppingCart shoppingCart = ShoppingCartHelper.getInstance().getShoppingCart();

        // A null cart or an empty item array shows the empty state without calling renderData, so
        // renderData can rely on a non-null cart with items when it is reached through here.
        if (shoppingCart == null || !Utilities.isArrayFilled(shoppingCart.getItems())) {
            llNoData.setVisibility(View.VISIBLE);
            llData.setVisibility(View.GONE);
        } else {

            llNoData.setVisibility(View.GONE);
            llData.setVisibility(View.VISIBLE);

            renderData();

        }
    }

    /**
     * Reached from displayData after its non-empty check, and directly from the addToShoppingCart
     * callback. Rows are reconciled rather than rebuilt: existing views keep their place and get
     * the new data.
     */
    private void renderData() {

        ShoppingCart shoppingCart = ShoppingCartHelper.getInstance().getShoppingCart();

        // ////////////////////////////////
        // ITEMS RE-ORG
        // remove all views in llItemContent that are not in cart items
        // count perfect mactches (these will stay)
        ArrayList<ViewShoppingCart> removeViews = new ArrayList<ViewShoppingCart>();
        // First pass, matching by product id. With rows for products 3 and 7 and a cart holding 7
        // and 9, row 7 is updated, row 3 is queued for removal, and the second pass appends a row
        // for 9.
        for (int x = 0; x < llItemContent.getChildCount(); x++) {
            ViewShoppingCart vsc = (ViewShoppingCart) llItemContent.getChildAt(x);
            boolean isPerfect = false;
            for (ShoppingCartProduct item : shoppingCart.getItems()) {
                if (vsc.getShoppingCartProduct().getProductId() == item.getProductId()) {
                    vsc.setShoppingCartProduct(item, false);
                    isPerfect = true;
                    break;
                }
            }
            if (!isPerfect)
                // remove all others after the loop, not in that loop (makes
                // problems)
                removeViews.add(vsc);
        }
        // Removing inside the index loop above would shift the later children down, so the child
        // after each removed one would be skipped.
        for (ViewShoppingCart vsc : removeViews) {
            llItemContent.removeView(vsc);
        }

        // add all views that are not already present in llItemContent
        for (ShoppingCartProduct cartProduct : shoppingCart.getItems()) {
            // Second pass: items matched in the first pass are found again here and updated a
            // second time. Unmatched items are appended at the end, so new rows follow existing
            // ones rather than the cart's order.
            boolean found = false;
            for (int i = 0; i < llItemContent.getChildCount(); i++) {
                ViewShoppingCart vsc = (ViewShoppingCart) llItemContent.getChildAt(i);
                if (vsc.getShoppingCartProduct().getProductId() == cartProduct.getProductId()) {
                    vsc.setShoppingCartProduct(cartProduct, false);
                    found = true;
                    break;
                }
            }
            // view found, checked all entries; if not found otherwise add it
            if (!found) {
                ViewShoppingCart vsc = new ViewShoppingCart(this);
                vsc.setShoppingCartProduct(cartProduct, false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only rows after the first get a top gap, so the list starts flush with its
                // container.
                if (llItemContent.getChildCount() > 0)
                    params.topMargin = Constants.DP_4;
                llItemContent.addView(vsc, params);
            }
        }

        // ////////////////////////////////
        // GOODIES RE_ORG
        if (!Utilities.isArrayFilled(shoppingCart.getGoodies())) {
            // no goodies available... hide content
            llGoodieContent.setVisibility(View.GONE);
        } else {
            llGoodieContent.setVisibility(View.VISIBLE);

            // remove all goodies that are not in shopping cart anymore
            ArrayList<ViewShoppingCartGoody> removeViewsGoodies = new ArrayList<ViewShoppingCartGoody>();
            ShoppingCartGoody[] allGoodies = shoppingCart.getGoodies();
            // The array is read once and reused by both passes below.
            int goodiesCount = allGoodies.length;
            for (int x = 0; x < llGoodieContent.getChildCount(); x++) {
                ViewShoppingCartGoody vscg = (ViewShoppingCartGoody) llGoodieContent.getChildAt(x);
                boolean isPerfect = false;
                for (int i = 0; i < goodiesCount; i++) {
                    ShoppingCartGoody item = allGoodies[i];
                    // Stale goodies are matched by sales rule id, as in the add pass below, so two
                    // goodies of one product keep their own views.
                    if (vscg.getShoppingCartGoody().getSalesruleId() == item.getSalesruleId()) {
                        vscg.setShoppingCartGoody(item);
                        isPerfect = true;
                        break;
                    }
                }
                if (!isPerfect)
                    // remove all others after the loop, not in that loop (makes
                    // problems)
                    removeViewsGoodies.add(vscg);
            }
            for (ViewShoppingCartGoody vscg : removeViewsGoodies) {
                llGoodieContent.removeView(vscg);
            }

            // add all views that are not already present in llGoodieContent
            for (int g = 0; g < goodiesCount; g++) {
                ShoppingCartGoody itemGoody = allGoodies[g];
                boolean found = false;
                for (int i = 0; i < llGoodieContent.getChildCount(); i++) {
                    ViewShoppingCartGoody vscg = (ViewShoppingCartGoody) llGoodieContent.getChildAt(i);
                    if (vscg.getShoppingCartGoody().getSalesruleId() == itemGoody.getSalesruleId()) {
                        vscg.setShoppingCartGoody(itemGoody);
                        found = true;
                        break;
                    }
                }
                // view found, checked all entries; if not found otherwise add
                // it
                if (!found) {
                    ViewShoppingCartGoody vscg = new ViewShoppingCartGoody(this);
                    vscg.setShoppingCartGoody(itemGoody);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (llGoodieContent.getChildCount() > 0)
                        params.topMargin = Constants.DP_4;
                    llGoodieContent.addView(vscg, params);
                }
            }

        }

        // ////////////////////////////////
        // BOTTLES REORG
        // count state of bottles (count filled, but ignore items that
        // belong to a sales rule)
        int filledBottles = 0;
        // Only products without a sales rule count towards free shipping. Items with quantities 2
        // and 3 and no rule, plus 1 item under a rule, give 5 filled bottles.
        for (ShoppingCartProduct cartProduct : shoppingCart.getItems()) {
            if (cartProduct.getSalesruleId() == null) {
                filledBottles += cartProduct.getQty();
            }
        }

        int bottleCount = getResources().getInteger(R.integer.bottles_for_free_shipping);

        // Once the filled count reaches the threshold, the whole bottle row is hidden; the hint
        // text is set only in the else branch.
        if (filledBottles >= bottleCount) {
            // bottles no longer needed
            llBottleContainer.setVisibility(View.GONE);
        } else {
            llBottleContainer.setVisibility(View.VISIBLE);
            // Bottles at index below filledBottles turn green. For example, with 6 bottles and 4
            // filled, indices 0–3 are green and 4–5 grey, and the hint says 2 are missing.
            for (int i = 0; i < llBottleContainer.getChildCount(); i++) {
                if (i < filledBottles) {
                    llBottleContainer.getChildAt(i).setBackgroundResource(R.drawable.bottle_green);
                } else {
                    llBottleContainer.getChildAt(i).setBackgroundResource(R.drawable.bottle_grey);
                }
            }
            // reorganize shipping costs hint text
            int missingOrders = bottleCount - filledBottles;
            // One missing bottle uses a fixed singular text; any other count is formatted into the
            // plural text, for example 2.
            if (missingOrders == 1) {
                tvShippingCostsHint.setText(R.string.missing_order_for_free_shipping);
            } else {
                tvShippingCostsHint.setText(getString(R.string.missing_orders_for_free_shipping, missingOrders));
            }
        }

        // This check runs after the bottle block so that a zero shipping total overrides whatever
        // hint was set above.
        if (shoppingCart.getShippingTotal() == 0)
            tvShippingCostsHint.setText(R.string.there_are_no_shipping_costs);

        // ////////////////////
        // PRICES
        if (shoppingCart.getShippingTotal() == 0)
            tvShipping.setText(R.string.free);
        else
            tvShipping.setText(Utilities.getProductDisplayPrice(shoppingCart.getShippingTotal()));
        // The discount row is hidden only when the total is exactly 0; any other value is shown
        // formatted.
        if (shoppingCart.getDiscountTotal() == 0)
            llDiscount.setVisibility(View.GONE);
        else {
            llDiscount.setVisibility(View.VISIBLE);
            tvDiscount.setText(Utilities.getProductDisplayPrice(shoppingCart.getDiscountTotal()));
        }
        // Total and tax are always shown, formatted by Utilities.getProductDisplayPrice like the
        // other prices.
        tvTotal.setText(Utilities.getProductDisplayPrice(shoppingCart.getGrandTotal()));
        tvTax.setText(Utilities.getProductDisplayPrice(shoppingCart.getTaxTotal()));
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.tv_order_hotline:
                try {
                    // ACTION_CALL places the call directly; if it fails, for example with a
                    // SecurityException when the call permission is missing, the exception is
                    // printed and the tap has no visible effect.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getString(R.string.order_hotline)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.btn_goto_offers:
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the current task, so MainActivity
                // becomes the only activity and this cart screen is gone.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;

            case R.id.btn_checkout:
                onCheckoutButtonClicked();
                break;

            default:
                break;
        }
    }

    @Override
    public void updateShoppingCartCountdownViews() {
        // The base class refresh runs first, then this screen's own countdown text.
        super.updateShoppingCartCountdownViews();
        ShoppingCart shoppingCart = ShoppingCartHelper.getInstance().getShoppingCart();
        if (shoppingCart != null) {
            // The remaining seconds from the cart are formatted by the base class getCountdownText
            // and put into the expiry template.
            String text = getString(R.string.shopping_cart_expires_at, getCountdownText(shoppingCart.getExpiresInSeconds()));
            tvCountdownText.setText(text);
        } else if (llItemContent.getChildCount() > 0) {
            // the shown cart has expired (ShoppingCartHelper dropped it): show the empty state
            displayData();
        }
    }

    /**
     * Asks for confirmation first: only "yes" calls the helper, and "no" has a null listener, so
     * it just closes the dialog. Completion goes through displayData, so deleting the last product
     * switches to the empty state and hides checkout.
     */
    public void deleteFromShoppingCart(final ShoppingCartProduct product) {
        new AlertDialog.Builder(this).setTitle(R.string.hint).setMessage(R.string.really_delete_product).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                ShoppingCartHelper.getInstance().deleteFromShoppingCart(ShoppingCartActivity.this, product, new Runnable() {
                    @Override
                    public void run() {
                        displayData();
                    }
                });
            }
        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * At quantity 1 this asks for 0, which addToShoppingCart rejects, so decrementing never
     * removes a product; removal goes through deleteFromShoppingCart.
     */
    public void decrementQuantity(final ShoppingCartProduct cartProduct) {
        addToShoppingCart(cartProduct, cartProduct.getQty() - 1);
    }

    /**
     * Asking for more than the product's maxInCart is ignored by addToShoppingCart.
     */
    public void incrementQuantity(final ShoppingCartProduct cartProduct) {
        addToShoppingCart(cartProduct, cartProduct.getQty() + 1);
    }

    /**
     * Sets an absolute quantity, not a delta. The product detail is loaded first to read
     * maxInCart: with maxInCart 6 and quantity 6, incrementing asks for 7 and nothing happens;
     * asking for 5 updates the cart and re-renders.
     */
    public void addToShoppingCart(final ShoppingCartProduct cartProduct, final int quantity) {

        ShoppingCartHelper.getInstance().loadProductDetail(this, false, cartProduct.getProductId(), new OnNetworkRequestCompletedListener<Product>() {

            @Override
            public void onNetworkRequestCompleted(final NetworkResponse<Product> response) {

                // only update the cart if the new quantity lies between 1 and the allowed maximum
                if (response.getResponseObject() != null && quantity <= response.getResponseObject().getMaxInCart() && quantity > 0) {
                    ShoppingCartHelper.getInstance().addToShoppingCart(ShoppingCartActivity.this, response.getResponseObject(), quantity, new Runnable() {
                        @Override
                        public void run() {
                            // Re-renders with renderData directly, so the empty-cart check and the
                            // menu refresh in displayData are skipped.
                            renderData();
                        }
                    });
                }
            }
        });
    }

}
