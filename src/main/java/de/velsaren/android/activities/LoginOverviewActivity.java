/*
 * Entry screen offering Facebook login, email login, registration or closing, above a swipeable
 * three-page introduction with a dot indicator. Email login and registration are both started for
 * a result under the same request code. When either returns RESULT_OK, this screen also sets
 * RESULT_OK and finishes, passing success back to whoever opened it. Every activity result is
 * first handed to the Facebook helper. The intro pages come from a fixed array of image and string
 * resource ids, which the inner adapter inflates as the pager asks for them.
 */
package de.velsaren.android.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.core.Constants;
import de.velsaren.android.utils.FacebookLoginHelper;
import de.velsaren.android.views.ViewPagerIndicator;

public class LoginOverviewActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Used for both the LoginActivity and RegistrationActivity launches, so onActivityResult
	 * cannot tell them apart and treats success from either the same way.
	 */
	private static final int REQUEST_CODE_LOGIN = 100;

	private ViewPager pager;
	private IntroPagerAdapter pagerAdapter;

	private final FacebookLoginHelper facebookLoginHelper = new FacebookLoginHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_overview);

		LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login_button);
		facebookLoginHelper.onActivityCreate(loginButton);

		pagerAdapter = new IntroPagerAdapter();

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);

		ViewPagerIndicator vpi = (ViewPagerIndicator) findViewById(R.id.vpi);
		// The dot count is read from the adapter at this point; the item array is fixed, so it is
		// 3.
		vpi.init(pagerAdapter.getCount(), pager, Constants.DP_8, Constants.DP_8, R.drawable.shape_circle_white, R.drawable.shape_circle_grey);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	@Override
	public void doOnOrientationChange() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated and true is returned, so the options menu stays empty.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		facebookLoginHelper.onActivityDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			Intent intent = new Intent(LoginOverviewActivity.this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
			break;
		case R.id.btn_register:
			Intent registrationIntent = new Intent(LoginOverviewActivity.this, RegistrationActivity.class);
			startActivityForResult(registrationIntent, REQUEST_CODE_LOGIN);
			break;
		case R.id.btn_close:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Forwarded before any request code check, so Facebook results reach the helper whatever
		// code they carry.
		facebookLoginHelper.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK under REQUEST_CODE_LOGIN closes this screen. A cancelled login or
		// registration leaves it open.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_LOGIN) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	/**
	 * Resource ids for one intro page: an image and the texts above and below it. The adapter
	 * reads the fields directly.
	 */
	private class PagerItem {

		private int imageResourceId;
		private int stringTopResourceId;
		private int stringBottomResourceId;

		public PagerItem(int imageResourceId, int stringTopResourceId, int stringBottomResourceId) {
			this.imageResourceId = imageResourceId;
			this.stringTopResourceId = stringTopResourceId;
			this.stringBottomResourceId = stringBottomResourceId;
		}
	}

	public class IntroPagerAdapter extends PagerAdapter {

		/**
		 * Array order is swipe order, and getCount returns its length, so adding an entry also
		 * adds a page and an indicator dot.
		 */
		private PagerItem[] pagerItems = new PagerItem[] { new PagerItem(R.drawable.intro_bottle_icon, R.string.registration_1_top, R.string.registration_1_bottom),
				new PagerItem(R.drawable.intro_compass_icon, R.string.registration_2_top, R.string.registration_2_bottom),
				new PagerItem(R.drawable.intro_present_icon, R.string.registration_3_top, R.string.registration_3_bottom) };

		@Override
		public int getCount() {
			return pagerItems.length;
		}

		@SuppressLint("NewApi")
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {

			LayoutInflater inflater = LoginOverviewActivity.this.getLayoutInflater();
			// Inflated with attachToRoot false and added explicitly below. The view itself is
			// returned as the page key that destroyItem and isViewFromObject rely on.
			View view = inflater.inflate(R.layout.view_registration_pager_item, collection, false);

			PagerItem pagerItem = pagerItems[position];

			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			TextView tvTop = (TextView) view.findViewById(R.id.tv_top);
			TextView tvBottom = (TextView) view.findViewById(R.id.tv_bottom);

			imageView.setImageResource(pagerItem.imageResourceId);
			tvTop.setText(pagerItem.stringTopResourceId);
			tvBottom.setText(pagerItem.stringBottomResourceId);

			collection.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key object is the page view returned by instantiateItem, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem uses the page view itself as the
			// key.
			return view == object;
		}

	}

}
