package de.velsaren.android.core;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the full-screen modal screens: no action bar and no status bar. The subclass sets
 * the modal window animation.
 */
public abstract class ModalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The theme may provide no action bar, so it is only hidden when there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Modal screens have nothing to rebuild on a configuration change.
     */
    @Override
    public void doOnOrientationChange() {
    }
}
