/*
 * Large clickable tile that stands for either a special offer or a category, never both, since
 * each setter clears the other field. A setter sets the title, the default image and the icon from
 * its source, then calls displayPreviewImage to choose the image URL. A click opens
 * SingleFragmentActivity in product-overview mode and passes both fields as extras, one of them
 * null.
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

public class LargeProductDetailView extends AbstractProductDetailView {

	private DownloadImageView divPreviewImage;
	private ImageView ivIcon;
	private AutoResizeTextView tvTitle;
	
	private ProductOverview specialOffer = null;
	private Category category = null;
	
	public LargeProductDetailView(Context context) {
		super(context);
		
		LayoutInflater.from(getContext()).inflate(R.layout.view_large_product_detail, this, true);
		
		ivIcon = (ImageView) findViewById(R.id.image_view);
		tvTitle = (AutoResizeTextView) findViewById(R.id.tv_title);
		tvTitle.setMinTextSize(Constants.DP_8);
		divPreviewImage = (DownloadImageView) findViewById(R.id.div_preview_image);
		// The image is scaled to the tile's height and aligned right, so the left side of a wider
		// image is cut off. For example, a 200×100 image in a 600×400 tile scales by 4 to 800 wide
		// and shifts left by 200.
		divPreviewImage.setCustomScaleType( DownloadImageView.CustomScaleType.FIT_HEIGHT_CROP_WIDTH_ALIGN_RIGHT );
		
		setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.selector_transparent_pressed, null));
		
		// The listener reads the fields when clicked, so it always uses whichever setter ran last.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), SingleFragmentActivity.class);
				intent.putExtra("single_fragment_type", SingleFragmentActivity.SingleFragmentType.PRODUCT_OVERVIEW);
				intent.putExtra("category", category);
				intent.putExtra("special_offer", specialOffer);
				getContext().startActivity(intent);
			}
		} );		
	}
	
	/**
	 * The no-argument default is the hottopic image, while the icon is always the promotion one.
	 * Defaults are set before the preview loads, so a missing or failed URL shows them.
	 */
	public void setSpecialOffer ( ProductOverview specialOffer ) {
		this.specialOffer = specialOffer;
		this.category = null;
		
		tvTitle.setText(R.string.menu_special_offer);
		divPreviewImage.setDefaults(getDefaultTitleImageResId());
		displayPreviewImage();
		
		ivIcon.setVisibility(View.VISIBLE);
		ivIcon.setImageResource(R.drawable.main_icon_promotion);
	}
	
	/**
	 * The category must not be null, since its translation is read at once.
	 */
	public void setCategory ( Category category ) {
		this.category = category;
		this.specialOffer = null;
		
		tvTitle.setText(category.getTranslation());
		divPreviewImage.setDefaults(getDefaultTitleImageResId(category));
		setProductIconByCategory(category, ivIcon);
		
		displayPreviewImage();
	}
	
	@Override
	public void displayPreviewImage() {
		if ( specialOffer != null && Utilities.isArrayFilled(specialOffer.getProducts()) ) {
			Product firstProduct = specialOffer.getProducts()[0];
			
			String imageUrl = null;
			if ( Utilities.isArrayFilled(firstProduct.getMobileThumbnails()) )
				imageUrl = firstProduct.getMobileThumbnails()[0];
			else if ( Utilities.isArrayFilled(firstProduct.getMobileImages()) )
				imageUrl = firstProduct.getMobileImages()[0];
			
			divPreviewImage.setImageUrlIfNecessary(imageUrl);
		} else if ( category != null ){
			String imageUrl = category.getImagePath();
			// Only cached data is read here, and nothing is fetched. Until an overview is cached,
			// the category's own image path is used; calling this method again after caching
			// switches to the first product's image.
			ProductOverview productOverview = DataProvider.getInstance().getCachedProductOverview(category.getName());
			if ( productOverview != null && Utilities.isArrayFilled(productOverview.getProducts()) ) {
				Product firstProduct = productOverview.getProducts()[0];
				
				if ( Utilities.isArrayFilled(firstProduct.getMobileThumbnails()) )
					imageUrl = firstProduct.getMobileThumbnails()[0];
				else if ( Utilities.isArrayFilled(firstProduct.getMobileImages()) )
					imageUrl = firstProduct.getMobileImages()[0];
			}

			divPreviewImage.setImageUrlIfNecessary(imageUrl);
		}
	}
}
