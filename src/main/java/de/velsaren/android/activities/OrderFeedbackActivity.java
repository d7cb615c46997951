package de.velsaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;

/**
 * Shown after a successful order (OrderActivity passes its "order_response"): thanks the customer
 * and leads back to the shop's main screen.
 */
public class OrderFeedbackActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_feedback);

        findViewById(R.id.btn_back_to_shop).setOnClickListener(this);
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
            case R.id.btn_back_to_shop:
                // Returns to the running main screen and closes the screens above it.
                Intent intent = new Intent(this, MainActivity.class);
                // With CLEAR_TOP, SINGLE_TOP hands the intent to the running MainActivity instead
                // of creating a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }
}
