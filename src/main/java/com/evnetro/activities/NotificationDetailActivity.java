/*
 * Shows one notification from the launching intent's extras. Its delete button removes the row
 * from the local database, refreshes the notifications list if that list is alive, and closes the
 * screen.
 */
package com.evnetro.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.fragments.NotificationsFragment;
import com.evnetro.utils.DBAdapter;

import br.com.ilhasoft.support.view.BaseActivity;

/**
 * One notification, from the extras NotificationsAdapter puts. Delete removes its row (and a day
 * title left alone) and closes the screen.
 */
public class NotificationDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);

        // Final so that the click listener below can read the "id" extra when the button is
        // tapped.
        final Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.txt_vw_message)).setText(extras.getString("message"));
        ((TextView) findViewById(R.id.txt_vw_date)).setText(extras.getString("date"));
        ((TextView) findViewById(R.id.txt_vw_time)).setText(extras.getString("hourMinutes"));

        findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DBAdapter dbAdapter = new DBAdapter(NotificationDetailActivity.this);
                // A new DBAdapter is opened for each tap and closed again before the screen
                // finishes.
                dbAdapter.open();
                dbAdapter.deleteNotificationRow(extras.getInt("id"));
                // Refreshes the list the way NotificationLucy does, while it exists.
                if (NotificationsFragment.notificationsAdapter != null) {
                    // The static adapter reference is null when the list fragment does not exist.
                    // When it does, swapping in a cursor over all notification rows removes the
                    // deleted row from the open list.
                    NotificationsFragment.notificationsAdapter.changeCursor(
                            dbAdapter.getAllRows(DBAdapter.DATABASE_TABLE_NOTIFICATIONS));
                }
                dbAdapter.close();
                finish();
            }
        });
    }
}
