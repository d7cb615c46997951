/*
 * Shows the passed customer's first name, last name and gender for editing. It validates the input
 * and returns a new Customer holding only those three fields as the "customer_upload" result
 * extra. No network request is made here; the caller gets the data with RESULT_OK.
 */
package de.velsaren.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.Customer;

public class EditMyCustomerDataActivity extends BaseActivity implements View.OnClickListener {

    private EditText etFirstName;
    private EditText etLastName;
    private RadioButton rbMrs;
    private RadioButton rbMr;
    private Customer customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_edit_my_customer_data);

        // get view reference
        etFirstName = (EditText) findViewById(R.id.et_first_name);
        etLastName = (EditText) findViewById(R.id.et_last_name);
        rbMrs = (RadioButton) findViewById(R.id.rb_mrs);
        rbMr = (RadioButton) findViewById(R.id.rb_mr);

        // A customer extra is required, as it is read right away below.
        customer = (Customer) getIntent().getSerializableExtra("customer");

        etFirstName.setText(customer.getFirstName());
        etLastName.setText(customer.getLastName());
        // Places the cursor at the end of each prefilled name.
        etFirstName.setSelection(etFirstName.getText().toString().length());
        etLastName.setSelection(etLastName.getText().toString().length());
        // Any gender other than "male", null included, preselects Mrs.
        if ("male".equalsIgnoreCase(customer.getGender())) {
            rbMr.setChecked(true);
        } else {
            rbMrs.setChecked(true);
        }

        // set click listener
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void doOnOrientationChange() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_save:
            onSaveClicked();
            break;
        }
    }

    private void onSaveClicked() {
        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        // Gender follows rbMr alone: if it is unchecked, the result is "female".
        String gender = rbMr.isChecked() ? "male" : "female";

        // Names are trimmed first, so whitespace-only input counts as empty and only shows the
        // hint.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            // display hint
            new AlertDialog.Builder(this).setTitle(R.string.hint)
                    .setMessage(R.string.fill_out_all_input_fields).setPositiveButton(R.string.ok, null).show();
        } else {
            // Only first name, last name and gender are set on this new object. Other fields are
            // left at their defaults for the caller to handle.
            Customer customerUpload = new Customer();
            customerUpload.setFirstName(firstName);
            customerUpload.setLastName(lastName);
            customerUpload.setGender(gender);
            // create result intent
            Intent data = new Intent();
            data.putExtra("customer_upload", customerUpload);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
