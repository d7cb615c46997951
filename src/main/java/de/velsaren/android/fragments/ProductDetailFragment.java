/*
 * Shows the detail screen for one product: critic ratings in rows of two, an image pager, a
 * favorite toggle, price or login button, quantity controls, cross-selling suggestions and, on
 * tablets, a PDF download. onCreateView reads the product and category stored by newInstance and
 * binds every view once. onResume and onFragmentSelected both call updateViews, which refreshes
 * the parts that depend on login state and on the quantity. productAmount is shared by the plus
 * and minus buttons, the quantity picker and the add-to-cart button, and is mirrored into the host
 * when that host is a ProductDetailActivity. The favorite toggle and the PDF download each send a
 * NetworkRequest through a NetworkManager and update the screen in their callbacks.
 */
package de.velsaren.android.fragments;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.activities.ImageGalleryActivity;
import de.velsaren.android.activities.ProductDetailActivity;
import de.velsaren.android.activities.SingleFragmentActivity;
import de.velsaren.android.activities.SingleFragmentActivity.SingleFragmentType;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.BaseApplication;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.core.Constants;
import de.velsaren.android.core.Constants.AcceptValue;
import de.velsaren.android.data.MarkAsFavoriteResponse;
import de.velsaren.android.data.PaginationProducts;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.Product.Critic;
import de.velsaren.android.data.Shop;
import de.velsaren.android.network.NetworkManager;
import de.velsaren.android.network.NetworkRequest;
import de.velsaren.android.network.NetworkRequest.HttpMethod;
import de.velsaren.android.network.NetworkResponse;
import de.velsaren.android.network.OnNetworkRequestCompletedListener;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.android.utils.Utilities;
import de.velsaren.android.views.CrosssellingProductView;
import de.velsaren.android.views.DownloadImageView;
import de.velsaren.android.views.DownloadImageView.CustomScaleType;
import de.velsaren.android.views.ProductQuantityPicker;
import de.velsaren.android.views.RadleyTextView;
import de.velsaren.android.views.ViewPagerIndicator;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Acts as the click listener for its own buttons, and onClick dispatches on the view id, so each
 * view registered with setOnClickListener(this) needs a matching case there.
 */
public class ProductDetailFragment extends BaseFragment implements OnClickListener {
    /**
     * Read from the arguments in onCreateView; the favorite callback later changes its favorite
     * flag in place.
     */
    private Product product;
    /**
     * Passed on to the image gallery and cross-selling intents and to the helper that sets up the
     * special badges.
     */
    private String category;

    private ScrollView scrollView;
    private ViewPager viewPager;
    private TextView tvCountdownText;
    private TextView tvTitle;
    private TextView tvSubtitle;
    private TextView tvDescription;
    private TextView tvLongDescription;
    private View favoriteBatchView;
    private View imgMarkAsFavorite;
    private Button btnIntoShoppingCart;
    private TextView tvShoppingCartAmount;
    private Button btnLogin;
    private View llCrosssellingViewHolder;
    private CrosssellingProductView leftCrosssellingView;
    private CrosssellingProductView rightCrosssellingView;
    private ProgressBar progressBarCrossselling;
    /**
     * Starts at 1 and may be replaced by the host's stored amount; displayProductAmount keeps it
     * between 1 and the product's max-in-cart value.
     */
    private int productAmount = 1;
    private ImagePagerAdapter pagerAdapter;
    private LinearLayout llCriticsContainer;
    /**
     * Visible only while logged in; updateViews shows it and btnLogin as alternatives.
     */
    private View llPrice;

    /**
     * The keys "product" and "category" must match the ones onCreateView reads back, and the
     * product must be Serializable to go into the Bundle.
     */
    public static ProductDetailFragment newInstance(String category, Product product) {
        ProductDetailFragment productDetailFragment = new ProductDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("product", product);
        bundle.putString("category", category);
        productDetailFragment.setArguments(bundle);
        return productDetailFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);
        // Assumes the fragment was built by newInstance, because getArguments() is dereferenced
        // with no check.
        product = (Product) getArguments().get("product");
        category = getArguments().getString("category");

        // Reads the amount the host stored under this product id, which is the same store
        // displayProductAmount writes to, so a quantity chosen earlier comes back when the view is
        // rebuilt.
        if (getActivity() instanceof ProductDetailActivity) {
            productAmount = ((ProductDetailActivity)getActivity()).getPreferredProductAmount(product.getProductId());
        }

        // The PDF button is only wired on tablet layouts, so the btn_download_pdf case in onClick
        // can only be reached there.
        if(getResources().getBoolean(R.bool.is_tablet)) {
        	view.findViewById(R.id.ll_download_pdf_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_download_pdf).setOnClickListener(this);
        } else {
        	view.findViewById(R.id.ll_download_pdf_container).setVisibility(View.GONE);
        }

    	llCriticsContainer = (LinearLayout)view.findViewById(R.id.ll_critics_container);

        // Critics are laid out two to a row, each row being a horizontal LinearLayout added to the
        // container.
        if (Utilities.isArrayFilled(product.getCritics())) {
            llCriticsContainer.setVisibility(View.VISIBLE);

            // Steps by two, one row per pair; with 5 critics the rows hold indices (0,1), (2,3)
            // and (4) alone.
            for (int index = 0; index < product.getCritics().length; index += 2) {
                LinearLayout rowContainer = new LinearLayout(getActivity());
                rowContainer.setOrientation(LinearLayout.HORIZONTAL);
                LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                // Only rows after the first get a top margin, so the spacing appears between rows
                // and not above the first one.
                if (index > 0) {
                    containerParams.topMargin = Constants.DP_8;
                }
                llCriticsContainer.addView(rowContainer, containerParams);

                Critic leftCritic = product.getCritics()[index];
                Critic rightCritic = null;
                // True only when a second critic exists for this row; with 5 critics at index 4
                // the test 5 <= 4 fails, and the row holds one cell that takes the full width
                // through its weight.
                if (index + 1 <= product.getCritics().length - 1) {
                    rightCritic = product.getCritics()[index + 1];
                }

                RadleyTextView leftTextView = new RadleyTextView(getActivity());
                leftTextView.setCompoundDrawablePadding(Constants.DP_8);
                leftTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
                leftTextView.setTextColor(getResources().getColor(R.color.grey_1));

                Drawable drawableLeft;
                
            	// One critic name, compared case-insensitively, gets its own icon; every other
            	// name gets the standard icon.
            	if ("Wine in Black".equalsIgnoreCase(leftCritic.getName())) {
                	drawableLeft = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_critics_wib, null);
                } else {
                	drawableLeft = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_critics_standard, null);
                }
                
                leftTextView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
                // Two lines: the name, then rating, maximum and unit, so a rating of 92 out of 100
                // in unit "pts" reads "92 / 100 pts".
                String leftText = leftCritic.getName() + "\n" + leftCritic.getRating() + " / " + leftCritic.getMaxUnitMeasure() + " " + leftCritic.getUnitMeasure();
                leftTextView.setText(leftText);

                // Width 0 with weight 1 on both cells splits the row evenly between the left and
                // right critic.
                LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                leftParams.weight = 1;
                rowContainer.addView(leftTextView, leftParams);

                if (rightCritic != null) {
                    RadleyTextView rightTextView = new RadleyTextView(getActivity());
                    rightTextView.setCompoundDrawablePadding(Constants.DP_8);
                    rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
                    rightTextView.setTextColor(getResources().getColor(R.color.grey_1));

                    Drawable drawableRight;
                    
                	if ("Wine in Black".equalsIgnoreCase(rightCritic.getName())) {
                        drawableRight = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_critics_wib, null);
                    } else {
                        drawableRight = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_critics_standard, null);
                    }
                    
                    rightTextView.setCompoundDrawablesWithIntrinsicBounds(drawableRight, null, null, null);
                    String rightText = rightCritic.getName() + "\n" + rightCritic.getRating() + " / " + rightCritic.getMaxUnitMeasure() + " " + rightCritic.getUnitMeasure();
                    rightTextView.setText(rightText);

                    LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    // The gap between the two cells is put only on the right cell, so a lone left
                    // cell stays flush with the edge.
                    rightParams.leftMargin = Constants.DP_8;
                    rightParams.weight = 1;
                    rowContainer.addView(rightTextView, rightParams);
                }
            }
        } else {
            llCriticsContainer.setVisibility(View.GONE);
        }

        scrollView = (ScrollView)view.findViewById(R.id.scroll_view);        
        tvCountdownText = (TextView)view.findViewById(R.id.tv_countdown_text);
        tvTitle = (TextView)view.findViewById(R.id.tv_title);
        tvSubtitle = (TextView)view.findViewById(R.id.tv_subtitle);
        tvDescription = (TextView)view.findViewById(R.id.tv_description);
        tvLongDescription = (TextView)view.findViewById(R.id.tv_long_description);
        View newBatchView = view.findViewById(R.id.view_new_batch);
        // Passes the new-badge view and the countdown text to a shared helper together with the
        // category and product, which decide how they look.
        Utilities.setProductSpecialViews(newBatchView, tvCountdownText, category, product);
        tvTitle.setText(product.getTitle());
        tvSubtitle.setText(product.getAttributesCategoryCountry());
        tvDescription.setText(product.getDescription());
        // The long description holds HTML markup and is rendered with Html.fromHtml instead of
        // shown as plain text.
        tvLongDescription.setText(Html.fromHtml(product.getDescriptionLong()));

        viewPager = (ViewPager)view.findViewById(R.id.view_pager);
        // One page per mobile thumbnail URL.
        pagerAdapter = new ImagePagerAdapter(product);
        viewPager.setAdapter(pagerAdapter);
        ViewPagerIndicator viewPagerIndicator = (ViewPagerIndicator)view.findViewById(R.id.vpi);
        // The indicator takes the page count only at this point, so it matches the thumbnails the
        // product had when the view was created.
        viewPagerIndicator.init(pagerAdapter.getCount(), viewPager, Constants.DP_56, Constants.DP_4, R.color.grey_1, R.color.grey_4);

        View llMarkAsFavorite = view.findViewById(R.id.ll_mark_as_favorite);
        favoriteBatchView = view.findViewById(R.id.view_favorite_batch);
        // isFavorite can be null; in that case the favorite control is hidden and gets no
        // listener, so toggleProductAsFavorite can only run once the state is known.
        if (product.isFavorite() != null) {
        	llMarkAsFavorite.setVisibility(View.VISIBLE);
        	llMarkAsFavorite.setOnClickListener(this);
        	imgMarkAsFavorite = view.findViewById(R.id.img_mark_as_favorite);
            // The star icon reflects the current state, and the badge below is shown only for
            // favorites.
            int imgFavResId = product.isFavorite() ? R.drawable.ic_action_important : R.drawable.ic_action_not_important;
            imgMarkAsFavorite.setBackgroundResource(imgFavResId);
        	if (product.isFavorite()) {
        		favoriteBatchView.setVisibility(View.VISIBLE);
        	} else {
        		favoriteBatchView.setVisibility(View.GONE);
        	}
        } else {
			// With no known state, both the toggle and the badge are hidden.
			llMarkAsFavorite.setVisibility(View.GONE);
			favoriteBatchView.setVisibility(View.GONE);
        }

        view.findViewById(R.id.btn_shopping_cart_minus).setOnClickListener(this);
        view.findViewById(R.id.btn_shopping_cart_plus).setOnClickListener(this);
        btnIntoShoppingCart = (Button)view.findViewById(R.id.btn_into_shopping_cart);
        btnIntoShoppingCart.setOnClickListener(this);
        llPrice = view.findViewById(R.id.ll_price);
        btnLogin = (Button)view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        View tvSoldOut = view.findViewById(R.id.tv_sold_out);
        View llAddToCart = view.findViewById(R.id.ll_add_to_cart);
        TextView tvLegalInfo = (TextView)view.findViewById(R.id.tv_legal_info);
        // The legal info text is put into a formatted string resource.
        tvLegalInfo.setText(getString(R.string.productdetail_legal_info, product.getLegalInfo()));

        llCrosssellingViewHolder = view.findViewById(R.id.ll_crossselling_view_holder);
        leftCrosssellingView = (CrosssellingProductView)view.findViewById(R.id.crossselling_left);
        rightCrosssellingView = (CrosssellingProductView)view.findViewById(R.id.crossselling_right);
        progressBarCrossselling = (ProgressBar)view.findViewById(R.id.progress_bar_crossselling);

        // A sold-out product shows the sold-out label instead of the cart controls; the
        // cross-selling holder is hidden here only for products that are available, and for
        // sold-out products onFragmentSelected decides.
        if (Utilities.isSoldOut(product)) {
            tvSoldOut.setVisibility(View.VISIBLE);
            llAddToCart.setVisibility(View.GONE);
        } else {
            tvSoldOut.setVisibility(View.GONE);
            llAddToCart.setVisibility(View.VISIBLE);
            llCrosssellingViewHolder.setVisibility(View.GONE);
        }

        tvShoppingCartAmount = (TextView)view.findViewById(R.id.tv_shopping_cart_amount);
        // Tapping the amount opens the quantity picker (see onClick).
        tvShoppingCartAmount.setOnClickListener(this);
        TextView tvPriceRetail = (TextView)view.findViewById(R.id.tv_price_retail);
        TextView tvPrice = (TextView)view.findViewById(R.id.tv_price);
        TextView tvPriceLiter = (TextView)view.findViewById(R.id.tv_price_liter);
        // Adds the strike-through flag to the retail price's paint and keeps the flags already
        // set.
        tvPriceRetail.setPaintFlags(tvPriceRetail.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // The per-liter price is formatted by the shared helper and followed by "/l".
        tvPriceLiter.setText(Utilities.getProductDisplayPrice(product.getPriceLiter()) + "/l");
        // The recommended retail price appears only when it is above zero; otherwise the text is
        // cleared so nothing is crossed out.
        if (product.getPriceRetail() > 0) {
            String price = getString(R.string.price_recomendation, Utilities.getProductDisplayPrice(product.getPriceRetail()));
            tvPriceRetail.setText(price);
        } else {
            tvPriceRetail.setText("");
        }
        tvPrice.setText(Utilities.getProductDisplayPrice(product.getPrice()));

        return view;
    }

    /**
     * Non-static inner class, so its pages can use the fragment's activity, category and
     * startActivity.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private Product product;

        public ImagePagerAdapter(Product product) {
            this.product = product;
        }

        @Override
        public int getCount() {
            // The page count is the number of thumbnail URLs.
            return product.getMobileThumbnails().length;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            DownloadImageView downloadImageView = new DownloadImageView(getActivity());
            downloadImageView.setCustomScaleType(CustomScaleType.FIT_HEIGHT_CROP_WIDTH_CENTER_HORIZONTAL);
            // Each page loads the thumbnail URL at its own position.
            downloadImageView.setImageUrl(product.getMobileThumbnails()[position]);
            // Any page opens the gallery with the whole product and the category, not with the
            // index of the tapped page.
            downloadImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
                    intent.putExtra("product", product);
                    intent.putExtra("category", category);
                    startActivity(intent);
                }
            });
            // The page view itself serves as the key object, which is why isViewFromObject
            // compares by identity and destroyItem removes the same view.
            collection.addView(downloadImageView);
            return downloadImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Nothing needs to happen on an orientation change for this screen.
     */
    @Override
    public void doOnOrientationChange() {
    }

    /**
     * Re-checks login state when returning to the screen, for example after the login activity
     * started from btn_login.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateViews();
    }

    /**
     * The host calls this with itself; it refreshes the views, records the product as last seen
     * and, when sold out, uses the host's loadCrosssellingProducts to fetch suggestions.
     */
    public void onFragmentSelected(ProductDetailActivity productDetailActivity) {
        updateViews();

        if (product != null) {
            AppPreferences.getInstance().addLastSeenProductIfNecessary(product);
        }

        // The spinner is shown only while cross-selling products are loaded for a sold-out
        // product.
        if (Utilities.isSoldOut(product)) {
            progressBarCrossselling.setVisibility(View.VISIBLE);
            productDetailActivity.loadCrosssellingProducts(product.getProductId(), new OnNetworkRequestCompletedListener<PaginationProducts>() {
                @Override
                public void onNetworkRequestCompleted(NetworkResponse<PaginationProducts> response) {
                    // Hides the spinner first, whatever the result, so it never stays visible
                    // after the callback.
                    progressBarCrossselling.setVisibility(View.GONE);
                    PaginationProducts paginationProducts = response.getResponseObject();
                    // Needs a non-null response whose product array is non-null and not empty;
                    // otherwise the holder is hidden.
                    if (paginationProducts != null && paginationProducts.getProducts() != null && paginationProducts.getProducts().length > 0) {
                        llCrosssellingViewHolder.setVisibility(View.VISIBLE);

                        // Uses at most the first two products; the second slot gets null when only
                        // one came back.
                        final Product leftProduct = paginationProducts.getProducts()[0];
                        Product tempProduct = null;
                        if (paginationProducts.getProducts().length > 1) {
                            tempProduct = paginationProducts.getProducts()[1];
                        }

                        leftCrosssellingView.setProduct(leftProduct);
                        rightCrosssellingView.setProduct(tempProduct);

                        // Final copy of the optional second product, which is checked before its
                        // listener is attached.
                        final Product rightProduct = tempProduct;
                        // One listener serves both slots because it reads the product from the
                        // view that was clicked; it opens the single-fragment detail screen by
                        // product id and category.
                        OnClickListener onProductClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CrosssellingProductView crosssellingProductView = (CrosssellingProductView)view;
                                // Ignores clicks on a slot that holds no product.
                                if (crosssellingProductView.getProduct() != null) {
                                    Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                                    intent.putExtra("single_fragment_type", SingleFragmentType.PRODUCT_DETAIL_VIEW);
                                    intent.putExtra("product_id", crosssellingProductView.getProduct().getProductId());
                                    intent.putExtra("category", category);
                                    startActivity(intent);
                                }
                            }
                        };

                        // Listeners are attached only to slots that hold a product.
                        if (leftProduct != null) {
                            leftCrosssellingView.setOnClickListener(onProductClickListener);
                        }
                        if (rightProduct != null) {
                            rightCrosssellingView.setOnClickListener(onProductClickListener);
                        }
                    } else {
                        llCrosssellingViewHolder.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            llCrosssellingViewHolder.setVisibility(View.GONE);
            progressBarCrossselling.setVisibility(View.GONE);
        }
    }

    /**
     * Brings login-dependent visibility, the cross-selling slots and the shown amount up to date;
     * it runs both on resume and on page selection.
     */
    private void updateViews() {
        if (AppPreferences.getInstance().isLoggedIn(getActivity())) {
            // Price and login button are shown as alternatives: price when logged in, the login
            // button otherwise.
            llPrice.setVisibility(View.VISIBLE);
            btnLogin.setVisibility(View.GONE);
        } else {
            llPrice.setVisibility(View.GONE);
            btnLogin.setVisibility(View.VISIBLE);
        }

        // Sets each visible slot's product again so it is shown once more with its current
        // product.
        if (llCrosssellingViewHolder.getVisibility() == View.VISIBLE) {
            leftCrosssellingView.setProduct(leftCrosssellingView.getProduct());
            rightCrosssellingView.setProduct(rightCrosssellingView.getProduct());
        }
        
        displayProductAmount();
    }

    /**
     * Clamps the amount, saves it to the host and shows it; every change to productAmount passes
     * through here.
     */
    private void displayProductAmount() {
        // Upper bound first, then lower bound, so the lower bound wins: with max 6, 7 becomes 6
        // and 0 becomes 1, and with max 0 the amount ends at 1.
        if (productAmount > product.getMaxInCart()) {
            productAmount = product.getMaxInCart();
        }
        if (productAmount < 1) {
            productAmount = 1;
        }   
        // Saves the clamped value under the product id so the host can give it back in
        // onCreateView.
        if (getActivity() instanceof ProductDetailActivity) {
            ((ProductDetailActivity)getActivity()).setPreferredProductAmount(product.getProductId(), productAmount);
        }
        tvShoppingCartAmount.setText(String.valueOf(productAmount));
    }

    /**
     * Dispatches on the id of each view that registered this fragment as its listener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                // Starts login only when the host is a BaseActivity and the user is not logged in
                // yet.
                if (getActivity() instanceof BaseActivity) {
                    if (!AppPreferences.getInstance().isLoggedIn(getActivity())) {
                        ((BaseActivity)getActivity()).startLoginActivity();
                    }
                }
                break;
            case R.id.ll_mark_as_favorite:
                toggleProductAsFavorite();
                break;
	        case R.id.btn_shopping_cart_minus:
	            decrementShoppingCart();
	            break;
            case R.id.tv_shopping_cart_amount:
                // The picker starts at the current amount, and its choice goes through
                // displayProductAmount, so any value out of range is clamped.
                final ProductQuantityPicker quantityPicker = new ProductQuantityPicker(getActivity(), product, productAmount, new ProductQuantityPicker.OnQuantitySelectedListener() {
                    @Override
                    public void onQuantitySelected(int quantity) {
                        productAmount = quantity;
                        displayProductAmount();
                    }
                });
                // The picker opens anchored to the amount text.
                quantityPicker.setAnchorView(tvShoppingCartAmount);
                quantityPicker.show();
                break;
	        case R.id.btn_shopping_cart_plus:
	            incrementShoppingCart();
	            break;
	        case R.id.btn_into_shopping_cart:
	            intoShoppingCart();
	            break;
	        case R.id.btn_download_pdf:
	        	// Without a current shop no request is sent and the tap does nothing.
	        	Shop currentShop = Constants.getCurrentShop();
	        	if (currentShop != null) {
		        	// GETs the product's PDF from the current shop's domain using the product id,
		        	// and shows a loading message built from two string resources.
		        	NetworkRequest<File> networkRequest = new NetworkRequest<File>(File.class, currentShop.getDomain(), "/get-product-pdf/id/" + product.getProductId(), HttpMethod.GET, getString(R.string.loading_data, getString(R.string.pdf_loading_msg)),  
		                 new OnNetworkRequestCompletedListener<File>() {
		                    @Override
		                    public void onNetworkRequestCompleted(NetworkResponse<File> response) {
		                    	// Success needs HTTP 200 and a downloaded file; any other status
		                    	// or a null file shows the error dialog below.
		                    	if (response.getStatusCode() == HttpURLConnection.HTTP_OK && response. getResponseObject() != null) {	
		                    		Intent intent = new Intent(Intent.ACTION_VIEW);
		                    		// Opens the downloaded file as application/pdf, and
		                    		// FLAG_ACTIVITY_NO_HISTORY keeps the viewer off the back
		                    		// stack.
		                    		intent.setDataAndType(Uri.fromFile(response.getResponseObject()), "application/pdf");
		                    		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		                    		// Asks the package manager whether any activity can handle the
		                    		// intent before starting it.
		                    		List<ResolveInfo> infos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		                    		if (infos.size() > 0) {
										// Lets the user choose among the apps that can view the
										// PDF.
										startActivity(Intent.createChooser(intent,getString(R.string.download_vines_pdf)));
		                    		} else {
		                    			// With no PDF viewer installed, a dialog offers to open a
		                    			// store listing; cancel just closes it.
		                    			new Builder(getActivity()).setTitle(R.string.error).setMessage("Please install an external PDF application.").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Try Adobe Reader.
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
											}					                    			
		                    			}).setNegativeButton(R.string.cancel, null).show();
		                    		}
		                    	} else {
		                    		// Covers any failure of the download, including a null file
		                    		// with status 200.
		                    		new Builder(getActivity()).setTitle(R.string.pdf_download_error_title).setMessage(R.string.pdf_download_error_msg).setPositiveButton(R.string.ok, null).show();
		                    	}
		                    }
		                }
		            );      
		        	// Asks for a PDF response instead of the default content type.
		        	networkRequest.setAcceptValue(AcceptValue.PDF);
		        	// A 302 response is treated as handled instead of as an error.
		        	networkRequest.addHandledErrorStatusCode(HttpURLConnection.HTTP_MOVED_TEMP);
		            // This request runs through a manager built on the base activity, while the
		            // favorite toggle builds its manager on the fragment.
		            NetworkManager networkManager = new NetworkManager(getBaseActivity());    
		            networkManager.doHttpRequest(networkRequest);
	        	}
	        	break;
        }
    }

    /**
     * Does nothing unless a positive customer id is stored, so logged-out users send no request.
     */
    private void toggleProductAsFavorite() {
        int customerId = AppPreferences.getInstance().getCustomerId(getActivity());

        if (customerId > 0) {
            // For customer 42 and product 7 the URL is
            // /winecellar?winecellar_action=favorite&customer_id=42&product_id=7, sent as a POST.
            String url = "/winecellar?winecellar_action=favorite&customer_id=" + customerId + "&product_id=" + product.getProductId();
            // The loading message is chosen from the state before the request: removing if it is a
            // favorite now, adding if not.
            String loadingMessage = product.isFavorite() ? getString(R.string.remove_as_favorite) : getString(R.string.add_as_favorite);

            NetworkRequest<MarkAsFavoriteResponse> networkRequest = new NetworkRequest<MarkAsFavoriteResponse>(MarkAsFavoriteResponse.class, url, HttpMethod.POST, loadingMessage, 
                    new OnNetworkRequestCompletedListener<MarkAsFavoriteResponse>() {
                @Override
                public void onNetworkRequestCompleted(NetworkResponse<MarkAsFavoriteResponse> response) {
                    // A null response object leaves the icon, badge and product flag unchanged.
                    if (response.getResponseObject() != null) {
                        // Sets the host activity's result to RESULT_OK once the server has
                        // answered.
                        getActivity().setResult(Activity.RESULT_OK);

                        // The new state comes from the server's reported action, not from flipping
                        // the local flag; any action other than MARKED_FAVORITE, in any case, is
                        // treated as not a favorite.
                        if ("MARKED_FAVORITE".equalsIgnoreCase(response.getResponseObject().getFavoriteAction())) {
                            imgMarkAsFavorite.setBackgroundResource(R.drawable.ic_action_important);
                        	favoriteBatchView.setVisibility(View.VISIBLE);
                            product.setIsFavorite(true);
                        } else {
                            imgMarkAsFavorite.setBackgroundResource(R.drawable.ic_action_not_important);
                            favoriteBatchView.setVisibility(View.GONE);
                            product.setIsFavorite(false);
                        }
                    }
                }
            });

            // Built on the fragment, unlike the PDF request, which uses the base activity.
            NetworkManager networkManager = new NetworkManager(this);
            networkManager.doHttpRequest(networkRequest);
        }
    }
    
    /**
     * Clamps and saves the amount first so the quantity added is within range, then passes a
     * Runnable to the cart helper that records an add-to-cart tracking event.
     */
    private void intoShoppingCart() {
        displayProductAmount();
        ShoppingCartHelper.getInstance().addToShoppingCart(getBaseActivity(), product, productAmount, new Runnable() {

            @Override
            public void run() {
                BaseApplication.getInstance().trackAddProductToCartEvent(product);
            }

        });
    }

    /**
     * A step past the maximum is clamped back by displayProductAmount.
     */
    private void incrementShoppingCart() {
        productAmount++;
        displayProductAmount();
    }

    /**
     * A step below 1 is clamped back to 1 by displayProductAmount.
     */
    private void decrementShoppingCart() {
        productAmount--;
        displayProductAmount();
    }
}
