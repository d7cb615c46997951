/*
 * Pressable card that shows a product's preview image, title and formatted price. Every
 * constructor inflates the same layout and wires up its child views through init. setProduct fills
 * those children and stores the product for getProduct. On each setProduct call, the price is
 * shown or hidden depending on whether the user is logged in.
 */
package de.velsaren.android.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.data.Product;
import de.velsaren.android.utils.Utilities;

public class CrosssellingProductView extends FrameLayout {

    private DownloadImageView downloadImageView;
    private TextView tvProductName;
    private TextView tvProductPrice;

    private Product product = null;

    public CrosssellingProductView(Context context) {
        super(context);
        init();
    }

    public CrosssellingProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CrosssellingProductView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Per its annotation, this four-argument super constructor is only used on API 21 and later.
     */
    @TargetApi(21)
    public CrosssellingProductView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The layout is attached to this view, so findViewById finds its children. The foreground
     * selector gives pressed feedback. CENTER_INSIDE shrinks a large preview until it fits whole
     * and never enlarges a small one.
     */
    private void init( ) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_crosselling_product, this, true);
        setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.selector_transparent_pressed, null));

        downloadImageView = (DownloadImageView) findViewById(R.id.div);
        tvProductName = (TextView) findViewById(R.id.tv_product_name);
        tvProductPrice = (TextView) findViewById(R.id.tv_product_price);

        downloadImageView.getFileImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /**
     * A null product is still stored and returned by getProduct, but the image and texts keep
     * their earlier values. The login check runs either way.
     */
    public void setProduct(final Product product) {
        this.product = product;

        if( product != null ) {
            // Expliziter Check in der View, da Product auch null sein kann
            downloadImageView.setImageUrl(product.getPreviewImage());
            tvProductName.setText(product.getTitle());
            tvProductPrice.setText(Utilities.getProductDisplayPrice(product.getPrice()));
        }

        // Preis nur anzeigen, wenn User eingeloggt ist
        if( getContext() instanceof Activity ) {
            // The check needs an Activity context; with any other context, the price keeps its
            // current visibility. INVISIBLE keeps the price's space, so the layout does not shift.
            if (AppPreferences.getInstance().isLoggedIn((Activity) getContext())) {
                tvProductPrice.setVisibility(View.VISIBLE);
            } else {
                tvProductPrice.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns the last value given to setProduct, which may be null.
     */
    public Product getProduct() {
        return this.product;
    }
}
