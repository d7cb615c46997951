/*
 * Shows products in a ListView whose rows each hold several products, taken from one of three
 * sources: a special offer, a category or the last-seen products. Each newInstance factory puts
 * one source in the argument bundle. onCreateView reads it back, builds a header for it, attaches
 * the adapter and calls revalidateData, which shows cached or passed data or, for an uncached
 * category, fetches it. Pull-to-refresh goes through loadData(false) to fetch again from the
 * server or re-read preferences. Row views report taps to onProductClicked, which opens the detail
 * screen with the whole overview and the tapped product's index.
 */
package de.velsaren.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.activities.ProductDetailActivity;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.views.ProductDetailListItemView;

import java.util.ArrayList;

public class ProductOverviewFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        ProductDetailListItemView.ProductListItemClickListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private ListAdapter listAdapter;

    // Passed products overview lists. Where to fetch data from
    private ProductOverview specialOffer;
    /**
     * Each factory sets only one argument key, so after onCreateView at most one of these three is
     * non-null; every branching method tests them to pick its source.
     */
    private Category category;
    private ProductOverview lastSeenProducts;

    /**
     * The framework recreates fragments through this empty constructor, so the source has to
     * travel in the argument bundle set by the factories, not in constructor parameters.
     */
    public ProductOverviewFragment() {

    }

    // Special offer
    public static ProductOverviewFragment newInstance(
            ProductOverview specialOffer) {
        ProductOverviewFragment productOverviewFragment = new ProductOverviewFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreateView; an unmatched key just reads back as
        // null there.
        bundle.putSerializable("special_offer", specialOffer);
        productOverviewFragment.setArguments(bundle);

        return productOverviewFragment;
    }

    // Category
    public static ProductOverviewFragment newInstance(Category category) {
        ProductOverviewFragment productOverviewFragment = new ProductOverviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("category", category);
        productOverviewFragment.setArguments(bundle);

        return productOverviewFragment;
    }

    // Last seen
    public static ProductOverviewFragment newInstance() {
        ProductOverviewFragment productOverviewFragment = new ProductOverviewFragment();
        Bundle bundle = new Bundle();
        // Takes a snapshot of the last-seen list at creation time; loadData re-reads preferences
        // when the user refreshes.
        bundle.putSerializable("last_seen_products", AppPreferences
                .getInstance().getLastSeenProducts());
        productOverviewFragment.setArguments(bundle);

        return productOverviewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keys the chosen factory did not set read back as null, which leaves the other two
        // sources unset.
        specialOffer = (ProductOverview) getArguments().getSerializable(
                "special_offer");
        category = (Category) getArguments().getSerializable("category");
        lastSeenProducts = (ProductOverview) getArguments().getSerializable(
                "last_seen_products");

        View view = inflater.inflate(R.layout.fragment_product_overview,
                container, false);

        this.swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.srl);
        this.listView = (ListView) view.findViewById(R.id.list_view);

        // Header view
        View headerView = getActivity().getLayoutInflater().inflate(
                R.layout.view_product_list_header, listView, false);
        TextView tvTitle = (TextView) headerView.findViewById(R.id.tv_title);
        TextView tvDescription = (TextView) headerView
                .findViewById(R.id.tv_description);

        // Only the category header shows a description; the other two sources hide it and show a
        // fixed menu title.
        if (specialOffer != null) {
            tvTitle.setText(getString(R.string.menu_special_offer));
            tvDescription.setVisibility(View.GONE);
        } else if (category != null) {
            tvTitle.setText(category.getTranslation());
            tvDescription.setText(category.getShortDescription());
        } else if (lastSeenProducts != null) {
            tvTitle.setText(getString(R.string.menu_last_seen));
            tvDescription.setVisibility(View.GONE);
            BaseApplication.getInstance().trackLastSeenProductsEnteredEvent();
        }

        // Added before setAdapter because older platform versions reject header views added after
        // an adapter is set.
        listView.addHeaderView(headerView);

        // Adapter
        listAdapter = new ListAdapter();
        listView.setAdapter(listAdapter);

        swipeRefreshLayout.setOnRefreshListener(this);

        // Data
        revalidateData();

        return view;
    }

    /**
     * Remembers the first product in the top visible row and rebuilds the adapter on the same
     * overview, so rows regroup by the column count for the new orientation. It then scrolls back
     * to the row holding that product. Example: with 2 columns, flat index 5 sits in row 2; with 3
     * columns it sits in row 1, so setSelection(2), counting the header.
     */
    @Override
    public void doOnOrientationChange() {
        // Save first visible element
        Product firstVisibleProduct = null;
        // Child 0 may be the header, which is not a row view; then nothing is saved and the list
        // starts at the top.
        if (listView.getChildCount() > 0
                && listView.getChildAt(0) instanceof ProductDetailListItemView) {
            ProductDetailListItemView currentView = (ProductDetailListItemView) listView
                    .getChildAt(0);
            ArrayList<Product> firstVisibleProducts = currentView.getProducts();
            if (firstVisibleProducts != null && firstVisibleProducts.size() > 0) {
                firstVisibleProduct = firstVisibleProducts.get(0);
            }
        }

        // Setup new list data adapter
        listView.setAdapter(null);
        // Keeps the loaded overview, so the rebuild needs no network request; a null overview just
        // gives an empty list.
        ProductOverview productOverview = null;
        if (listAdapter != null) {
            productOverview = listAdapter.productOverview;
        }
        // A fresh adapter makes the ListView query getCount and getItem again, so the rows are
        // grouped with the current column count.
        listAdapter = new ListAdapter(productOverview);
        listView.setAdapter(listAdapter);

        // Restore first visible element
        if (firstVisibleProduct != null
                && firstVisibleProduct.getProductId() > 0) {
            // Linear search row by row, matching on product id instead of object identity;
            // products with id 0 or less are never searched for.
            for (int i = 0; i < listAdapter.getCount(); i++) { // Iterate over
                // rows
                boolean found = false;
                ArrayList<Product> products = listAdapter.getItem(i);
                for (Product product : products) { // Iterate over columns
                    if (product != null
                            && product.getProductId() == firstVisibleProduct
                            .getProductId()) {
                        listView.setSelection(i + 1); // plus one because of
                        // header view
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
     * Categories use the DataProvider cache keyed by category name and only fetch, with the global
     * indicator, on a cache miss. Special offer and last seen show their passed data with no
     * request.
     */
    public void revalidateData() {
        if (category != null) {
            ProductOverview cachedProductOverview = DataProvider.getInstance()
                    .getCachedProductOverview(category.getName());
            if (cachedProductOverview != null) {
                displayData(cachedProductOverview);
            } else {
                loadData(true);
            }
        } else if (specialOffer != null) {
            displayData(specialOffer);
        } else if (lastSeenProducts != null) {
            displayData(lastSeenProducts);
        }
    }

    private void displayData(ProductOverview productOverview) {
        listAdapter.setProductOverview(productOverview);
    }

    /**
     * With true the NetworkManager shows its own indicator and the swipe spinner stays off. With
     * false, from pull-to-refresh, the swipe spinner shows and the manager's indicator is hidden.
     * Each branch stops the spinner once its result arrives.
     */
    private void loadData(boolean showGlobalActivityIndicator) {
        if (!showGlobalActivityIndicator) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (category != null) { // If we have a category. We are loading the
            // data
            // for the category section
            String url = "/product/category/" + category.getName();

            int customerId = AppPreferences.getInstance().getCustomerId(
                    getActivity());
            // The id is appended only when positive; for example id 42 gives
            // "/product/category/<name>?customer_id=42".
            if (customerId > 0) {
                url += "?customer_id=" + customerId;
            }

            NetworkManager networkManager = new NetworkManager(
                    getBaseActivity());
            networkManager
                    .setHideActivityIndicator(!showGlobalActivityIndicator);
            networkManager
                    .doHttpRequest(new NetworkRequest<ProductOverview>(
                            ProductOverview.class, url,
                            NetworkRequest.HttpMethod.GET, getString(
                            R.string.loading_data,
                            category.getTranslation()),
                            new OnNetworkRequestCompletedListener<ProductOverview>() {
                                @Override
                                public void onNetworkRequestCompleted(
                                        NetworkResponse<ProductOverview> response) {
                                    // Stops the spinner before checking the result, so it also
                                    // stops when the response carries no object.
                                    if (!showGlobalActivityIndicator) {
                                        swipeRefreshLayout
                                                .setRefreshing(false);
                                    }
                                    // Only a non-null result updates the cache and the list;
                                    // otherwise the previous rows stay on screen.
                                    if (response.getResponseObject() != null) {
                                        DataProvider.getInstance()
                                                .setCachedProductOverview(
                                                        category.getName(),
                                                        response.getResponseObject());
                                        displayData(response.getResponseObject());
                                    }
                                }
                            }));
        } else if (specialOffer != null) {
            // We are loading the data for the special offer section
            NetworkRequest requestSpecials = new NetworkRequest<ProductOverview>(
                    ProductOverview.class, "/product/channel/specials",
                    NetworkRequest.HttpMethod.GET, getString(
                    R.string.loading_data,
                    getString(R.string.menu_special_offer)),
                    new OnNetworkRequestCompletedListener<ProductOverview>() {
                        @Override
                        public void onNetworkRequestCompleted(
                                NetworkResponse<ProductOverview> response) {
                            if (!showGlobalActivityIndicator) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            if (response.getResponseObject() != null) {
                                // Replaces the field so later revalidateData calls show the
                                // refreshed offer; it is also handed to DataProvider.
                                specialOffer = response.getResponseObject();
                                DataProvider.getInstance().setSpecialOffer(
                                        specialOffer);
                                displayData(specialOffer);
                            }
                        }
                    });

            NetworkManager networkManager = new NetworkManager(
                    getBaseActivity());
            networkManager
                    .setHideActivityIndicator(!showGlobalActivityIndicator);
            networkManager.doHttpRequest(requestSpecials);
        } else if (lastSeenProducts != null) {
            // We are loading the data for the last seen section
            lastSeenProducts = AppPreferences.getInstance()
                    .getLastSeenProducts();
            displayData(lastSeenProducts);
            if (!showGlobalActivityIndicator) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    /**
     * Finds the tapped product's position in the flat product array using equals; that is the
     * index passed on, not the row number. A product that is not found opens nothing.
     */
    @Override
    public void onProductClicked(Product product) {
        int index = -1;
        for (int i = 0; i < listAdapter.productOverview.getProducts().length; i++) {
            if (product.equals(listAdapter.productOverview.getProducts()[i])) {
                index = i;
                break;
            }
        }

        if (index > -1) {
            if (lastSeenProducts != null) {
                BaseApplication.getInstance()
                        .trackLastSeenProductClickedEvent();
            }

            String categoryName = null;
            if (category != null) {
                categoryName = category.getName();
            }
            Intent intent = new Intent(getActivity(),
                    ProductDetailActivity.class);
            intent.putExtra("product_index", index);
            intent.putExtra("product_overview", listAdapter.productOverview);
            // Null for the special-offer and last-seen sources, which have no category.
            intent.putExtra("category", categoryName);
            startActivity(intent);
        }
    }

    /**
     * Groups the overview's flat product array into rows of product_list_column_count entries
     * each.
     */
    private class ListAdapter extends BaseAdapter {

        /**
         * Null until data arrives; getCount treats null as an empty list.
         */
        private ProductOverview productOverview;

        public ListAdapter() {

        }

        public ListAdapter(ProductOverview productOverview) {
            this.productOverview = productOverview;
        }

        public void setProductOverview(ProductOverview productOverview) {
            this.productOverview = productOverview;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Also returns 0 while the fragment is detached, because getResources needs an
            // attached fragment.
            if (!(productOverview == null
                    || productOverview.getProducts() == null
                    || getActivity() == null || !isAdded())) {
                // Rounds up so a partly filled last row still counts: 7 products in 3 columns
                // gives ceil(7/3) = 3 rows.
                return (int) Math
                        .ceil((double) (productOverview.getProducts().length)
                                / getResources().getInteger(
                                R.integer.product_list_column_count));
            } else {
                return 0;
            }
        }

        @Override
        public ArrayList<Product> getItem(int position) {
            // Row p covers flat indexes p*c up to p*c+c-1, padded with null past the array end, so
            // every row has exactly c entries. Example: 7 products, c = 3, row 2 gives [product 6,
            // null, null].
            int loopStart = position
                    * getResources().getInteger(
                    R.integer.product_list_column_count);
            int loopEnd = loopStart
                    + getResources().getInteger(
                    R.integer.product_list_column_count);
            ArrayList<Product> products = new ArrayList<Product>();
            for (int i = loopStart; i < loopEnd; i++) {
                products
                        .add(i < productOverview.getProducts().length ? productOverview
                                .getProducts()[i]
                                : null);
            }
            return products;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is created only when the list has none to recycle; a recycled one is
            // re-bound by setProducts below.
            if (convertView == null) {
                convertView = new ProductDetailListItemView(getActivity());
            }

            // set data
            ProductDetailListItemView listItemView = (ProductDetailListItemView) convertView;
            // Passes the fragment as the click listener, so taps on any product in the row reach
            // onProductClicked.
            listItemView.setProducts(
                    category != null ? category.getName() : null,
                    getItem(position), ProductOverviewFragment.this);
            return convertView;
        }
    }
}
