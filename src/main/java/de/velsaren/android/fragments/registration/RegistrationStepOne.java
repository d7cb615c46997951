/*
 * Shows the e-mail step of registration and, when the button with id btn is pressed, hands the
 * e-mail EditText itself, not its text, to the hosting RegistrationActivity through
 * onEmailEntered. onCreateView has to run before any click, because it caches both the activity
 * and the field that onClick uses.
 */
package de.velsaren.android.fragments.registration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.velsaren.android.R;
import de.velsaren.android.activities.RegistrationActivity;
import de.velsaren.android.core.BaseFragment;

/**
 * The E-mail input step of the registration process
 */
public class RegistrationStepOne extends BaseFragment implements View.OnClickListener {

    /* *******************************************************************************
     *
     * Member fields
     *
     * *******************************************************************************/

    private RegistrationActivity activity;
    /**
     * Kept as the view rather than its text, so the activity reads whatever is typed at the moment
     * the button is pressed.
     */
    private EditText etEmail;
    
    /* *******************************************************************************
     *
     * Life cycle
     * 
     * *******************************************************************************/

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_step_one, container, false);
        // The cast throws a ClassCastException if this fragment is hosted by any activity other
        // than RegistrationActivity.
        activity = (RegistrationActivity) getActivity();
        etEmail = (EditText) view.findViewById(R.id.et_email);
        // The fragment is its own click listener, so onClick has to tell clicks apart by view id.
        view.findViewById(R.id.btn).setOnClickListener(this);
        return view;
    }

    /**
     * Nothing is rebuilt on rotation, because the step keeps no state beyond the views themselves.
     */
    @Override
    public void doOnOrientationChange() { }

    /* *******************************************************************************
     *
     * OnClickListener
     * 
     * *******************************************************************************/

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn:
                activity.onEmailEntered(etEmail);
                break;
        }
    }
}
