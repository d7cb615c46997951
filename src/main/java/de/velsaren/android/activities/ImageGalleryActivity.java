/*
 * Shows a product's mobile images as full-screen swipeable pages, which the caller chooses through
 * the "product" and "category" extras. Each page loads one image URL, shows the product's special
 * text for the category, and has a close button that ends the screen.
 */
package de.velsaren.android.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.ModalActivity;
import de.velsaren.android.data.Product;
import de.velsaren.android.utils.Utilities;
import de.velsaren.android.views.DownloadImageView;

/**
 * Shows the product's images in a swipeable gallery.
 */
public class ImageGalleryActivity extends ModalActivity {

    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window animation is set on the window attributes before the content view is
        // attached.
        getWindow().getAttributes().windowAnimations = R.style.AppTheme_ModalWindowAnimation;

        Product product = (Product) getIntent().getSerializableExtra("product");
        String category = getIntent().getStringExtra("category");

        // set the content view
        setContentView(R.layout.activity_image_gallery);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new ImagePagerAdapter(category, product);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new Utilities.DepthPageTransformer());
    }

    public class ImagePagerAdapter extends PagerAdapter {

        private String category;
        private Product product;

        public ImagePagerAdapter(String category, Product product) {
            this.category = category;
            this.product = product;
        }

        @Override
        public int getCount() {
            // One page per mobile image, so the product and its image array must be present or the
            // count cannot be taken.
            return this.product.getMobileImages().length;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, final int position) {
            View view = getLayoutInflater().inflate(R.layout.view_image_gallery, collection, false);

            DownloadImageView downloadImageView = (DownloadImageView) view.findViewById(R.id.div);
            TextView tvCountdownText = (TextView) view.findViewById(R.id.tv_countdown_text);
            downloadImageView.setImageUrl(this.product.getMobileImages()[position]);
            // Fills the countdown text view through the shared helper for the given category and
            // product, with no view passed as its first argument.
            Utilities.setProductSpecialViews(null, tvCountdownText, this.category, this.product);

            view.findViewById(R.id.iv_close).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            // The page view must be added to the pager here and returned as its own key;
            // isViewFromObject and destroyItem both rely on that identity.
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
