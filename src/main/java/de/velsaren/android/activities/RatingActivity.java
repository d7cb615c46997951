package de.velsaren.android.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseActivity;

/**
 * Asks the customer to rate the app in the store. "Rate" opens the store page, "later" asks again
 * after further starts, "never" stops asking; each records the answer and closes the screen.
 */
public class RatingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rating);

        findViewById(R.id.btn_rate).setOnClickListener(this);
        findViewById(R.id.btn_later).setOnClickListener(this);
        findViewById(R.id.btn_never).setOnClickListener(this);
    }

    @Override
    public void doOnOrientationChange() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the screen has no menu items.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rate:
                // "Rate" and "never" both stop the prompt for good. The answer is stored before
                // the store is opened.
                AppPreferences.getInstance().setRatingAnswered(true);
                openStorePage();
                finish();
                break;
            case R.id.btn_later:
                // Restarts the count, so the prompt is due again after the same number of starts.
                AppPreferences.getInstance().setRatingAnswered(false);
                finish();
                break;
            case R.id.btn_never:
                AppPreferences.getInstance().setRatingAnswered(true);
                finish();
                break;
        }
    }

    /**
     * Opens the store app on this app's page, or the store's web page when no store app is
     * installed.
     */
    private void openStorePage() {
        try {
            // The market scheme is handled only by a store app. Without one, startActivity throws
            // ActivityNotFoundException and the web page is tried.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }
}
