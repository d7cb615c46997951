package de.velsaren.android.core;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments, all hosted by a BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Passed on by the host activity on a configuration change; does nothing by default.
     */
    public void doOnOrientationChange() {
    }

    public BaseActivity getBaseActivity() {
        // Null while the fragment is not attached. The cast fails if the host is not a
        // BaseActivity.
        return (BaseActivity) getActivity();
    }
}
