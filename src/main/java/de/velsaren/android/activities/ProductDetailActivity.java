package de.velsaren.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.PaginationProducts;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.fragments.ProductDetailFragment;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;

/**
 * Pages through the products of the "product_overview" extra, starting at "product_index", with one
 * ProductDetailFragment per product. Keeps the amount chosen per product while it is open.
 */
public class ProductDetailActivity extends BaseActivity {

    private ViewPager viewPager;
    private ProductOverview productOverview;
    private String category;
    /**
     * Amount chosen per product id; products not in it start at 1.
     */
    private final SparseIntArray preferredProductAmounts = new SparseIntArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_product_detail);

        // Required: getCount and getItem read its products with no null check.
        productOverview = (ProductOverview) getIntent().getSerializableExtra("product_overview");
        // Null unless the overview came from a category.
        category = getIntent().getStringExtra("category");
        int productIndex = getIntent().getIntExtra("product_index", 0);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ProductPagerAdapter());
        // Set after the adapter, so the pager has pages to move to.
        viewPager.setCurrentItem(productIndex);
    }

    @Override
    public void doOnOrientationChange() {
    }

    public int getPreferredProductAmount(int productId) {
        return preferredProductAmounts.get(productId, 1);
    }

    public void setPreferredProductAmount(int productId, int amount) {
        preferredProductAmounts.put(productId, amount);
    }

    /**
     * Loads the products offered instead of a sold-out one. The fragment shows its own progress
     * bar, so no progress dialog is shown.
     */
    public void loadCrosssellingProducts(int productId, OnNetworkRequestCompletedListener<PaginationProducts> listener) {
        NetworkRequest<PaginationProducts> networkRequest = new NetworkRequest<PaginationProducts>(PaginationProducts.class,
                "/product/crossselling/" + productId, NetworkRequest.HttpMethod.GET,
                getString(R.string.loading_data_undefined), listener);
        NetworkManager networkManager = new NetworkManager(this);
        networkManager.setHideActivityIndicator(true);
        networkManager.doHttpRequest(networkRequest);
    }

    /**
     * One fragment per product. The page that becomes the current one is told so once its view
     * exists, which is after finishUpdate has run the fragment transaction.
     */
    private class ProductPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Remembers the current page to detect a change. fragmentToSelect holds it only until it
         * has been told.
         */
        private Fragment primaryFragment;
        private ProductDetailFragment fragmentToSelect;

        public ProductPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // A fragment per page. The product and category reach it through newInstance.
            return ProductDetailFragment.newInstance(category, productOverview.getProducts()[position]);
        }

        @Override
        public int getCount() {
            return productOverview.getProducts().length;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called on every layout pass; only a change of the current page counts.
            if (object != primaryFragment) {
                primaryFragment = (Fragment) object;
                // Every page comes from getItem, so each one is a ProductDetailFragment.
                fragmentToSelect = (ProductDetailFragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);

            // If the new page has no view yet, fragmentToSelect stays set and a later finishUpdate
            // tells it.
            if (fragmentToSelect != null && fragmentToSelect.getView() != null) {
                final ProductDetailFragment fragment = fragmentToSelect;
                // Cleared before posting, so each selection is delivered once.
                fragmentToSelect = null;
                // Posted, so the fragment changes its views after the current layout pass.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // The page may have been removed, or the activity left, before the post
                        // runs.
                        if (fragment.isAdded()) {
                            fragment.onFragmentSelected(ProductDetailActivity.this);
                        }
                    }
                });
            }
        }
    }
}
