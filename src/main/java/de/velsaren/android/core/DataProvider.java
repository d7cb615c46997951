package de.velsaren.android.core;

import de.velsaren.android.R;
import de.velsaren.android.data.Category;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the main data in memory while the process lives: the category overview, the special
 * offer and the product overviews loaded per category name.
 */
public class DataProvider {

    /**
     * Created eagerly and not synchronized. The fields are meant to be used from the main thread.
     */
    private static final DataProvider instance = new DataProvider();

    public static DataProvider getInstance() {
        return instance;
    }

    /**
     * Both stay null until loaded and again after clearCache.
     */
    private ProductOverview categoryOverview;
    private ProductOverview specialOffer;
    /**
     * Keyed by the name exactly as given. Unlike getCategoryByName, case matters here.
     */
    private final HashMap<String, ProductOverview> cachedProductOverviews = new HashMap<String, ProductOverview>();

    private DataProvider() {
    }

    /**
     * Loads the shops if none are stored yet, then the category overview and the special offer,
     * then runs completedListener on the main thread while the activity is still shown (also when
     * a request failed; hasValidMainData tells).
     */
    public void loadMainData(final BaseActivity activity, final Runnable completedListener) {
        // The shops come first: the current shop gives the API address and the domain that is
        // shared (Constants.getCurrentShop)
        Utilities.loadShopsIfNecessary(activity, new Runnable() {
            @Override
            public void run() {
                // Runs once the shops are stored, either straight away or after they were loaded.
                loadCategoriesAndSpecialOffer(activity, completedListener);
            }
        });
    }

    private void loadCategoriesAndSpecialOffer(final BaseActivity activity, final Runnable completedListener) {
        // Both requests go into one batch, so the completion runs once, after both have answered.
        ArrayList<NetworkRequest> networkRequests = new ArrayList<NetworkRequest>();

        networkRequests.add(new NetworkRequest<ProductOverview>(ProductOverview.class, "/category", NetworkRequest.HttpMethod.GET,
                activity.getString(R.string.loading_data_undefined), new OnNetworkRequestCompletedListener<ProductOverview>() {
                    @Override
                    public void onNetworkRequestCompleted(NetworkResponse<ProductOverview> response) {
                        // A failed request keeps the earlier value, so a failed reload does not
                        // wipe data loaded before.
                        if (response.getResponseObject() != null) {
                            categoryOverview = response.getResponseObject();
                        }
                    }
                }));

        networkRequests.add(new NetworkRequest<ProductOverview>(ProductOverview.class, "/product/channel/specials", NetworkRequest.HttpMethod.GET,
                activity.getString(R.string.loading_data, activity.getString(R.string.menu_special_offer)),
                new OnNetworkRequestCompletedListener<ProductOverview>() {
                    @Override
                    public void onNetworkRequestCompleted(NetworkResponse<ProductOverview> response) {
                        if (response.getResponseObject() != null) {
                            specialOffer = response.getResponseObject();
                        }
                    }
                }));

        // NetworkManager runs this in onPostExecute, on the main thread, after the results above
        // were delivered; a screen that is gone (finished or rotated away) gets no callback
        new NetworkManager(activity).doHttpBatchRequest(networkRequests, new Runnable() {
            @Override
            public void run() {
                // A screen destroyed for rotation is skipped because the callback holds the old
                // instance. The completedListener is then never run, and the new screen has to
                // call loadMainData itself.
                if (!activity.isFinishing() && !activity.isChangingConfigurations()) {
                    completedListener.run();
                }
            }
        });
    }

    /**
     * @return true when the category overview and the special offer are loaded.
     */
    public boolean hasValidMainData() {
        // Both must be loaded. One failed request keeps this false.
        return categoryOverview != null && specialOffer != null;
    }

    public ProductOverview getCategoryOverview() {
        return categoryOverview;
    }

    public ProductOverview getSpecialOffer() {
        return specialOffer;
    }

    public void setSpecialOffer(ProductOverview specialOffer) {
        // Passing null makes hasValidMainData false until the next load.
        this.specialOffer = specialOffer;
    }

    /**
     * @return the product overview loaded for the category name, or null.
     */
    public ProductOverview getCachedProductOverview(String name) {
        return cachedProductOverviews.get(name);
    }

    public void setCachedProductOverview(String name, ProductOverview productOverview) {
        // Replaces any overview stored under the same name.
        cachedProductOverviews.put(name, productOverview);
    }

    /**
     * @return the category of the overview with that API name (case ignored), or null when it is
     *         not there or the main data is not loaded.
     */
    public Category getCategoryByName(String name) {
        if (categoryOverview != null && categoryOverview.getCategories() != null) {
            for (Category category : categoryOverview.getCategories()) {
                // A null argument matches nothing, since equalsIgnoreCase(null) is false.
                if (category.getName() != null && category.getName().equalsIgnoreCase(name)) {
                    return category;
                }
            }
        }
        return null;
    }

    /**
     * @return the category with that API name; when the main data does not hold it (e.g. not yet
     *         loaded) a category with just this name and translation, enough to load its products.
     */
    public Category getCategoryByNameAndTranslation(String name, String translation) {
        Category category = getCategoryByName(name);
        // The built category has only a name and a translation, with no description or image.
        if (category == null) {
            category = new Category();
            category.setName(name);
            category.setTranslation(translation);
        }
        return category;
    }

    /**
     * Drops all loaded data, e.g. after a login, so it is loaded again for the customer.
     */
    public void clearCache() {
        categoryOverview = null;
        specialOffer = null;
        // Also drops the product overviews cached per category.
        cachedProductOverviews.clear();
    }
}
