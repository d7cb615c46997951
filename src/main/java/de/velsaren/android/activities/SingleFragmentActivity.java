/*
 * Hosts one fragment in fl_fragment_content, chosen either from a deep-link URI or from intent
 * extras. With a URI, shops are loaded first and parseUri turns a category host with name and
 * optional product id into an overview or detail fragment. Without one, the single_fragment_type
 * extra chooses which further extras are read. Some paths fetch a Product over the network before
 * showing anything, so the container can stay empty until the response arrives. fragmentType is
 * kept so onCreateOptionsMenu shows the base menu only on product screens, and getCurrentFragment
 * passes orientation changes to the hosted fragment.
 */
package de.velsaren.android.activities;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.OrderResponse;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.fragments.ProductDetailFragment;
import de.velsaren.android.fragments.ProductOverviewFragment;
import de.velsaren.android.fragments.WebViewFragment;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.Utilities;

public class SingleFragmentActivity extends BaseActivity {

    /**
     * Each value selects one branch in onCreate; parseUri sets only PRODUCT_OVERVIEW and
     * PRODUCT_DETAIL_VIEW.
     */
    public enum SingleFragmentType {
        PRODUCT_OVERVIEW, WEB_VIEW, PRODUCT_DETAIL_VIEW, ACCEPT_SEPA, PAYMENT
    }

    /**
     * Null until onCreate reads the extra or parseUri sets it; on the URI path it is set only
     * after shops have loaded, so a menu built before then sees null.
     */
    private SingleFragmentType fragmentType = null;
    private Button button;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setContentView(R.layout.activity_single_fragment);

        // Only the ACCEPT_SEPA branch below makes this button visible and gives it a click
        // handler.
        button = (Button) findViewById(R.id.btn);

        // URI data takes priority: when present, the extras are not read at all.
        if (getIntent().getData() != null) {
            Utilities.loadShopsIfNecessary(this, new Runnable() {
                @Override
                public void run() {
                    Uri uri = getIntent().getData();
                    parseUri(uri);
                }
            });
        } else {
            fragmentType = (SingleFragmentType) getIntent().getSerializableExtra("single_fragment_type");

            if (fragmentType.equals(SingleFragmentType.PRODUCT_OVERVIEW)) {

                final Category category = (Category) getIntent().getSerializableExtra("category");
                final ProductOverview specialOffer = (ProductOverview) getIntent().getSerializableExtra("special_offer");
                ProductOverviewFragment productOverviewFragment = null;

                // A category wins over special_offer when both are given; when neither is, no
                // fragment is added and the container stays empty.
                if (category != null) {
                    productOverviewFragment = ProductOverviewFragment.newInstance(category);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, productOverviewFragment).commitAllowingStateLoss();
                } else {
                    if (specialOffer != null) {
                        productOverviewFragment = ProductOverviewFragment.newInstance(specialOffer);
                        getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, productOverviewFragment).commitAllowingStateLoss();
                    }
                }
            } else if (fragmentType.equals(SingleFragmentType.PRODUCT_DETAIL_VIEW)) {
                ProductDetailFragment productDetailFragment = null;
                // A missing product_id reads as 0, and only ids above 0 start a request below.
                final int productId = getIntent().getIntExtra("product_id", 0);
                final Product product = (Product) getIntent().getSerializableExtra("product");
                final String category = getIntent().getStringExtra("category");

                // A Product passed in directly is shown without any network request.
                if (product != null) {
                    productDetailFragment = ProductDetailFragment.newInstance(category, product);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, productDetailFragment).commitAllowingStateLoss();
                } else {

                    if (productId > 0) {
                        final NetworkRequest<Product> networkRequest = new NetworkRequest<Product>(Product.class, "/product/" + productId, NetworkRequest.HttpMethod.GET,
                                getString(R.string.loading_data_undefined), new OnNetworkRequestCompletedListener<Product>() {

                                    @Override
                                    public void onNetworkRequestCompleted(final NetworkResponse<Product> response) {

                                        if (response.getResponseObject() != null) {
                                            ProductDetailFragment productDetailFragment = ProductDetailFragment.newInstance(category, response.getResponseObject());
                                            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, productDetailFragment).commitAllowingStateLoss();
                                        } else {
                                            // A failed load closes the activity, whereas the URI
                                            // path leaves the empty screen open.
                                            finish();
                                        }
                                    }
                                });

                        NetworkManager networkManager = new NetworkManager(this);
                        // The request is only built above; it starts here, and the fragment is
                        // added later from its callback.
                        networkManager.doHttpRequest(networkRequest);

                    }
                }
            } else if (fragmentType.equals(SingleFragmentType.WEB_VIEW)) {
                final String url = getIntent().getStringExtra("url");
                // The web view gets a URL only; ACCEPT_SEPA below passes HTML instead.
                WebViewFragment webViewFragment = WebViewFragment.newInstance(url, null);
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, webViewFragment).commitAllowingStateLoss();
            } else if (fragmentType.equals(SingleFragmentType.ACCEPT_SEPA)) {
                final String html = getIntent().getStringExtra("html");
                WebViewFragment webViewFragment = WebViewFragment.newInstance(null, html);
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, webViewFragment).commitAllowingStateLoss();

                button.setVisibility(View.VISIBLE);
                button.setText(R.string.accept);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Tapping accept returns RESULT_OK to the caller; leaving with Back
                        // instead gives the Android default result, RESULT_CANCELED.
                        setResult(RESULT_OK);
                        finish();
                    }
                });

            } else if (fragmentType.equals(SingleFragmentType.PAYMENT)) {
                OrderResponse orderResponse = (OrderResponse) getIntent().getSerializableExtra("order_response");
                // The whole order response goes to the web view fragment, rather than a URL or
                // HTML.
                WebViewFragment webViewFragment = WebViewFragment.newInstance(orderResponse);
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, webViewFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Only a host equal to "category", ignoring case, is handled. A path /red/42 gives name "red"
     * and product 42 and shows the detail view; /red alone shows the overview; an empty path or
     * any other host shows nothing.
     */
    private void parseUri(final Uri uri) {

        String categoryName = null;
        String productId = null;

        if ("category".equalsIgnoreCase(uri.getHost())) {
            if (uri.getPathSegments().size() > 0) {
                categoryName = uri.getPathSegments().get(0);
            }

            if (uri.getPathSegments().size() > 1) {
                productId = uri.getPathSegments().get(1);
            }

            if (!TextUtils.isEmpty(categoryName) && !TextUtils.isEmpty(productId)) {
                fragmentType = SingleFragmentType.PRODUCT_DETAIL_VIEW;
                final String category = categoryName;

                // The product id segment is put into the request path as it stands, as text.
                NetworkRequest<Product> networkRequest = new NetworkRequest<Product>(Product.class, "/product/" + productId, NetworkRequest.HttpMethod.GET, getString(R.string.loading_data_undefined),
                        new OnNetworkRequestCompletedListener<Product>() {
                            @Override
                            public void onNetworkRequestCompleted(final NetworkResponse<Product> response) {
                                // A null response leaves the container empty and the activity
                                // open.
                                if (response.getResponseObject() != null) {
                                    final ProductDetailFragment fragment = ProductDetailFragment.newInstance(category, response.getResponseObject());
                                    getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, fragment).commitAllowingStateLoss();
                                }
                            }
                        });
                NetworkManager networkManager = new NetworkManager(this);
                networkManager.doHttpRequest(networkRequest);
            } else {
                if (!TextUtils.isEmpty(categoryName)) {
                    fragmentType = SingleFragmentType.PRODUCT_OVERVIEW;
                    final String category = categoryName;
                    // Main data is loaded before the category is looked up by name; an unknown
                    // name leaves the screen empty.
                    DataProvider.getInstance().loadMainData(this, new Runnable() {
                        @Override
                        public void run() {
                            Category cat = DataProvider.getInstance().getCategoryByName(category);
                            if (cat != null) {
                                ProductOverviewFragment productOverviewFragment = ProductOverviewFragment.newInstance(cat);
                                getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, productOverviewFragment).commitAllowingStateLoss();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void doOnOrientationChange() {

        // Nothing is forwarded while no fragment has been added yet, for example while a product
        // request is still pending.
        BaseFragment currentFragment = getCurrentFragment();

        if (currentFragment != null) {
            currentFragment.doOnOrientationChange();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Only the two product screens get the base class menu; every other type, and a null type,
        // returns true with an empty menu.
        if (SingleFragmentType.PRODUCT_DETAIL_VIEW.equals(fragmentType) || SingleFragmentType.PRODUCT_OVERVIEW.equals(fragmentType)) {
            return super.onCreateOptionsMenu(menu);
        }

        return true;
    }

    public BaseFragment getCurrentFragment() {
        // The cast requires whatever sits in fl_fragment_content to be a BaseFragment; the result
        // is null before any fragment is added.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content);
    }

    @Override
    public boolean trackGoogleAnalyticsScreenName() {
        return false;
    }

}
