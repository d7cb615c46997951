/*
 * Collects salutation, first and last name, password and terms consent, then passes those views
 * unchanged to RegistrationActivity.onRemainingDataEntered when the button is pressed. The terms
 * text is built from HTML, and its links are routed through a URLSpan listener. Two custom-scheme
 * link targets open SingleFragmentActivity in web view mode, loading either the terms URL or the
 * privacy URL. SpinnerAdapter supplies a caption row at position 0 that cannot be picked from the
 * list, followed by the two salutation choices.
 */
package de.velsaren.android.fragments.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.velsaren.android.R;
import de.velsaren.android.activities.RegistrationActivity;
import de.velsaren.android.activities.SingleFragmentActivity;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.core.Constants;
import de.velsaren.android.utils.Utilities;

/**
 * The user personalization input step of the registration process
 */
public class RegistrationStepTwo extends BaseFragment implements View.OnClickListener {

    /* *******************************************************************************
     *
     * Member fields
     *
     * *******************************************************************************/

    private RegistrationActivity activity;
    private Spinner sSalutation;
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etPassword;
    private TextView tvTermsAggreement;
    /**
     * Like the other fields, this is filled in onCreateView and handed on as a view, so the
     * activity decides how to read and check it.
     */
    private CheckBox cbTermsAggreement;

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
        View view = inflater.inflate(R.layout.fragment_registration_step_two, container, false);
        // This cast requires the host to be RegistrationActivity, and onClick relies on the cached
        // reference.
        activity = (RegistrationActivity) getActivity();
        sSalutation = (Spinner) view.findViewById(R.id.spinner);
        // A new adapter is created on each onCreateView, and its items are read from resources at
        // that moment.
        sSalutation.setAdapter(new SpinnerAdapter());
        // Position 0 is the salutation caption, so no salutation is preselected and the user has
        // to pick one.
        sSalutation.setSelection(0);
        etFirstName = (EditText) view.findViewById(R.id.et_first_name);
        etLastName = (EditText) view.findViewById(R.id.et_last_name);
        etPassword = (EditText) view.findViewById(R.id.et_password);
        cbTermsAggreement = (CheckBox) view.findViewById(R.id.cb_terms_aggreement);
        tvTermsAggreement = (TextView) view.findViewById(R.id.tv_terms_aggreement);
        view.findViewById(R.id.btn).setOnClickListener(this);

        // The terms string is parsed as HTML so that it can carry link spans, and every span click
        // goes to the listener below instead of the default URL handling.
        Utilities.setUrlStringBuilderText(tvTermsAggreement, 
                                          Html.fromHtml(getString(R.string.terms_agreement)),
                                          new Utilities.URLSpanClickListener() {

            @Override
            public void onURLSpanClicked(URLSpan span) {
                // The match ignores case, and any span URL other than these two targets does
                // nothing.
                if (span.getURL().equalsIgnoreCase("wineinblack://open-agb")) {
                    // Each branch starts the same single-fragment activity and differs only in the
                    // URL string resource passed under the key url.
                    Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                    intent.putExtra("single_fragment_type",
                                    SingleFragmentActivity.SingleFragmentType.WEB_VIEW);
                    intent.putExtra("url", 
                                    getString(R.string.url_terms));
                    startActivity(intent);
                } else if (span.getURL().equalsIgnoreCase("wineinblack://open-privacy")) {
                    Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
                    intent.putExtra("single_fragment_type",
                                    SingleFragmentActivity.SingleFragmentType.WEB_VIEW);
                    intent.putExtra("url", 
                                    getString(R.string.url_privacy));
                    startActivity(intent);
                }
            }
        });
        return view;
    }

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
                // Views are passed instead of their values, so the activity sees the current text,
                // checkbox state and spinner selection at click time.
                activity.onRemainingDataEntered(etFirstName,
                                                etLastName,
                                                etPassword,
                                                sSalutation,
                                                cbTermsAggreement);
                break;
        }
    }

    /* *******************************************************************************
     * 
     * SpinnerAdapter 
     * 
     * *******************************************************************************/

    private class SpinnerAdapter extends BaseAdapter {

        /**
         * Built when the adapter is created, so getString needs the fragment attached at that
         * point; index 0 is the caption, 1 is Mr and 2 is Mrs.
         */
        private String[] items = {getString(R.string.salutation), getString(R.string.mr), getString(R.string.mrs)};

        /**
         * Position 0 is the caption, so it cannot be chosen from the dropdown, but it can still be
         * the shown selection.
         */
        @Override
        public boolean isEnabled(int position) {
            return position > 0;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        /**
         * Every row reports id 0, so ids cannot tell the entries apart and only the position
         * identifies the choice.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A recycled convertView is reused as is; otherwise a new TextView comes from createView,
         * so the cast below always holds. The closed spinner shows white text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView();
            }
            TextView textView = (TextView) convertView;
            String item = items[position];
            textView.setTextColor(getResources().getColor(R.color.white));
            textView.setText(item);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView();
            }
            TextView textView = (TextView) convertView;
            String item = items[position];
            textView.setTextColor(getResources().getColor(R.color.grey_1));
            textView.setPadding(Constants.DP_16, Constants.DP_16, Constants.DP_16, Constants.DP_16);
            textView.setText(item);
            return convertView;
        }

        /**
         * Both getView and getDropDownView use this method, so every row shares the standard text
         * style and vertical centring.
         */
        private TextView createView() {
            TextView view = new TextView(getActivity());
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setTextAppearance(getActivity(), R.style.AppTheme_TextStyle_Standard);
            return view;
        }
    }
}
