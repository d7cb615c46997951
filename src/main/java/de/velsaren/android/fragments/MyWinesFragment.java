/*
 * Shows the logged-in customer's wine cellar as a paged, sortable product grid inside a
 * PagingListView. The header view carries a sorting spinner whose first entry is a disabled
 * caption. Selecting an entry resets the paging state and calls reloadData, which requests the
 * next page of ten products for the chosen sort key and hands the result to the list. ListAdapter
 * groups the flat product list into rows of a resource-defined column count, and an orientation
 * change rebuilds it and scrolls back to the first visible product. Clicking a product opens its
 * detail screen, and an OK result from there reloads the list from page 1.
 */
package de.velsaren.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.activities.MainActivity;
import de.velsaren.android.activities.SingleFragmentActivity;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.data.Pagination;
import de.velsaren.android.data.PaginationProducts;
import de.velsaren.android.data.Product;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.views.PagingListView;
import de.velsaren.android.views.ProductDetailListItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MyWinesFragment hosts a spinner and a list. Each list row is a
 * ProductDetailListItemView showing one product per column.
 */
public class MyWinesFragment extends BaseFragment implements View.OnClickListener, ProductDetailListItemView.ProductListItemClickListener {

    /**
     * Identifies the product detail screen in onActivityResult; only results carrying this code
     * can trigger a reload.
     */
    private static final int REQUEST_CODE_PRODUCT_DETAIL = 100;

    /**
     * MyWinesFragment is created by calling its constructor.
     */
    public static MyWinesFragment newInstance() {
        return new MyWinesFragment();
    }

    /**
     * Paging state of the last successful response; null means no page is loaded, so reloadData
     * asks for page 1 and uses the global activity indicator instead of the list's loading footer.
     */
    private Pagination currentPagination;
    private PagingListView pagingListView;
    private Spinner headerSpinner ;
    private View noDataView ;
    private SpinnerAdapter spinnerAdapter;
    private ListAdapter listAdapter;
    /** Manager of the latest page request; a new sorting cancels it so its answer is dropped. */
    private NetworkManager networkManager;

    public MyWinesFragment() {
        currentPagination = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_my_wines, container, false);

        pagingListView = (PagingListView) result.findViewById(R.id.paging_list_view);

        // add header
        View header = getActivity().getLayoutInflater().inflate(R.layout.view_my_wines_header, null);
        header.findViewById(R.id.btn_discover_wines).setOnClickListener(this);

        // The no-data block lives inside the header, so it appears above the empty list once a
        // response without products makes it visible.
        noDataView = header.findViewById(R.id.ll_no_data) ;
        // headerSpinner
        headerSpinner = (Spinner) header.findViewById(R.id.dropdown_sorting);
        // Position 0 of this adapter is the caption, so the real sort entries start at position 1.
        spinnerAdapter = new SpinnerAdapter();
        headerSpinner.setAdapter(spinnerAdapter);

        headerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the sort discards all loaded rows, pagination and any answer still
                // pending for the old sorting, so the reload starts again at page 1 with the new
                // sorting.
                if (networkManager != null) {
                    networkManager.cancel();
                }
                currentPagination = null;
                listAdapter.removeAllItems();
                reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Adding the header makes it list position 0, so adapter row i sits at list position i +
        // 1, which doOnOrientationChange relies on when scrolling.
        pagingListView.addHeaderView(header);

        // set list adapter
        listAdapter = new ListAdapter();
        pagingListView.setAdapter(listAdapter);

        // set paginig listener
        pagingListView.setPagingableListener(new PagingListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Later pages continue from currentPagination, which is kept until the sorting
                // changes or a detail screen returns OK.
                reloadData();
            }
        });

        // select first item
        headerSpinner.setSelection(1);

        // The spinner was set to position 1, the first real sort key; loading is started by the
        // spinner's selection callback, not by this method.
        return result;
    }

    @Override
    public void doOnOrientationChange() {
        // Remembers the first product of the top visible row; if index 0 is the header or any
        // other non-row view, it stays null and no scrolling happens.
        Product firstVisibleProduct = null;
        if (pagingListView.getChildCount() > 0
                && pagingListView.getChildAt(0) instanceof ProductDetailListItemView) {
            ProductDetailListItemView currentView = (ProductDetailListItemView) pagingListView.getChildAt(0);
            ArrayList<Product> firstVisibleProducts = currentView.getProducts();
            if (firstVisibleProducts != null && firstVisibleProducts.size() > 0) {
                firstVisibleProduct = firstVisibleProducts.get(0);
            }
        }

        // switch out adapter
        pagingListView.setAdapter(null);
        // recreate list adapter
        List<Product> items = new ArrayList<Product>();
        if (listAdapter != null) {
            items = listAdapter.getItems();
        }
        // A new adapter over the same products reads product_list_column_count again, so the rows
        // are regrouped with the current column count.
        listAdapter = new ListAdapter(items);
        pagingListView.setAdapter(listAdapter);

        // scroll to first shown product
        if (firstVisibleProduct != null && firstVisibleProduct.getProductId() > 0) {
            // Searches the rows for the remembered product by id; ids of zero or below are never
            // matched. Example: with 3 columns, the product at index 7 is in row 2 and is selected
            // at list position 3 because of the header.
            for (int i = 0; i < listAdapter.getCount(); i++) {
                boolean found = false;
                ArrayList<Product> products = listAdapter.getItem(i);
                for (Product product : products) {
                    if (product != null && product.getProductId() == firstVisibleProduct.getProductId()) {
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


    private void reloadData() {

        // Without a logged-in customer (id not above zero) nothing is requested and the list keeps
        // its state.
        int customerId = AppPreferences.getInstance().getCustomerId(getActivity());
        // if customer is logged in
        if (customerId > 0) {

            int currentPage;
            if (currentPagination != null) {
                currentPage = currentPagination.getActPage();
            } else {
                currentPage = 0;
            }
            // Asks for one page past the last loaded one: page 1 when nothing is loaded, otherwise
            // actPage + 1, so after page 2 the request asks for page 3.
            currentPage++;

            boolean showGlobalActivity;
            if (currentPagination == null) {
                showGlobalActivity = true;
            } else {
                showGlobalActivity = false;
            }

            // The first page shows the network manager's global indicator and later pages show the
            // list's footer instead; this flag and setHideActivityIndicator below are kept
            // opposite.
            pagingListView.setLoadingViewVisible(!showGlobalActivity);

            // getItem expects a position of at least 1 because of the caption; for example,
            // position 2 yields the key "dprice".
            String sorting = spinnerAdapter.getItem(headerSpinner.getSelectedItemPosition()).value;
            // Page size is fixed at ten. Example: customer 42, page 1, sorting aprice gives
            // /winecellar/customer_id/42/limit/10/page/1/sorting/aprice.
            String url = "/winecellar/customer_id/" + customerId + "/limit/10" + "/page/" + currentPage + "/sorting/" + sorting;

            pagingListView.setIsLoading(true);

            // A fresh manager for each request; keeping the latest one in the field lets a sorting
            // change cancel just that request.
            networkManager = new NetworkManager(getBaseActivity());

            networkManager.setHideActivityIndicator(!showGlobalActivity);
            networkManager.doHttpRequest(new NetworkRequest<PaginationProducts>(PaginationProducts.class,
                    url,
                    NetworkRequest.HttpMethod.GET,
                    getString(R.string.loading_data_undefined),
                    new OnNetworkRequestCompletedListener<PaginationProducts>() {
                        @Override
                        public void onNetworkRequestCompleted(NetworkResponse<PaginationProducts> response) {
                            // stop loading
                            pagingListView.setIsLoading(false);

                            // only if the data was loaded successfully
                            PaginationProducts myWines = response.getResponseObject();
                            // When the response object is null, only the loading state ends; the
                            // list and the pagination stay as they were.
                            if (response.getResponseObject() != null) {


                                // An empty page shows the no-data block and disables the sorting
                                // spinner; the products are still passed on below as an empty
                                // list.
                                if (myWines.getProducts() == null || myWines.getProducts().length == 0) {
                                    noDataView.setVisibility( View.VISIBLE );
                                    headerSpinner.setEnabled( false );

                                }

                                currentPagination = myWines.getPagination();

                                boolean hasMoreItems = false;
                                // More pages exist while actPage < numberPages: on page 2 of 3
                                // paging stays on, while page 3 of 3 turns it off.
                                if (currentPagination.getActPage() < currentPagination.getNumberPages()) {
                                    hasMoreItems = true;
                                }
                                List<Product> newItems = myWines.getProducts() != null
                                        ? Arrays.asList(myWines.getProducts())
                                        : new ArrayList<Product>();

                                pagingListView.onFinishLoading(hasMoreItems, newItems);
                            }
                        }
                    }
                    )

            );

        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_discover_wines:
                // The discover-wines button switches the host's menu to entry 0 and does nothing
                // when the host is not MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity)getActivity()).onMenuClicked(0);
                }
                break;
        }
    }

    private class SpinnerAdapter extends BaseAdapter {

        /**
         * Labels are shown to the user; values become the sorting segment of the request URL.
         */
        private DropDownItem dropDownItems[] = new DropDownItem[] {
            new DropDownItem( getString(R.string.price_ascending), "aprice"),
            new DropDownItem( getString(R.string.price_descending), "dprice"),
            new DropDownItem( getString(R.string.availability), "avail"),
            new DropDownItem( getString(R.string.favorites), "fav"),
            new DropDownItem( getString(R.string.order_date), "datum"),
        };

        @Override
        public int getCount() {
            // One extra slot is kept for the caption at position 0, so five sort keys give a count
            // of six.
            return dropDownItems.length + 1;
        }

        @Override
        public DropDownItem getItem(int position) {
            // Shifted by one because of the caption: position 1 maps to dropDownItems[0], and
            // position 0 has no item.
            return dropDownItems[position-1];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // The caption and the currently selected key cannot be picked, so choosing the active
            // sort again cannot start another reload.
            if (position == 0) {
                return false;
            }
            else if (headerSpinner.getSelectedItemPosition() == position) {
                return false;
            }
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The closed spinner view is built once as two equal-width columns: a fixed "sorted
            // by" label, and at child index 1 the value text, which is refreshed below on every
            // call.
            if (convertView == null) {
                convertView = new LinearLayout(getActivity());
                LinearLayout linearLayout = (LinearLayout) convertView;
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);

                TextView labelView = new TextView(getActivity());
                labelView.setSingleLine(true);
                labelView.setTextAppearance(getActivity(), R.style.AppTheme_TextStyle_Standard);
                labelView.setText(R.string.sorted_by);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                linearLayout.addView(labelView, params);

                TextView valueView = new TextView(getActivity());
                valueView.setSingleLine(true);
                valueView.setTextAppearance(getActivity(), R.style.AppTheme_TextStyle_Small);
                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                linearLayout.addView(valueView, params);

            }

            // For position 0 the value text keeps whatever it showed before.
            if (position > 0) {
                DropDownItem dropDownItem = dropDownItems[position - 1];
                TextView textView = (TextView) ((LinearLayout) convertView).getChildAt(1);
                textView.setText(dropDownItem.label);
            }

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {


            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_dropdown, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.text_view);

            // position 0 is the non-selectable "sorted by" caption
            if (position == 0) {
                textView.setText(R.string.sorted_by);
                textView.setTextAppearance(getActivity(), R.style.AppTheme_TextStyle_Small);
                textView.setTextColor(getResources().getColor(R.color.grey_2));
                convertView.setTag(null);

            } else {
                textView.setTextAppearance(getActivity(), R.style.AppTheme_TextStyle_Standard);
                // The active key is shown as white text on green; other entries get grey text on a
                // transparent background, which also resets a recycled row that was highlighted
                // before.
                if (headerSpinner.getSelectedItemPosition() == position) {
                    textView.setTextColor(getResources().getColor(R.color.white));
                    convertView.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    textView.setTextColor(getResources().getColor(R.color.grey_1));
                    convertView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }

                DropDownItem dropDownItem = dropDownItems[position - 1];
                textView.setText(dropDownItem.label);
                // Real entries carry their item as the view tag, while the caption row clears its
                // tag.
                convertView.setTag(dropDownItem);
            }


            return convertView;
        }
    }

    /**
     * Pairs a display label with the sort key sent to the server; toString returns the label.
     */
    private class DropDownItem {

        public DropDownItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        /** Text. */
        String label;

        /** Value. */
        String value;

        @Override
        public String toString() {
            return label;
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
            // Counts rows, not products: the number of products divided by the column count and
            // rounded up, so 7 products in 3 columns give 3 rows.
            return (int) Math.ceil(items.size() / (double) getResources().getInteger(R.integer.product_list_column_count));
        }

        @Override
        public ArrayList<Product> getItem(int position) {
            // A row takes a slice of column-count products, and cells past the end are null; for
            // example, row 2 with 3 columns and 7 products gives [item 6, null, null].
            int start = position * getResources().getInteger(R.integer.product_list_column_count);
            int end = start + getResources().getInteger(R.integer.product_list_column_count);
            ArrayList<Product> result = new ArrayList<Product>();
            for (int i = start; i < end; i++) {
                result.add((i < items.size()) ? items.get(i) : null);
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = new ProductDetailListItemView(getActivity());
            }
            ProductDetailListItemView listItemView = (ProductDetailListItemView) convertView;
            // Each row view gets its slice of products and this fragment as click listener, which
            // leads to onProductClicked.
            listItemView.setProducts(null, getItem(position), MyWinesFragment.this);

            return convertView;
        }

    }


    @Override
    public void onProductClicked(Product product) {
        // Opens the product in SingleFragmentActivity as a product detail view; its result comes
        // back to onActivityResult under REQUEST_CODE_PRODUCT_DETAIL.
        Intent details = new Intent(getActivity(), SingleFragmentActivity.class);
        details.putExtra("single_fragment_type", SingleFragmentActivity.SingleFragmentType.PRODUCT_DETAIL_VIEW);
        details.putExtra("product", product);
        startActivityForResult(details, REQUEST_CODE_PRODUCT_DETAIL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PRODUCT_DETAIL) {
            // An OK result drops all loaded rows by installing an empty adapter and clearing the
            // pagination, so reloadData starts again at page 1 with the global indicator.
            if (resultCode == Activity.RESULT_OK) {
                currentPagination = null;
                listAdapter=new ListAdapter();
                pagingListView.setAdapter(listAdapter);
                reloadData();
            }
        }
    }
}
