/*
 * Renders one shopping-cart row for a bound ShoppingCartProduct, in one of three forms: a free
 * sales-rule gift, a read-only order line, or an editable line with minus, plus, delete and a
 * tappable amount. The constructor inflates the layout and caches its child views.
 * setShoppingCartProduct must run before any click, because every handler reads the product stored
 * by it. Product detail for the image and the new badge comes from ShoppingCartHelper's cache or
 * from a network load. Every action is forwarded to the host activity only when the context is a
 * ShoppingCartActivity.
 */
package de.velsaren.android.views;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import de.velsaren.android.R;
import de.velsaren.android.activities.ShoppingCartActivity;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ShoppingCartProduct;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.android.utils.Utilities;

/**
 * Serves as the click listener for the delete button and the amount container. The minus and plus
 * buttons get their own anonymous listeners, which are replaced on each bind.
 */
public class ViewShoppingCart extends FrameLayout implements View.OnClickListener
{
    private AutoResizeTextView tvShoppingCartPrice;
    private TextView tvShoppingCartAmount;
    private TextView tvTotalPrice;
    private View btnShoppingCartMinus;
    private View btnShoppingCartPlus;
    private View btnDelete;
    private AutoResizeTextView tvTitle;
    private DownloadImageView downloadImageView;
    private View loadingView;
    /**
     * Product of the latest bind. It is replaced on every call to setShoppingCartProduct, and the
     * async image callback compares against it to detect that the row was rebound.
     */
    private ShoppingCartProduct shoppingCartProduct;
    private TextView tvAmountOverview;
    private TextView tvPriceOverview;
    private View llAmountOverviewContainer;
    private View llAddButtonContainer;
    private View newBatchView;

    public ViewShoppingCart(Context context)
    {
        super(context);
        // attachToRoot is true, so the inflated layout becomes a child of this FrameLayout, and
        // the findViewById calls below search it.
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_shopping_cart, this, true);
        downloadImageView = (DownloadImageView) findViewById(R.id.div);
        tvTitle = (AutoResizeTextView) findViewById(R.id.tv_title);
        tvTitle.setMinTextSize(Constants.DP_14);
        tvShoppingCartAmount = (TextView) findViewById(R.id.tv_shopping_cart_amount);
        tvShoppingCartPrice = (AutoResizeTextView) findViewById(R.id.tv_shopping_cart_price);
        tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        btnShoppingCartMinus = findViewById(R.id.btn_shopping_cart_minus);
        btnShoppingCartPlus = findViewById(R.id.btn_shopping_cart_plus);
        loadingView = findViewById(R.id.loading_view);
        btnDelete = findViewById(R.id.btn_delete);
        llAddButtonContainer = findViewById(R.id.ll_add_button_container);
        llAmountOverviewContainer = findViewById(R.id.ll_amount_overview);
        tvAmountOverview = (TextView) findViewById(R.id.tv_amount_overview);
        tvPriceOverview = (TextView) findViewById(R.id.tv_price_overview);
        newBatchView = findViewById(R.id.view_new_batch);
        tvShoppingCartPrice.setMinTextSize(Constants.DP_8);
        // The amount container is wired in setShoppingCartProduct instead, after a product exists
        // for the handler to use.
        btnDelete.setOnClickListener(this);
    }

    public void setShoppingCartProduct(final ShoppingCartProduct shoppingCartProduct, boolean orderMode)
    {
        this.shoppingCartProduct = shoppingCartProduct;

        // Only the paid part counts toward the total. For example, qty 5 with freeQty 2 at price
        // 250 gives quantity 3 and totalPrice 750. A quantity of zero or less leaves the total at
        // 0.
        int quantity = shoppingCartProduct.getQty() - shoppingCartProduct.getFreeQty();
        int totalPrice = 0;
        if (quantity > 0)
        {
            totalPrice = shoppingCartProduct.getPrice() * quantity;
        }

        // A non-null sales rule id marks the item as a gift. It gets no controls, an empty amount
        // and the "free" price text.
        if (shoppingCartProduct.getSalesruleId() != null)
        {
            tvTitle.setText(Html.fromHtml(getResources().getString(R.string.our_present_for_you,
                    shoppingCartProduct.getName())));
            btnDelete.setVisibility(GONE);
            llAddButtonContainer.setVisibility(GONE);
            llAmountOverviewContainer.setVisibility(VISIBLE);
            tvAmountOverview.setText("");
            tvPriceOverview.setText(R.string.free);
        }
        else
        {
            tvTitle.setText(shoppingCartProduct.getName());

            // Order mode is read-only and shows "paid quantity x unit price" next to the total.
            if (orderMode)
            {
                btnDelete.setVisibility(GONE);
                llAddButtonContainer.setVisibility(GONE);
                llAmountOverviewContainer.setVisibility(VISIBLE);
                tvAmountOverview.setText(quantity + " x "
                        + Utilities.getProductDisplayPrice(shoppingCartProduct.getPrice()));
                tvPriceOverview.setText(Utilities.getProductDisplayPrice(totalPrice));
            }
            else
            {
                btnDelete.setVisibility(VISIBLE);
                llAddButtonContainer.setVisibility(VISIBLE);
                llAmountOverviewContainer.setVisibility(GONE);
                // The counter shows the full qty, free units included, while the total uses only
                // the paid quantity.
                tvShoppingCartAmount.setText(String.valueOf(shoppingCartProduct.getQty()));
                tvShoppingCartPrice.setText(Utilities.getProductDisplayPrice(shoppingCartProduct.getPrice()));
                tvTotalPrice.setText(Utilities.getProductDisplayPrice(totalPrice));
            }

        }

        // When the detail is cached, the image and badge are set at once. Otherwise a spinner
        // replaces them until the load finishes.
        Product productDetail = ShoppingCartHelper.getInstance().getCachedProductDetail(
                shoppingCartProduct.getProductId());
        if (productDetail != null)
        {
            loadingView.setVisibility(GONE);
            downloadImageView.setVisibility(VISIBLE);
            downloadImageView.setImageUrlIfNecessary(productDetail.getPreviewImage());
            displayNewBatchIfNecessary(productDetail);
        }
        else
        {
            downloadImageView.setVisibility(INVISIBLE);
            loadingView.setVisibility(VISIBLE);
            newBatchView.setVisibility(GONE);
            // The context is cast to BaseActivity without a check, so this view must be hosted by
            // one or the cast throws ClassCastException.
            ShoppingCartHelper.getInstance().loadProductDetail(((BaseActivity) getContext()), true,
                    shoppingCartProduct.getProductId(), new OnNetworkRequestCompletedListener<Product>()
                    {
                        @Override
                        public void onNetworkRequestCompleted(NetworkResponse<Product> response)
                        {
                            // If the response carries no product, the spinner stays visible and
                            // the image stays hidden. A row rebound to another product meanwhile is
                            // left to that product's own load.
                            if (response.getResponseObject() != null
                                    && ViewShoppingCart.this.shoppingCartProduct.getProductId() == shoppingCartProduct.getProductId())
                            {
                                loadingView.setVisibility(GONE);
                                downloadImageView.setVisibility(VISIBLE);
                                downloadImageView.setImageUrlIfNecessary(response.getResponseObject()
                                        .getPreviewImage());
                                displayNewBatchIfNecessary(response.getResponseObject());
                            }
                        }
                    });
        }

        // The listener captures this bind's parameter, so a click acts on the product shown when
        // the row was bound.
        btnShoppingCartMinus.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getContext() instanceof ShoppingCartActivity)
                {
                    ((ShoppingCartActivity) getContext()).decrementQuantity(shoppingCartProduct);
                }
            }
        });
        btnShoppingCartPlus.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getContext() instanceof ShoppingCartActivity)
                {
                    ((ShoppingCartActivity) getContext()).incrementQuantity(shoppingCartProduct);
                }
            }
        });
        // Routes taps on the amount container to onClick below, which opens the quantity picker.
        View llShoppingCartAmount = findViewById(R.id.ll_shopping_cart_amount);
        llShoppingCartAmount.setOnClickListener(this);
    }

    private void displayNewBatchIfNecessary(Product productDetail)
    {
        // The badge shows only while the current time is before newUntilDate times 1000
        // milliseconds; for example, 1,700,000,000 seconds becomes 1,700,000,000,000 ms. The 1000L
        // literal makes the multiplication use long arithmetic.
        long currentMillis = System.currentTimeMillis();
        // newUntilDate is given in seconds
        if (productDetail.getNewUntilDate() != null && currentMillis < productDetail.getNewUntilDate() * 1000L)
        {
            newBatchView.setVisibility(VISIBLE);
        }
        else
        {
            newBatchView.setVisibility(GONE);
        }
    }

    public ShoppingCartProduct getShoppingCartProduct()
    {
        return shoppingCartProduct;
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches by view id between the delete button and the amount container, the only two
        // views registered with this listener.
        switch (v.getId())
        {
            case R.id.btn_delete:
                if (getContext() instanceof ShoppingCartActivity)
                {
                    ((ShoppingCartActivity) getContext()).deleteFromShoppingCart(shoppingCartProduct);
                }
                break;

            case R.id.ll_shopping_cart_amount:
                if (getContext() instanceof ShoppingCartActivity)
                {
                    final ShoppingCartActivity shoppingCartActivity = (ShoppingCartActivity) getContext();
                    // The product detail is needed to build the picker. If the response has no
                    // product, no picker opens and the tap does nothing.
                    ShoppingCartHelper.getInstance().loadProductDetail(shoppingCartActivity, false,
                            shoppingCartProduct.getProductId(), new OnNetworkRequestCompletedListener<Product>()
                            {
                                @Override
                                public void onNetworkRequestCompleted(NetworkResponse<Product> response)
                                {
                                    if (response.getResponseObject() != null)
                                    {
                                        // The picker starts from the full qty, and the quantity
                                        // the user selects is passed straight to addToShoppingCart
                                        // for this product.
                                        ProductQuantityPicker quantityPicker = new ProductQuantityPicker(
                                                shoppingCartActivity, response.getResponseObject(),
                                                shoppingCartProduct.getQty(), new ProductQuantityPicker.OnQuantitySelectedListener()
                                        {
                                            @Override
                                            public void onQuantitySelected(int quantity)
                                            {
                                                shoppingCartActivity.addToShoppingCart(shoppingCartProduct, quantity);
                                            }
                                        });
                                        // The picker is positioned against the amount text so it
                                        // opens beside the counter that was tapped.
                                        quantityPicker.setAnchorView(tvShoppingCartAmount);
                                        quantityPicker.show();
                                    }
                                }
                            });
                }
                break;
        }
    }
}
