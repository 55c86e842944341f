/*
 * Fills the detail screen of one billing record from the launching intent's extras, doing no
 * lookup of its own. The text fields are copied as given, and only the minutes and seconds lines
 * depend on the record type.
 */
package com.evnetro.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.adapters.BillingAdapter;

import br.com.ilhasoft.support.view.BaseActivity;

/**
 * One billing record, from the extras BillingAdapter puts. Minutes follow the list's rules: calls
 * are debits (zero is "free") with seconds, every other type is a credit.
 */
public class BillingDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_detail);

        Bundle extras = getIntent().getExtras();
        // The type decides the whole minutes block below; any type other than BILLING_TYPE_CALL is
        // shown as a credit.
        boolean call = extras.getInt("type") == BillingAdapter.BILLING_TYPE_CALL;

        ((TextView) findViewById(R.id.txt_vw_description)).setText(extras.getString("description"));
        ((TextView) findViewById(R.id.txt_vw_detail)).setText(extras.getString("detail"));
        ((TextView) findViewById(R.id.txt_vw_date)).setText(extras.getString("dateString"));
        ((TextView) findViewById(R.id.txt_vw_time)).setText(extras.getString("hourMinutes"));

        TextView textViewMinutes = (TextView) findViewById(R.id.txt_vw_minutes);
        TextView textViewSeconds = (TextView) findViewById(R.id.txt_vw_seconds);
        if (call) {
            // The numeric "minutes" extra picks the case, but the figure shown comes from the
            // preformatted "minutesString" extra, so both must describe the same amount. A free
            // call keeps the default colour.
            if (extras.getDouble("minutes") == 0) {
                textViewMinutes.setText(R.string.free);
            } else {
                textViewMinutes.setTextColor(ContextCompat.getColor(this, R.color.red));
                // For example, a call with minutesString "3" and seconds 42 shows "-3m" in red and
                // "42s".
                textViewMinutes.setText("-" + extras.getString("minutesString") + "m");
            }
            textViewSeconds.setText(extras.getLong("seconds") + "s");
        } else {
            textViewMinutes.setTextColor(ContextCompat.getColor(this, R.color.green));
            textViewMinutes.setText("+" + extras.getString("minutesString") + "m");
            // Credits carry no duration, so the seconds view is removed from the layout rather
            // than left blank.
            textViewSeconds.setVisibility(View.GONE);
        }
    }
}
