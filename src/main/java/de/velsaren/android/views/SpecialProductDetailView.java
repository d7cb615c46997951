/*
 * Shows a promotional tile in one of two modes, an app-only special offer or a welcome category,
 * and opens the product overview screen with that data when tapped. Each setter switches mode by
 * storing its value and clearing the other one, restyles the headline, text and button, then calls
 * displayPreviewImage. The constructor chooses between two layouts, one for a single tablet view,
 * and both must provide the same view ids.
 */
package de.velsaren.android.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.activities.SingleFragmentActivity;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.utils.Utilities;

public class SpecialProductDetailView extends AbstractProductDetailView {
  /**
   * After either setter runs, at most one of these two fields is non-null; both start null.
   */
  private ProductOverview specialOffer = null;
  private Category welcomeCategory = null;
  private DownloadImageView divPreviewImage;
  private TextView tvHeadline;
  private TextView tvTitle;
  private TextView tvButton;

  public SpecialProductDetailView(Context context, boolean singleTabletView) {
    super(context);
    // Decide what layout to be used
    if (singleTabletView) {
      LayoutInflater.from(getContext()).inflate(R.layout.view_special_product_detail_singletablet, this, true);
    } else {
      LayoutInflater.from(getContext()).inflate(R.layout.view_special_product_detail, this, true);
    }

    tvHeadline = (TextView) findViewById(R.id.tv_headline);
    tvTitle = (TextView) findViewById(R.id.tv_title);
    tvButton = (TextView) findViewById(R.id.tv_button);

    divPreviewImage = (DownloadImageView) findViewById(R.id.div_preview_image);
    divPreviewImage.setCustomScaleType(
        DownloadImageView.CustomScaleType.FIT_HEIGHT_CROP_WIDTH_CENTER_HORIZONTAL);

    setForeground(ResourcesCompat.getDrawable(getResources(),
        R.drawable.selector_transparent_pressed, null));

    // Both extras are always sent, and the one for the inactive mode is null.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), SingleFragmentActivity.class);
        intent.putExtra("single_fragment_type",
            SingleFragmentActivity.SingleFragmentType.PRODUCT_OVERVIEW);
        intent.putExtra("category", welcomeCategory);
        intent.putExtra("special_offer", specialOffer);
        getContext().startActivity(intent);
      }
    });
  }

  public void setSpecialOffer(ProductOverview specialOffer) {
    this.specialOffer = specialOffer;
    this.welcomeCategory = null;

    tvHeadline.setText(R.string.exclusive_for_app_users);
    tvHeadline.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
        R.drawable.ic_appdeal, null), null, null, null);

    // The string resource is parsed as HTML, so any markup in it shows as styled text.
    tvTitle.setText(Html.fromHtml(getResources().getString(R.string.see_offers_before_all_others)));

    // Uses the no-argument defaults, since an offer has no category to choose them by.
    divPreviewImage.setDefaults(getDefaultTitleImageResId());

    // Offer mode uses an outlined shape with green text, and welcome mode uses a solid green
    // background with white text. Each setter sets all three button properties, so switching modes
    // leaves none of the other mode's styling behind.
    tvButton.setText(R.string.see_now);
    tvButton.setBackgroundResource(R.drawable.shape_green_rectangle);
    tvButton.setTextColor(getResources().getColor(R.color.green));

    displayPreviewImage();
  }

  public void setWelcomeCategory(Category welcomeCategory) {
    this.welcomeCategory = welcomeCategory;
    this.specialOffer = null;

    tvHeadline.setText(R.string.great_welcome_offers);
    tvHeadline.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
        R.drawable.ic_present, null), null, null, null);

    tvTitle.setText(Html.fromHtml(getResources().getString(R.string.benefit_10_days)));

    divPreviewImage.setDefaults(getDefaultTitleImageResId(welcomeCategory));

    tvButton.setText(R.string.lets_go);
    tvButton.setBackgroundResource(R.color.green);
    tvButton.setTextColor(getResources().getColor(R.color.white));

    displayPreviewImage();
  }

  @Override
  public void displayPreviewImage() {
    // An offer with products shows its first product's preview image; otherwise, in welcome mode,
    // the cached overview decides. An offer without products falls through to the welcome check,
    // which fails because the welcome category was cleared, so the image is left unchanged.
    if (specialOffer != null && Utilities.isArrayFilled(specialOffer.getProducts())) {
      Product firstProduct = specialOffer.getProducts()[0];
      divPreviewImage.setImageUrlIfNecessary(firstProduct.getPreviewImage());
    } else if (welcomeCategory != null) {
      // Reads from the cache only. With no cached overview the image stays as it is, while a
      // cached overview without products shows the defaults that setWelcomeCategory set.
      ProductOverview productOverview = DataProvider.getInstance().getCachedProductOverview(
          welcomeCategory.getName());

      if (productOverview != null) {
        if (Utilities.isArrayFilled(productOverview.getProducts())) {
          Product firstProduct = productOverview.getProducts()[0];
          divPreviewImage.setImageUrlIfNecessary(firstProduct.getPreviewImage());
        } else {
          divPreviewImage.displayDefaults();
        }
      }
    }
  }

}
