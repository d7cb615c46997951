/*
 * Last registration screen, showing a message and one button that finishes the hosting activity.
 * If AppPreferences reports the user as already logged in, the message is hidden and the button is
 * relabelled to lead back to the shop.
 */
package de.velsaren.android.fragments.registration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.core.AppPreferences;
import de.velsaren.android.core.BaseFragment;

/**
 * The registration success information step of the registration process
 */
public class RegistrationStepThree extends BaseFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_step_three, container, false);
        final TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
        final Button btn = (Button) view.findViewById(R.id.btn);
        // The login state is read only once, when the view is built, so a change made later while
        // this screen is open is not reflected.
        if (AppPreferences.getInstance().isLoggedIn(getActivity())) {
            tvMessage.setVisibility(View.GONE);
            btn.setText(R.string.back_to_shop);
        }
        btn.setOnClickListener(this);
        return view;
    }

    @Override
    public void doOnOrientationChange() { }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                // Finishing the hosting activity closes the whole screen, not just this step.
                getActivity().finish();
        }
    }
}
