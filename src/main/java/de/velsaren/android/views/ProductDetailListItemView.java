/*
 * Renders one horizontal row of a product grid. The constructor inflates a fixed number of
 * equal-width product cells, and setProducts later fills each cell from the product at the same
 * index. A null product hides its cell but keeps its space, so a partly filled row stays aligned.
 * Each filled cell shows title, country, first critic rating, badges, a per-litre price with an
 * optional struck-through retail price, and an image, and it forwards taps to the supplied
 * listener. The last bound list is kept so callers can read back what the row shows.
 */
package de.velsaren.android.views;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.Constants;
import de.velsaren.android.data.Product;
import de.velsaren.android.utils.Utilities;

import java.util.ArrayList;

public class ProductDetailListItemView extends LinearLayout {

  // Strike through spannable
  private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
  /**
   * Instance field, so each row has its own color span. Field initializers run after the
   * LinearLayout constructor, so getResources() is already usable here.
   */
  private final ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(
      R.color.red));
  /**
   * Last list passed to setProducts; null until the first call.
   */
  private ArrayList<Product> products;

  public ProductDetailListItemView(Context context) {
    super(context);
    init();
  }

  private void init() {
    setOrientation(HORIZONTAL);

    // The cell count comes from an integer resource, so it can differ per screen configuration,
    // and setProducts depends on it matching the length of the product list.
    for (int i = 0; i < getResources().getInteger(R.integer.product_list_column_count); i++) {
      // Child
      View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_product_detail,
          this, false);

      // Width 0 with weight 1 splits the row width equally among all cells after margins are taken
      // off; the height is a fixed dimension.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
          (int) getResources().getDimension(R.dimen.product_listitem_height));
      params.weight = 1f;

      // 0 margin for the first item
      if (i > 0) {
        params.leftMargin = (int) getResources().getDimension(R.dimen.margin_default);
      }

      addView(view, params);
    }
  }

  /**
   * Binds products by position: child i shows products.get(i), so the list must hold at least as
   * many entries as there are cells, and entries may be null. The category is only passed on to
   * the badge helper. Most views are set explicitly in both branches because a cell keeps whatever
   * state the previous call left on it.
   */
  public void setProducts(final String category, ArrayList<Product> products,
      final ProductListItemClickListener productListItemClickListener) {
    this.products = products;
    for (int i = 0; i < getChildCount(); i++) {
      View productView = getChildAt(i);
      final Product product = products.get(i);
      // A null product goes to the else branch, which removes the old click listener so a reused
      // cell no longer reports the product it showed before.
      if (product != null) {
        productView.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Captures this pass's final product, so the listener reports the product that was
            // shown at bind time.
            productListItemClickListener.onProductClicked(product);
          }
        });

        // Visibility
        productView.setVisibility(View.VISIBLE);

        // Views
        final DownloadImageView downloadImageView = (DownloadImageView) productView
            .findViewById(R.id.div);
        TextView tvCountdownText = (TextView) productView.findViewById(R.id.tv_countdown_text);
        TextView tvCountry = (TextView) productView.findViewById(R.id.tv_country);
        TextView tvTitle = (TextView) productView.findViewById(R.id.tv_title);
        AutoResizeTextView tvPriceDetail = (AutoResizeTextView) productView
            .findViewById(R.id.tv_price_detail);
        TextView tvPrice = (TextView) productView.findViewById(R.id.tv_price);
        LinearLayout llPriceContainer = (LinearLayout) productView
            .findViewById(R.id.ll_price_container);

        // set visibility of price container
        if (getContext() instanceof Activity) {
          // Prices are shown only to logged-in users, and INVISIBLE rather than GONE keeps the
          // cell height the same either way. When the context is not an Activity, the container
          // keeps the visibility it already had.
          if (AppPreferences.getInstance().isLoggedIn((Activity) getContext())) {
            llPriceContainer.setVisibility(View.VISIBLE);
          } else {
            llPriceContainer.setVisibility(View.INVISIBLE);
          }
        }

        // Critics
        RadleyTextView tvCritics = (RadleyTextView) productView.findViewById(R.id.tv_critics);
        if (Utilities.isArrayFilled(product.getCritics())) {
          tvCritics.setVisibility(View.VISIBLE);
          // Only the first critic is shown. Its name, rating and both unit values fill the format
          // string's placeholders in that order.
          Product.Critic firstCritic = product.getCritics()[0];
          String criticsText = getResources().getString(R.string.product_list_critics_label,
              firstCritic.getName(), firstCritic.getRating(),
              firstCritic.getMaxUnitMeasure(), firstCritic.getUnitMeasure());
          tvCritics.setText(criticsText);
        } else {
          tvCritics.setVisibility(View.INVISIBLE);
        }

        // New batch
        View newBatchView = productView.findViewById(R.id.view_new_batch);
        Utilities.setProductSpecialViews(newBatchView, tvCountdownText, category, product);

        // Favorite
        View favoriteBatchView = productView.findViewById(R.id.view_favorite_batch);
        // Boolean.TRUE.equals treats a null favorite flag as not a favorite instead of failing on
        // unboxing.
        if (Boolean.TRUE.equals(product.isFavorite())) {
          favoriteBatchView.setVisibility(View.VISIBLE);
        } else {
          favoriteBatchView.setVisibility(View.GONE);
        }

        // Title + Country
        tvCountry.setText(product.getAttributesCategoryCountry());
        tvTitle.setText(product.getTitle());

        // Pricing
        tvPriceDetail.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
            R.dimen.text_size_small));
        // The text size is reset to the small dimension on every bind, and DP_8 is set as the
        // lower bound the auto-resize view may shrink to.
        tvPriceDetail.setMinTextSize(Constants.DP_8);
        final String priceLiter = Utilities.getProductDisplayPrice(product.getPriceLiter()) + "/l";
        // A retail price of 0 or less counts as none, and then only the per-litre price is shown.
        if (product.getPriceRetail() > 0) {
          String priceRetail = getResources().getString(R.string.price_recomendation,
              Utilities.getProductDisplayPrice(product.getPriceRetail()));

          // When the unformatted label resource contains that word, the retail price is shown
          // bare, without the label text around it.
          if (getResources().getString(R.string.price_recomendation).contains("Adviesprijs")) {
            priceRetail = Utilities.getProductDisplayPrice(product.getPriceRetail());
          }

          final String text = priceLiter + " " + priceRetail;
          tvPriceDetail.setText(text, TextView.BufferType.SPANNABLE);

          final Spannable spannable = (Spannable) tvPriceDetail.getText();
          // Both spans start one past the per-litre text, which skips the space, and run to the
          // end. For a per-litre text of 9 characters and a full text of 18, indices 10 to 18 are
          // struck through and red, and the per-litre price stays plain. The cast to Spannable
          // works because the text was set with BufferType.SPANNABLE.
          spannable.setSpan(STRIKE_THROUGH_SPAN, priceLiter.length() + 1, text.length(),
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          spannable.setSpan(colorSpan, priceLiter.length() + 1, text.length(),
              Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
          tvPriceDetail.setText(priceLiter);
        }

        tvPrice.setText(Utilities.getProductDisplayPrice(product.getPrice()));

        // Image View
        String imageUrl = null;
        // Image fallback order: the preview image, then the first entry of the images, then the
        // first mobile image.
        if (!TextUtils.isEmpty(product.getPreviewImage())) {
          imageUrl = product.getPreviewImage();
        } else if (Utilities.isArrayFilled(product.getImages())) {
          imageUrl = product.getImages()[0];
        } else if (Utilities.isArrayFilled(product.getMobileImages())) {
          imageUrl = product.getMobileImages()[0];
        }

        // With no URL found, null is passed explicitly instead of leaving the previous URL in
        // place.
        if (!TextUtils.isEmpty(imageUrl)) {
          downloadImageView.setImageUrlIfNecessary(imageUrl);
        } else {
          downloadImageView.setImageUrl(null);
        }
      } else {
        // Set no click listener
        productView.setOnClickListener(null);

        // Visibility
        productView.setVisibility(View.INVISIBLE);
      }
    }
  }

  public ArrayList<Product> getProducts() {
    return products;
  }

  /**
   * Receives the product of a tapped cell; setProducts registers no listener on cells whose
   * product is null.
   */
  public interface ProductListItemClickListener {
    public void onProductClicked(Product product);
  }
}
