/*
 * Offers a date picker that starts at the start of tomorrow and cannot go below it. On save it
 * turns the picked day into a Date at midnight local time and returns it to the caller.
 */
package de.velsaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;

import java.util.Calendar;

/**
 * Lets the customer choose the earliest day the order may be shipped, tomorrow at the soonest,
 * and returns it as "selected_date" (a java.util.Date at the start of that day) with RESULT_OK.
 */
public class ShippingTimeActivity extends BaseActivity implements View.OnClickListener {

    private DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_shipping_time);

        Calendar tomorrow = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over month and year, e.g. 31 December becomes 1 January of
        // the next year.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Zeroing the time makes the minimum the start of tomorrow, not this time of day tomorrow.
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);

        datePicker = (DatePicker) findViewById(R.id.date_picker);
        datePicker.setMinDate(tomorrow.getTimeInMillis());
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));

        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void doOnOrientationChange() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                Calendar selectedDate = Calendar.getInstance();
                // clear() drops the current time of day, so only the picked day is set and the
                // Date falls at 00:00:00.000 in the default time zone.
                selectedDate.clear();
                selectedDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

                Intent data = new Intent();
                data.putExtra("selected_date", selectedDate.getTime());
                setResult(RESULT_OK, data);
                finish();
                break;
        }
    }
}
