/*
 * Abstract frame-layout base for product tiles that maps a category's type to drawable resources,
 * a default title image and a header icon, which subclasses apply to their own views when filling
 * them. Subclasses must implement displayPreviewImage to choose and load their preview image.
 */
package de.velsaren.android.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.velsaren.android.R;
import de.velsaren.android.data.Category;

public abstract class AbstractProductDetailView extends FrameLayout {
	
	public AbstractProductDetailView(Context context) {
		super(context);
	}	

	/**
	 * Passes null to the overload, so the result is always the hottopic image.
	 */
	public int getDefaultTitleImageResId () {
		return getDefaultTitleImageResId(null);
	}
	
	/**
	 * Types are tested in a fixed order; NEWCOMER and SPECIALS share the entdecker image, and a
	 * null category or any type not listed gets the hottopic image.
	 */
	public int getDefaultTitleImageResId ( Category category ) {
		int resId;
		
		if ( category != null ) {
			if (Category.CategoryType.PROMOTION.equals(category.getCategoryType()))
				resId = R.drawable.default_title_image_promotion;
			else if ( Category.CategoryType.BESTSELLER.equals(category.getCategoryType()) )
				resId = R.drawable.default_title_image_beststeller;
			else if ( Category.CategoryType.NEWCOMER.equals(category.getCategoryType()) || Category.CategoryType.SPECIALS.equals(category.getCategoryType()) )
				resId = R.drawable.default_title_image_entdecker;
			else if ( Category.CategoryType.SETS.equals(category.getCategoryType()) )
				resId = R.drawable.default_title_image_sets;
			else if ( Category.CategoryType.WELCOME.equals(category.getCategoryType()) )
				resId = R.drawable.default_title_image_welcome;
			else
				resId = R.drawable.default_title_image_hottopic;
		} else {
			resId = R.drawable.default_title_image_hottopic;
		}
		
		return resId;
	}

	/**
	 * The category must not be null, since its type is read at once. The name is compared with
	 * "sommerweine", ignoring case, only after every type test fails. An unmatched category clears
	 * the bitmap and sets the icon GONE, so an icon from an earlier call is not left showing and
	 * takes no space.
	 */
	public void setProductIconByCategory(Category category, ImageView ivIcon) {
		if (Category.CategoryType.PROMOTION.equals(category.getCategoryType())) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.main_icon_promotion);
		} else if (Category.CategoryType.BESTSELLER.equals(category.getCategoryType())) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.main_icon_bestseller);
		} else if (Category.CategoryType.NEWCOMER.equals(category.getCategoryType())
				|| Category.CategoryType.SPECIALS.equals(category.getCategoryType())) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.main_icon_entdeckungen);
		} else if (Category.CategoryType.SETS.equals(category.getCategoryType())) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.main_icon_sets);
		} else if (Category.CategoryType.WELCOME.equals(category.getCategoryType())) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.main_icon_welcome);
		} else if ("sommerweine".equalsIgnoreCase(category.getName())) {
			ivIcon.setVisibility(View.VISIBLE);
			ivIcon.setImageResource(R.drawable.main_icon_sommerweine);
		} else {
			ivIcon.setImageBitmap(null);
			ivIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Each subclass decides here which URL its preview image loads.
	 */
	public abstract void displayPreviewImage();
}
