/*
 * Shows a paged product search limited by a price range picked on a range seek bar in the list
 * header. reloadData asks for the next page after currentPagination, and the paging list appends
 * each answer. Moving the seek bar cancels any pending request, clears the pagination and the
 * items, and starts again at page 1. ListAdapter groups the flat product list into rows of a
 * resource-defined column count. Orientation changes rebuild the adapter and scroll back to the
 * first product that was visible.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.Pagination;
import de.velsaren.android.data.PaginationProducts;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.views.PagingListView;
import de.velsaren.android.views.ProductDetailListItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterActivity extends BaseActivity implements ProductDetailListItemView.ProductListItemClickListener {

    private ListAdapter listAdapter;
    private RangeSeekBar<Integer> rangeSeekBar;
    private PagingListView pagingListView;
    /** Manager of the latest page request; a new price range cancels it so its answer is dropped. */
    private NetworkManager networkManager;

    /**
     * Null means no page has loaded for the current price range yet, which makes the next request
     * page 1 and shows the global activity indicator.
     */
    private Pagination currentPagination = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // set the content view
        setContentView(R.layout.activity_filter);

        pagingListView = (PagingListView) findViewById(R.id.paging_list_view);

        // seek bar
        View headerView = getLayoutInflater().inflate(R.layout.view_filter_header, null);
        rangeSeekBar = (RangeSeekBar<Integer>) headerView.findViewById(R.id.range_seek_bar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // A new price range starts paging again from the first page with an empty list, and
                // an answer still pending for the old range is dropped.
                if (networkManager != null) {
                    networkManager.cancel();
                }
                currentPagination = null;
                listAdapter.removeAllItems();
                reloadData();
            }
        });
        pagingListView.addHeaderView(headerView);

        listAdapter = new ListAdapter();
        pagingListView.setAdapter(listAdapter);
        pagingListView.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                reloadData();
            }
        });

        reloadData();
    }

    @Override
    public void doOnOrientationChange() {
        // The first child row's first product marks the scroll position to restore once the
        // adapter has been rebuilt.
        Product firstVisibleProduct = null;
        if (pagingListView.getChildCount() > 0 &&
                pagingListView.getChildAt(0) instanceof ProductDetailListItemView) {
            ProductDetailListItemView currentView = (ProductDetailListItemView) pagingListView.getChildAt(0);
            ArrayList<Product> firstVisibleProducts = currentView.getProducts();
            if (firstVisibleProducts != null && firstVisibleProducts.size() > 0) {
                firstVisibleProduct = firstVisibleProducts.get(0);
            }
        }
        pagingListView.setAdapter(null);
        List<Product> items = new ArrayList<Product>();
        if (listAdapter != null) {
            items = listAdapter.getItems();
        }
        // A new adapter holding the same items makes the list regroup its rows with the column
        // count the resources give now.
        listAdapter = new ListAdapter(items);
        pagingListView.setAdapter(listAdapter);
        // Only products with a positive id are searched for; otherwise the list starts at the top.
        if (firstVisibleProduct != null && firstVisibleProduct.getProductId() > 0) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                boolean found = false;
                ArrayList<Product> products = listAdapter.getItem(i);
                for (Product product : products) {
                    if (product != null && product.getProductId() == firstVisibleProduct.getProductId()) {
                        // Adds one because the seek-bar header view takes list position 0.
                        pagingListView.setSelection(i + 1);
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
    }

    /**
     * Requests one page of ten products in the current price range, and only when logged in. With
     * nothing loaded the page is 1; after page 2 of 5 it is 3.
     */
    private void reloadData() {
        // only reload data when user is logged in
        if (AppPreferences.getInstance().isLoggedIn(this)) {
            // get the page
            int currentPage = 0;
            if (currentPagination != null) {
                currentPage = currentPagination.getActPage();
            }
            currentPage++;

            // The first page shows the global activity indicator and hides the list's own loading
            // view, and later pages do the opposite.
            final boolean showGlobalActivity = currentPagination == null;

            pagingListView.setLoadingViewVisible(!showGlobalActivity);

            // search path
            String searchPath = "/search?attributes=1&price_from="
                    + String.valueOf(rangeSeekBar.getSelectedMinValue())
                    + "&price_to="
                    + String.valueOf(rangeSeekBar.getSelectedMaxValue())
                    + "&page=" + currentPage + "&page_size=10";
            pagingListView.setIsLoading(true);

            // execute the request
            networkManager = new NetworkManager(this);
            networkManager.setHideActivityIndicator(!showGlobalActivity);
            NetworkRequest networkRequest = new NetworkRequest<PaginationProducts>(
                    PaginationProducts.class,
                    searchPath,
                    NetworkRequest.HttpMethod.GET,
                    getString(R.string.search_is_performed),
                    new OnNetworkRequestCompletedListener<PaginationProducts>() {
                        @Override
                        public void onNetworkRequestCompleted( NetworkResponse<PaginationProducts> networkResponse) {
                            pagingListView.setIsLoading(false);

                            PaginationProducts paginationProducts = networkResponse.getResponseObject();
                            // A null response only clears the loading flag and leaves
                            // currentPagination unchanged, so the next load asks for the same page
                            // again.
                            if (paginationProducts != null) {
                                // hasMoreItems compares the returned page with the page count.
                                // Page 3 of 5 keeps paging, and page 5 of 5 stops it.
                                currentPagination = paginationProducts.getPagination();

                                boolean hasMoreItems = currentPagination.getActPage() < currentPagination.getNumberPages();
                                List<Product> newItems = Arrays.asList(paginationProducts.getProducts());

                                pagingListView.onFinishLoading(hasMoreItems, newItems);
                            }
                        }
                    });
            networkManager.doHttpRequest(networkRequest);
        }
    }

    @Override
    public void onProductClicked(Product product) {
        // The detail screen gets every loaded product plus the clicked one's index, so it can move
        // between them. If the product is not found by equals, nothing opens.
        ProductOverview productOverview = new ProductOverview();
        productOverview.setProducts(listAdapter.getItems().toArray(new Product[listAdapter.getItems().size()]));

        // find the product
        int productIndex = -1;
        for (int i = 0; i < productOverview.getProducts().length; i++) {
            if (product.equals(productOverview.getProducts()[i])) {
                productIndex = i;
                break;
            }
        }

        if (productIndex > -1) {
            // start the product detail activity
            Intent intent = new Intent(FilterActivity.this, ProductDetailActivity.class);
            intent.putExtra("product_index", productIndex);
            intent.putExtra("product_overview", productOverview);
            startActivity(intent);
        }
    }

    private class ListAdapter extends PagingListView.PagingBaseAdapter<Product> {

        public ListAdapter() {
        }

        public ListAdapter(List<Product> items) {
            super(items);
        }

        @Override
        public int getCount() {
            // Number of rows, rounded up. For example, 7 products in 2 columns give ceil(3.5) = 4
            // rows.
            return (int) Math.ceil(items.size() / ((double)
                    getResources().getInteger(R.integer.product_list_column_count)));
        }

        @Override
        public ArrayList<Product> getItem(int position) {
            // A row covers the product indices from position times the column count up to, but not
            // including, the next row's start. With 7 products and 2 columns, row 3 covers indices
            // 6 and 7.
            int fromIndex = position * getResources().getInteger(R.integer.product_list_column_count);
            int toIndex = fromIndex + getResources().getInteger(R.integer.product_list_column_count);
            ArrayList<Product> products = new ArrayList<Product>();
            for (int i = fromIndex; i < toIndex; i++) {
                // fill in empty products when not found
                Product product = (i < items.size()) ? items.get(i) : null;
                products.add(product);
            }
            return products;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
           if (convertView == null) {
                convertView = new ProductDetailListItemView(FilterActivity.this);
           }
            ProductDetailListItemView listItemView = (ProductDetailListItemView) convertView;
            // The same ProductDetailListItemView is reused and refilled for each row; product
            // clicks go back to onProductClicked.
            listItemView.setProducts(null, getItem(position), FilterActivity.this);

            return convertView;
        }
    }
}
