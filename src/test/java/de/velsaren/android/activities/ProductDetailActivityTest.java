/*
 * Tests ProductDetailActivity under Robolectric. Before each test it logs in and fetches the
 * product overview of the "aktionen" category; each test then opens the activity at one index of
 * that list and finds a product's page by the id in its fragment's arguments. The tests cover
 * paging and the last-seen list, the limits of the amount picker, and adding to the cart, checked
 * against the cart read back through call at cartPath(). They also cover the favourite badge, the
 * sold-out page with its two cross-selling products, the image gallery, and the PDF download on a
 * large screen. Every test reads the shared overview field, so loadCategory must run first.
 */
package de.velsaren.android.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.velsaren.android.R;
import de.velsaren.android.ShopTestCase;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.data.Product;
import de.velsaren.android.data.ProductOverview;
import de.velsaren.android.data.ShoppingCart;
import de.velsaren.android.data.ShoppingCartUpload;
import de.velsaren.android.fragments.ProductDetailFragment;
import de.velsaren.android.network.NetworkRequest.HttpMethod;
import de.velsaren.android.utils.ShoppingCartHelper;
import de.velsaren.android.utils.Utilities;
import de.velsaren.android.views.CrosssellingProductView;

import static de.velsaren.android.ShopCalls.call;
import static de.velsaren.android.ShopCalls.cartPath;
import static de.velsaren.android.ShopCalls.shownAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product detail as the category list opens it: the products of "aktionen" (103, 104, 105,
 * the sold-out 106 and 107; 118 has ended) with the tapped one's index.
 */
public class ProductDetailActivityTest extends ShopTestCase {

	/**
	 * Filled by loadCategory before each test; open passes it whole as an extra, so the activity
	 * pages through the same list the tests index into.
	 */
	private ProductOverview overview;

	@Before
	public void loadCategory() {
		login();
		// The order of this overview fixes the indices that open takes; as the tests pair them, 0
		// is 103, 1 is 104 and 3 is 106.
		overview = call(ProductOverview.class, HttpMethod.GET, "/product/category/aktionen", null);
	}

	private ProductDetailActivity open(int index) {
		// The activity is started with three extras: product_index, product_overview and category;
		// the index chooses the page shown first.
		Intent intent = new Intent().putExtra("product_index", index).putExtra("product_overview", overview).putExtra("category", "aktionen");
		// setup() takes the activity through create, start and resume, so the pager and its
		// fragments exist before settle gives the first page time to load.
		ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		settle(100);
		return activity;
	}

	/** The view of the page showing the product. */
	private static View page(ProductDetailActivity activity, int productId) {
		// More than one product page can sit in the fragment manager at once, so the page is
		// picked by the id of the Product in the fragment's "product" argument, not by position.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			// Fragments without a view yet are skipped, and the arguments are cast only after the
			// instanceof check, so no other fragment's arguments are read.
			if (fragment instanceof ProductDetailFragment && fragment.getView() != null
					&& ((Product) fragment.getArguments().getSerializable("product")).getProductId() == productId) {
				return fragment.getView();
			}
		}
		// Fails with the product id named, rather than returning null and failing later with a
		// NullPointerException.
		throw new AssertionError("no page of product " + productId);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static int lastSeen() {
		// Entry 0 of the last-seen products is taken as the most recent one; the paging test needs
		// each newly shown page to land there.
		return AppPreferences.getInstance().getLastSeenProducts().getProducts()[0].getProductId();
	}

	@Test
	public void pagingShowsTheNextProductAndRecordsItAsLastSeen() {
		// Index 1 opens on product 104, which must be recorded as last seen as soon as it is
		// shown.
		ProductDetailActivity activity = open(1);
		assertEquals("Primitivo di Manduria 2020", text(page(activity, 104), R.id.tv_title));
		assertEquals(104, lastSeen());

		((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
		// With the pager moved to item 2, product 105 is shown and replaces 104 at the head of the
		// last-seen list.
		settle(100);
		assertEquals("Rioja Reserva 2017", text(page(activity, 105), R.id.tv_title));
		assertEquals(105, lastSeen());
	}

	@Test
	public void amountStaysBetweenOneAndMaxInCart() {
		// Both limits apply to product 104: at most 6 in the cart and a stock of 8, so the lower
		// one, 6, caps the amount.
		View page = page(open(1), 104); // max_in_cart 6, stock 8
		// Eight taps from 1 would reach 9 without a cap; the amount must stop at 6.
		for (int i = 0; i < 8; i++) {
			page.findViewById(R.id.btn_shopping_cart_plus).performClick();
		}
		assertEquals("6", text(page, R.id.tv_shopping_cart_amount));
		// Seven taps down from 6 would reach -1; the amount must stop at 1.
		for (int i = 0; i < 7; i++) {
			page.findViewById(R.id.btn_shopping_cart_minus).performClick();
		}
		assertEquals("1", text(page, R.id.tv_shopping_cart_amount));

		// Tapping the amount opens a popup list of amounts, taken here as the latest PopupWindow
		// of the application's shadow.
		page.findViewById(R.id.tv_shopping_cart_amount).performClick();
		PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView amounts = (ListView) picker.getContentView();
		settle(50);
		// The list has one row for each allowed amount, 1 to 6, so its count equals the cap.
		assertEquals(6, amounts.getAdapter().getCount());
		// Position 3 is the fourth row; counting from amount 1 at position 0, that is amount 4.
		shadowOf(amounts).performItemClick(3);
		assertEquals("4", text(page, R.id.tv_shopping_cart_amount));
	}

	@Test
	public void addToCartReservesTheAmountAndStartsTheCountdown() {
		ProductDetailActivity activity = open(1);
		View page = page(activity, 104);
		// Two taps from 1 make 3 bottles before the add-to-cart button is pressed.
		page.findViewById(R.id.btn_shopping_cart_plus).performClick();
		page.findViewById(R.id.btn_shopping_cart_plus).performClick();
		page.findViewById(R.id.btn_into_shopping_cart).performClick();
		// The helper's cart stays null until the add has come back.
		waitFor("the cart", () -> ShoppingCartHelper.getInstance().getShoppingCart() != null);

		// The cart read back through call must hold one item: product 104, quantity 3.
		ShoppingCart atStandIn = call(ShoppingCart.class, HttpMethod.GET, cartPath(), null);
		assertEquals(104, atStandIn.getItems()[0].getProductId());
		assertEquals(3, atStandIn.getItems()[0].getQty());
		// The seconds left are read twice, 2300 ms apart; the value must fall by 1 to 3, for
		// example from 1200 to 1198.
		int start = ShoppingCartHelper.getInstance().getShoppingCart().getExpiresInSeconds();
		settle(2300);
		int left = ShoppingCartHelper.getInstance().getShoppingCart().getExpiresInSeconds();
		assertTrue("counts down: " + start + " -> " + left, left < start && left >= start - 3);
		// The cart item in the toolbar menu shows the countdown in its title, using the
		// menu_shopping_cart_countdown format.
		String title = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.menu_shopping_cart).getTitle().toString();
		// The format string is filled with a regex in place of the time, so the title must match
		// it whole, with minutes and two-digit seconds as groups.
		Matcher time = Pattern.compile(activity.getString(R.string.menu_shopping_cart_countdown, "(\\d+):(\\d\\d)")).matcher(title);
		assertTrue(title, time.matches());
		// Minutes times 60 plus seconds must be within one second of the helper's value; for
		// example, 19:58 gives 1198.
		assertTrue(title, Math.abs(Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2)) - left) <= 1);
	}

	@Test
	public void addingMoreThanIsLeftShowsTheStandInsHint() {
		// another device of the customer holds 6 of the 8 Primitivo
		call(Object.class, HttpMethod.PUT, "/cart/customer_id/" + CUSTOMER_ID + "/device_id/tablet", new ShoppingCartUpload[] {new ShoppingCartUpload(104, 6)});
		// With 6 of the 8 held on the other device, only 2 are left, while this page asks for 3.
		View page = page(open(1), 104);
		page.findViewById(R.id.btn_shopping_cart_plus).performClick();
		page.findViewById(R.id.btn_shopping_cart_plus).performClick();
		page.findViewById(R.id.btn_into_shopping_cart).performClick();
		// The hint arrives as an alert whose message names the product and the 2 that are left.
		waitFor("the hint", () -> shownAlert() != null);

		assertEquals("Von „Primitivo di Manduria 2020“ sind nur noch 2 Stück da.", shadowOf(shownAlert()).getMessage().toString());
		// The cart is still created, with the amount cut from 3 to the 2 that are left.
		waitFor("the cart", () -> ShoppingCartHelper.getInstance().getShoppingCart() != null);
		assertEquals(2, ShoppingCartHelper.getInstance().getShoppingCart().getItems()[0].getQty());
	}

	@Test
	public void favouriteTogglesAtTheStandInAndOnTheBadge() {
		View page = page(open(1), 104);
		// The favourite badge of 104 starts hidden.
		View badge = page.findViewById(R.id.view_favorite_batch);
		assertEquals(View.GONE, badge.getVisibility());

		// Each tap flips the favourite state; the badge follows, and a fresh GET of product 104
		// must agree.
		page.findViewById(R.id.ll_mark_as_favorite).performClick();
		waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
		assertTrue(call(Product.class, HttpMethod.GET, "/product/104", null).isFavorite());

		page.findViewById(R.id.ll_mark_as_favorite).performClick();
		waitFor("no badge", () -> badge.getVisibility() == View.GONE);
		// Compared with Boolean.FALSE, so after removal isFavorite must be false, not null.
		assertEquals(Boolean.FALSE, call(Product.class, HttpMethod.GET, "/product/104", null).isFavorite());
	}

	@Test
	public void soldOutProductOffersItsAlternatives() {
		// Index 3 is the sold-out product 106.
		ProductDetailActivity activity = open(3);
		View page = page(activity, 106);
		// A sold-out page shows its label and hides the whole add-to-cart row.
		assertEquals(View.VISIBLE, page.findViewById(R.id.tv_sold_out).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.ll_add_to_cart).getVisibility());
		// The cross-selling holder turns visible only after its products have loaded, hence the
		// wait.
		waitFor("cross-selling", () -> page.findViewById(R.id.ll_crossselling_view_holder).getVisibility() == View.VISIBLE);

		// the stand-in offers the two closest in price from the same category
		CrosssellingProductView left = (CrosssellingProductView) page.findViewById(R.id.crossselling_left);
		CrosssellingProductView right = (CrosssellingProductView) page.findViewById(R.id.crossselling_right);
		// The order is fixed: 105 on the left, 103 on the right.
		assertEquals(105, left.getProduct().getProductId());
		assertEquals(103, right.getProduct().getProductId());
		// Tapping a cross-selling product starts SingleFragmentActivity with a product_id extra,
		// not another ProductDetailActivity.
		left.performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingleFragmentActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(105, next.getIntExtra("product_id", 0));
	}

	@Test
	public void imageOpensTheGalleryWithTheProductsImages() {
		ProductDetailActivity activity = open(0); // 103 has three images
		View page = page(activity, 103);
		// Looked up inside the page, view_pager is the page's own image pager, not the activity's;
		// vpi holds one mark per image.
		ViewPager images = (ViewPager) page.findViewById(R.id.view_pager);
		ViewGroup marks = (ViewGroup) page.findViewById(R.id.vpi);
		assertEquals(3, marks.getChildCount());
		images.setCurrentItem(1);
		// The selected mark's background is the grey_1 colour, so after moving to image 1, mark 1
		// must have it and mark 0 must not.
		int selected = ContextCompat.getColor(activity, R.color.grey_1);
		assertEquals(selected, ((ColorDrawable) marks.getChildAt(1).getBackground()).getColor());
		assertTrue(selected != ((ColorDrawable) marks.getChildAt(0).getBackground()).getColor());

		// Clicking the first image starts ImageGalleryActivity with the whole Product as the
		// "product" extra; the gallery's pager then has one page for each of its three images.
		images.getChildAt(0).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
		Product shown = (Product) intent.getSerializableExtra("product");
		assertEquals(103, shown.getProductId());
		assertEquals(3, ((ViewPager) gallery.findViewById(R.id.view_pager)).getAdapter().getCount());
	}

	/**
	 * The large qualifier gives the screen size this test treats as a tablet.
	 */
	@Test
	@Config(qualifiers = "large")
	public void tabletDownloadsTheProductSheetAndOpensItAsPdf() throws Exception {
		ProductDetailActivity activity = open(0);
		// the shops, which give the domain, are loaded as a deep link loads them
		boolean[] shops = {false};
		// The shops are loaded through loadShopsIfNecessary, whose callback sets the flag that the
		// wait checks.
		Utilities.loadShopsIfNecessary(activity, () -> shops[0] = true);
		waitFor("the shops", () -> shops[0]);
		// A viewer activity with an ACTION_VIEW filter for application/pdf is registered in the
		// shadow package manager, so a PDF view intent can resolve.
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataType("application/pdf");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);

		page(activity, 103).findViewById(R.id.btn_download_pdf).performClick();
		// The download finishes some time after the click; peekNextStartedActivity leaves the
		// intent queued for getNextStartedActivity below.
		waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The start is a chooser wrapping an ACTION_VIEW intent of type application/pdf whose data
		// points to the saved file.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Read as ISO-8859-1, every byte maps to one char, so the binary PDF can be checked as
		// text for its %PDF header and the word Belle-Vue.
		String sheet = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "ISO-8859-1");
		assertTrue(sheet, sheet.startsWith("%PDF") && sheet.contains("Belle-Vue"));
	}
}
