package de.velsaren.android.core;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import de.velsaren.android.R;

/**
 * A screen with a navigation drawer: a single-choice list on the left, opened from the home
 * button, and the content container R.id.fl_fragment_content.
 */
public abstract class DrawerActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private ListView drawer;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold drawer_layout and lv_drawer. Subclasses call super.onCreate before
        // using getDrawer or setDrawerAdapter.
        setContentView(R.layout.activity_drawer);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = (ListView) findViewById(R.id.lv_drawer);
        drawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuClicked(position);
            }
        });

        // The two strings describe the open and close actions for accessibility.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                DrawerActivity.this.onDrawerOpened();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                DrawerActivity.this.onDrawerClosed();
            }
        };
        // With the toggle as listener, the indicator follows the drawer and onDrawerOpened and
        // onDrawerClosed are passed on.
        drawerLayout.setDrawerListener(drawerToggle);

        // Needs a theme with an action bar; otherwise getSupportActionBar returns null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // shows the drawer indicator instead of the Up arrow
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the indicator in step after the change. super has already called
        // doOnOrientationChange.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the home button opens and closes the drawer
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setDrawerAdapter(BaseAdapter adapter) {
        drawer.setAdapter(adapter);
    }

    public ListView getDrawer() {
        return drawer;
    }

    /**
     * Called with the row position when a drawer row is clicked: checks that row (-1 checks
     * nothing) and closes the drawer. Subclasses open the screen of the row after calling super.
     */
    public void onMenuClicked(int position) {
        // -1 leaves the current checked row as it is.
        if (position > -1) {
            drawer.setItemChecked(position, true);
        }
        // The drawer closes whatever the position, even when nothing was checked.
        drawerLayout.closeDrawer(drawer);
    }

    public abstract void onDrawerOpened();

    public abstract void onDrawerClosed();
}
