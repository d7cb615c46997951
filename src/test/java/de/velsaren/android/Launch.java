/*
 * Starts ShopServer on the port of api_base_url, finds the activity the manifest marks as
 * launcher, and builds it through Robolectric. It runs the main looper for a while so that network
 * results land, then prints each visible non-empty text of the window and draws the decor view
 * into a PNG. It makes no assertions.
 */
package de.velsaren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.URI;

import de.velsaren.shopstub.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would: the shop stand-in, then the manifest's launcher activity,
 * whose main page is printed and written to target/screenshot-main.png.
 * Run with `mvn -q test -Dtest=Launch` (not named *Test, so `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class Launch {

	@Test
	public void launch() throws Exception {
		// The port comes from the app's own base URL, so the app's requests reach this server.
		ShopServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match is taken; get(0) throws if the package declares no launcher activity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

		// the network results arrive on the main looper
		for (int i = 0; i < 100; i++) {
			// This makes 100 rounds of 50 ms of virtual looper time plus 50 ms of real sleep,
			// about 5 s of wall time, so delayed posts run and background threads have time to
			// answer.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(50);
		}

		View root = activity.getWindow().getDecorView().getRootView();
		printTexts(root);
		// createBitmap rejects a zero width or height, so a root that was never laid out still
		// gives a 1x1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screenshot-main.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screenshot-main.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	/**
	 * Walks depth-first in child order; a view that is not VISIBLE hides its whole subtree, and
	 * empty texts are skipped.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
