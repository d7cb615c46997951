/*
 * Shows a compact tile for one product category with its translated name, a category icon and a
 * preview image, and opens the category's product overview in SingleFragmentActivity when tapped.
 * setCategory stores the category and fills the tile. displayPreviewImage then picks the image,
 * and it prefers a picture of the first product already cached for that category over the
 * category's own image path.
 */
package de.velsaren.android.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import de.velsaren.android.R;
import de.velsaren.android.activities.SingleFragmentActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.utils.Utilities;

public class SmallProductDetailView extends AbstractProductDetailView {
  private ImageView ivIcon;
  private AutoResizeTextView tvTitle;
  private DownloadImageView divPreviewImage;

  /**
   * Read by the click handler and by displayPreviewImage; stays null until setCategory is called
   * with a value.
   */
  private Category category;

  public SmallProductDetailView(Context context) {
    super(context);
    LayoutInflater.from(getContext()).inflate(R.layout.view_small_product_detail, this, true);

    ivIcon = (ImageView) findViewById(R.id.image_view);

    tvTitle = (AutoResizeTextView) findViewById(R.id.tv_title);
    tvTitle.setMinTextSize(Constants.DP_8);

    divPreviewImage = (DownloadImageView) findViewById(R.id.div_preview_image);
    divPreviewImage.setCustomScaleType(
        DownloadImageView.CustomScaleType.FIT_HEIGHT_CROP_WIDTH_CENTER_HORIZONTAL);

    setForeground(ResourcesCompat.getDrawable(getResources(),
        R.drawable.selector_transparent_pressed, null));

    // The category field is read at tap time, so the extra holds the latest setCategory value, or
    // null if none was set.
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), SingleFragmentActivity.class);
        intent.putExtra("single_fragment_type",
            SingleFragmentActivity.SingleFragmentType.PRODUCT_OVERVIEW);
        intent.putExtra("category", category);
        getContext().startActivity(intent);
      }
    });
  }

  public void setCategory(Category category) {
    this.category = category;

    // A null category is stored but leaves the title, icon and image as they were.
    if (category != null) {
      tvTitle.setText(category.getTranslation());
      divPreviewImage.setDefaults(getDefaultTitleImageResId(category));
      setProductIconByCategory(category, ivIcon);
      displayPreviewImage();
    }
  }

  /**
   * Get preview image, either from server based on category or, if there are already products, from
   * those
   */
  @Override
  public void displayPreviewImage() {
    // Needs a non-null category, which setCategory checks before calling this. The category's path
    // is only the fallback: it is replaced by the first cached product's first mobile thumbnail,
    // or else by its first mobile image, when those exist.
    String imageUrl = category.getImagePath();

    // Sync -> displays only from cache
    ProductOverview productOverview = DataProvider.getInstance().getCachedProductOverview(
        category.getName());

    if (productOverview != null) {
      if (Utilities.isArrayFilled(productOverview.getProducts())) {
        Product firstProduct = productOverview.getProducts()[0];
        if (Utilities.isArrayFilled(firstProduct.getMobileThumbnails())) {
          imageUrl = firstProduct.getMobileThumbnails()[0];
        } else if (Utilities.isArrayFilled(firstProduct.getMobileImages())) {
          imageUrl = firstProduct.getMobileImages()[0];
        }
      }
    }

    divPreviewImage.setImageUrlIfNecessary(imageUrl);
  }

}
