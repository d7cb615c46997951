/*
 * Hosts the main content behind a navigation drawer, swapping fragments into one container as
 * drawer entries are chosen. Drawer rows come from listItems, a fixed ordered list of
 * DrawerMenuEntry values; the inner adapter renders it, and onMenuClicked maps positions back to
 * entries. Three entries (my wines, profile, recommend friends) start the login flow instead of
 * showing a fragment while the user is logged out. Whenever a selection produces no fragment, the
 * drawer check mark returns to the last entry that did. onResume registers HockeyApp crash and
 * update handling and may open the rating screen.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.core.Constants;
import de.velsaren.android.core.DataProvider;
import de.velsaren.android.core.DrawerActivity;
import de.velsaren.android.fragments.InviteFriendsFragment;
import de.velsaren.android.fragments.MainFragment;
import de.velsaren.android.fragments.MyWinesFragment;
import de.velsaren.android.fragments.ProductOverviewFragment;
import de.velsaren.android.fragments.ProfileFragment;

import java.util.Arrays;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class MainActivity extends DrawerActivity {

	private DrawerAdapter drawerAdapter;
	/**
	 * Drawer position of the last selection that actually replaced the fragment, or -1 before the
	 * first one. It is restored as the checked row when a selection yields no fragment.
	 */
	private int currentCheckedDrawerItem = -1;

	/**
	 * This order fixes drawer row positions: indexOf and get translate between entries and
	 * positions. It also keeps every category 0 entry ahead of the category 1 entries, which the
	 * adapter's margin rule depends on.
	 */
	private final List<DrawerMenuEntry> listItems = Arrays.asList(new DrawerMenuEntry[] { DrawerMenuEntry.MAIN_PAGE, DrawerMenuEntry.ACTIONS,
			DrawerMenuEntry.DISCOVERIES, DrawerMenuEntry.BESTSELLER, DrawerMenuEntry.SETS, DrawerMenuEntry.LAST_SEEN, DrawerMenuEntry.MY_WINES, DrawerMenuEntry.MY_PROFILE,
			DrawerMenuEntry.RECOMMEND_FRIENDS });

	public static enum DrawerMenuEntry {

		/**
		 * categoryIndex 0 rows use the standard text style and 1 rows the small style. The first
		 * category 1 row after a category 0 row gets an extra top margin.
		 */
		MAIN_PAGE(R.string.menu_startpage, 0), ACTIONS(R.string.menu_actions, 0), DISCOVERIES(R.string.menu_discoveries, 0), BESTSELLER(R.string.menu_bestseller, 0), SETS(
				R.string.menu_sets, 0), LAST_SEEN(R.string.menu_last_seen, 1), MY_WINES(R.string.menu_my_wines, 1), MY_PROFILE(R.string.menu_my_profile, 1), RECOMMEND_FRIENDS(
				R.string.menu_recommend_friends, 1);

		private int labelResId;
		private int categoryIndex;

		private DrawerMenuEntry(int labelResId, int categoryIndex) {
			this.labelResId = labelResId;
			this.categoryIndex = categoryIndex;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drawerAdapter = new DrawerAdapter();
		setDrawerAdapter(drawerAdapter);

		DrawerMenuEntry preselectedItem = null;
		if (getIntent() != null && getIntent().getExtras() != null) {
			// The optional extra must hold a serialized DrawerMenuEntry under "menu_entry";
			// without it, the null leads to the main page below.
			preselectedItem = (DrawerMenuEntry) getIntent().getSerializableExtra("menu_entry");
		}

		if (preselectedItem == null) {
			preselectedItem = DrawerMenuEntry.MAIN_PAGE;
		} else {
			// A login-only entry requested while logged out falls back to the main page and opens
			// login on top of it.
			if (DrawerMenuEntry.MY_WINES.equals(preselectedItem) || DrawerMenuEntry.MY_PROFILE.equals(preselectedItem) || DrawerMenuEntry.RECOMMEND_FRIENDS.equals(preselectedItem)) {
				if (AppPreferences.getInstance().isLoggedIn(this) == false) {
					preselectedItem = DrawerMenuEntry.MAIN_PAGE;
					startLoginActivity();
				}
			}
		}

		// Goes through the same path as a drawer tap, so the fragment and the check state are set
		// up the same way.
		onMenuClicked(listItems.indexOf(preselectedItem));
	}

	@Override
	public boolean trackGoogleAnalyticsScreenName() {
		return false;
	}

	@Override
	public void doOnOrientationChange() {
		BaseFragment currentFragment = getCurrentFragment();

		if (currentFragment != null) {
			currentFragment.doOnOrientationChange();
		}
	}

	@Override
	public void onMenuClicked(int position) {
		super.onMenuClicked(position);

		// Negative positions are ignored after the base class has handled them.
		if (position > -1) {
			DrawerMenuEntry menuEntry = listItems.get(position);

			BaseFragment fragment = null;
			BaseFragment currentFragment = getCurrentFragment();

			switch (menuEntry) {
			case MAIN_PAGE:
				// The main page is not recreated when already shown. The fragment stays null, so
				// the else branch below restores the check mark.
				if (!(currentFragment instanceof MainFragment)) {
					fragment = new MainFragment();
				}
				break;
			case ACTIONS:
				// ACTIONS, DISCOVERIES, BESTSELLER and SETS differ only in the string resources
				// used to look up the category by API name and display label.
				fragment = ProductOverviewFragment.newInstance(DataProvider.getInstance().getCategoryByNameAndTranslation(getString(R.string.api_actions),
						getString(R.string.menu_actions)));
				break;
			case DISCOVERIES:
				fragment = ProductOverviewFragment.newInstance(DataProvider.getInstance().getCategoryByNameAndTranslation(getString(R.string.api_discoveries),
						getString(R.string.menu_discoveries)));
				break;
			case BESTSELLER:
				fragment = ProductOverviewFragment.newInstance(DataProvider.getInstance().getCategoryByNameAndTranslation(getString(R.string.api_bestseller),
						getString(R.string.menu_bestseller)));
				break;
			case SETS:
				fragment = ProductOverviewFragment.newInstance(DataProvider.getInstance().getCategoryByNameAndTranslation(getString(R.string.api_sets),
						getString(R.string.menu_sets)));
				break;
			case MY_WINES:
				// While logged out, login is started and no fragment is made, so the drawer check
				// falls back to the previously shown entry.
				if (AppPreferences.getInstance().isLoggedIn(this) == false) {
					startLoginActivity();
				} else {
					fragment = MyWinesFragment.newInstance();
				}
				break;
			case MY_PROFILE:
				if (AppPreferences.getInstance().isLoggedIn(this) == false) {
					startLoginActivity();
				} else {
					fragment = ProfileFragment.newInstance();
				}
				break;
			case RECOMMEND_FRIENDS:
				if (AppPreferences.getInstance().isLoggedIn(this) == false) {
					startLoginActivity();
				} else {
					fragment = InviteFriendsFragment.newInstance();
				}
				break;
			case LAST_SEEN:
				// Uses the no-argument factory, unlike the category entries above.
				fragment = ProductOverviewFragment.newInstance();
				break;
			default:
				break;
			}

			if (fragment != null) {
				// Stores the now checked row as the fallback before replacing the content.
				currentCheckedDrawerItem = getDrawer().getCheckedItemPosition();
				// commitAllowingStateLoss does not throw when called after the activity state has
				// been saved. A replacement made then may be lost on restore.
				getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_content, fragment).commitAllowingStateLoss();
			} else {
				// Moves the check from the tapped row back to the last row that showed a fragment,
				// and scrolls the drawer to it.
				getDrawer().setItemChecked(currentCheckedDrawerItem, true);
				getDrawer().setSelection(getDrawer().getCheckedItemPosition());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both managers are registered on every resume with the same SDK id.
		CrashManager.register(this, Constants.getHockeySdkId());
		UpdateManager.register(this, Constants.getHockeySdkId());

		// Opens the rating screen on top each time the preference reports it should be shown.
		if (AppPreferences.getInstance().showRatingActivity()) {
			Intent intent = new Intent(MainActivity.this, RatingActivity.class);
			startActivity(intent);
		}
	}

	private BaseFragment getCurrentFragment() {
		// Returns null while the container is empty. The cast holds for every fragment this class
		// inserts, since each is held as a BaseFragment.
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment_content);
	}

	@Override
	public void onDrawerOpened() {
		setTitle(R.string.app_name_release);
	}

	@Override
	public void onDrawerClosed() {
	}

	private class DrawerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public DrawerMenuEntry getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are built in code as a RelativeLayout wrapping one single-line TextView.
			// Recycled rows reuse it, so all styling below is reapplied on each call.
			if (convertView == null) {
				convertView = new RelativeLayout(MainActivity.this);
				TextView tv = new TextView(MainActivity.this);
				tv.setSingleLine(true);
				((RelativeLayout) convertView).addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}

			TextView tv = (TextView) ((RelativeLayout) convertView).getChildAt(0);
			DrawerMenuEntry menuEntry = listItems.get(position);

			tv.setAllCaps(true);
			tv.setMinHeight((int) getResources().getDimension(R.dimen.drawer_item_height));

			if (menuEntry.categoryIndex == 0) {
				//noinspection deprecation
				tv.setTextAppearance(MainActivity.this, R.style.AppTheme_TextStyle_Standard);
			} else {
				//noinspection deprecation
				tv.setTextAppearance(MainActivity.this, R.style.AppTheme_TextStyle_Small);
			}

			// Marks the start of category 1. LAST_SEEN at position 5 follows SETS (category 0) at
			// 4 and gets margin_default; MY_WINES at 6 follows LAST_SEEN and gets 0. Position 0 is
			// category 0, so the && stops before getItem(-1) is ever evaluated.
			if (getItem(position).categoryIndex == 1 && getItem(position - 1).categoryIndex == 0) {
				((RelativeLayout.LayoutParams) tv.getLayoutParams()).topMargin = (int) getResources().getDimension(R.dimen.margin_default);
			} else {
				((RelativeLayout.LayoutParams) tv.getLayoutParams()).topMargin = 0;
			}

			// Left padding is margin_large and right padding is margin_default; the label is
			// centred vertically within the row's minimum height.
			tv.setPadding((int) getResources().getDimension(R.dimen.margin_large), 0, (int) getResources().getDimension(R.dimen.margin_default), 0);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setCompoundDrawablePadding(Constants.DP_8);

			tv.setText(menuEntry.labelResId);

			return convertView;
		}

	}

}
