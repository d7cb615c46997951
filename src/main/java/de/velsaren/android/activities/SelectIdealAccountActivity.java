package de.velsaren.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseActivity;
import de.velsaren.android.data.Payment;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the banks of the iDEAL payment ("payment" extra, options.bank_types: bank group type to
 * bank name) and returns the chosen bank group type as "ideal_bank" with RESULT_OK; OrderActivity
 * sends it as "bankgrouptype".
 */
public class SelectIdealAccountActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Parallel to the shown bank names: the row position is the index of the key.
     */
    private final ArrayList<String> bankTypes = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setContentView(R.layout.activity_select_ideal_account);

        // Keys and names are kept in the map's order, so a row position gives its key.
        ArrayList<String> bankNames = new ArrayList<String>();
        Payment payment = (Payment) getIntent().getSerializableExtra("payment");
        // Without options or bank types, the list stays empty and nothing can be chosen.
        if (payment != null && payment.getOptions() != null && payment.getOptions().getBankTypes() != null) {
            for (Map.Entry<String, String> bank : payment.getOptions().getBankTypes().entrySet()) {
                bankTypes.add(bank.getKey());
                bankNames.add(bank.getValue());
            }
        }

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bankNames));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void doOnOrientationChange() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // Returns the key, the bank group type, not the shown name.
        data.putExtra("ideal_bank", bankTypes.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
