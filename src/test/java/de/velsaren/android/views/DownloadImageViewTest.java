/*
 * Exercises DownloadImageView on a 200 by 200 view inside a Robolectric activity, loading the
 * preview image of product 101 fetched with ShopCalls.call. Each test starts from a view already
 * showing that bitmap. The static set currentlyProcessedFiles, read by reflection, lets a test
 * mark the cache file as being written by another view.
 */
package de.velsaren.android.views;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Set;

import de.velsaren.android.ShopTestCase;
import de.velsaren.android.data.Product;
import de.velsaren.android.network.NetworkRequest.HttpMethod;

import static de.velsaren.android.ShopCalls.call;
import static org.junit.Assert.assertFalse;

/** A product's preview image from the stand-in, loaded into a laid-out view and cached as a file. */
public class DownloadImageViewTest extends ShopTestCase {

	private DownloadImageView view;
	private String url;

	@Before
	public void showView() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new DownloadImageView(activity);
		activity.setContentView(view, new ViewGroup.LayoutParams(200, 200));
		url = call(Product.class, HttpMethod.GET, "/product/101", null).getPreviewImage();
		view.setImageUrl(url);
		// A test starts only once the bitmap is shown.
		waitFor("the image", this::showsImage);
	}

	private boolean showsImage() {
		Drawable shown = view.getFileImageView().getDrawable();
		// Only a BitmapDrawable holding a bitmap counts as showing; no drawable or any other kind
		// counts as nothing shown.
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null;
	}

	@Test
	public void imageLoadsAgainAfterAnEmptyUrl() {
		view.setImageUrl("");
		assertFalse(showsImage());

		// After the empty URL, the old URL must load again rather than count as already set.
		view.setImageUrlIfNecessary(url);
		waitFor("the image again", this::showsImage);
	}

	@Test
	public void viewClearedWhileWaitingForAnotherDownloadStaysClear() throws Exception {
		// The field is static (read with field.get(null)), so one set of absolute file paths is
		// shared by every view.
		Field field = DownloadImageView.class.getDeclaredField("currentlyProcessedFiles");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Set<String> inProgress = (Set<String>) field.get(null);
		String path = view.getImageFileByUrl(url).getAbsolutePath();

		inProgress.add(path); // another view writes the file
		view.setImageUrl(url);
		// The view is cleared while it waits for that path. Once the path is freed, the waiting
		// view must not put the image back.
		view.setImageUrl("");
		inProgress.remove(path);
		settle(600);
		assertFalse(showsImage());
	}
}
