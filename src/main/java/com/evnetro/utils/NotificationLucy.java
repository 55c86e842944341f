/*
 * Receives Parse push messages, stores announcements in the local notifications table and picks
 * what opens when a push is tapped. onPushReceive lets the Parse receiver handle the push first,
 * then passes the raw JSON to saveMessageFromPush. That method writes a message row and a date
 * title row through DBAdapter and refreshes the notifications list if its adapter exists.
 * onPushOpen does not call super; it reads the payload type and starts MainActivity with it.
 */
package com.evnetro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.evnetro.R;
import com.evnetro.activities.MainActivity;
import com.evnetro.fragments.NotificationsFragment;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationLucy extends ParsePushBroadcastReceiver {

    /**
     * Message text that marks a date title row rather than a real message; DBAdapter checks for it
     * when deleting.
     */
    public static final String IS_DATE_TITLE = "isDateTitle";
    DBAdapter dbAdapter;
    private final String TAG = "NotificationLucy";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);

        String pushDataStr = intent.getStringExtra("com.parse.Data");
        if (pushDataStr == null) {
            Log.e(TAG, "Can not get push data from intent.");
        } else {
            saveMessageFromPush(context, pushDataStr);
        }
    }

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return MainActivity.class;
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return R.drawable.img_lucy_flashing_pink;
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // Send a Parse Analytics "push opened" event
        ParseAnalytics.trackAppOpenedInBackground(intent);

        // Data is json, with a payload object holding the notification type. Without data or
        // payload the type stays null.
        String pushDataStr = intent.getStringExtra("com.parse.Data");
        JSONObject pushData = null;
        String type = null;
        try {
            pushData = new JSONObject(pushDataStr != null ? pushDataStr : "{}");
            JSONObject payload = pushData.optJSONObject("payload");
            type = payload != null ? payload.optString("type") : null;
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected JSONException when receiving push data: ", e);
        }
        // MainActivity starts in every case, with menuFragment null when no type was found.
        Intent i = new Intent(context, MainActivity.class);
        i.putExtra("menuFragment", type);
        // NEW_TASK is needed because the context here belongs to a receiver, not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void saveMessageFromPush(Context context, String pushDataStr) {
        JSONObject pushData = null;
        try {
            // A parse failure leaves pushData null, and the push is dropped without saving.
            pushData = new JSONObject(pushDataStr);
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected JSONException when receiving push data: ", e);
        }
        if (pushData != null){
            String message = pushData.optString("alert");
            long time = System.currentTimeMillis();

            // A missing "payload" object or "type" gives "".
            JSONObject payload = pushData.optJSONObject("payload");
            String type = payload != null ? payload.optString("type") : "";
            // Only announcement pushes are saved.
            if (type.equals("announcement")) {
                dbAdapter = new DBAdapter(context);
                // Open the database table.
                dbAdapter.open();
                Cursor lastRow = dbAdapter.getLastRow(DBAdapter.DATABASE_TABLE_NOTIFICATIONS);
                if (lastRow.getCount() != 0) {
                    // The newest row is the date title written last, so a same-day match means
                    // today's title already exists.
                    if (isSameDay(lastRow.getLong(DBAdapter.COL_DATE_TABLE_IN_MILISECONDS_NOTIFICATIONS), time)){
                        // Deleting that title, then writing the message and a new title, keeps the
                        // title at the head of the day in the newest-first list. Example: with
                        // title 5 for today, a new announcement deletes 5 and adds message 6 and
                        // title 7.
                        dbAdapter.deleteRow(DBAdapter.DATABASE_TABLE_NOTIFICATIONS, lastRow.getInt(DBAdapter.COL_ROWID_TABLE_NOTIFICATIONS));
                        dbAdapter.insertNotification(message, time);
                        dbAdapter.insertNotification(IS_DATE_TITLE, time);
                    } else {
                        // A new day, or an empty table below, starts a group with the message
                        // followed by its own title.
                        dbAdapter.insertNotification(message, time);
                        dbAdapter.insertNotification(IS_DATE_TITLE, time);
                    }
                } else {
                    dbAdapter.insertNotification(message, time);
                    dbAdapter.insertNotification(IS_DATE_TITLE, time);
                }
                lastRow.close();
                // The list adapter is a static field of NotificationsFragment; when present it
                // gets a fresh newest-first cursor so the new row shows at once.
                if (NotificationsFragment.notificationsAdapter != null) {

                    Cursor cursor = dbAdapter.getAllRows(DBAdapter.DATABASE_TABLE_NOTIFICATIONS);
                    NotificationsFragment.notificationsAdapter.changeCursor(cursor);

                    NotificationsFragment.notificationsAdapter.notifyDataSetChanged();
                }
                dbAdapter.close();
            }
        }
    }

    /**
     * Compares day, month and year in the default time zone, so 23:59 and 00:01 the next day count
     * as different days.
     */
    private boolean isSameDay(long courrent, long past){
        Calendar calendarCourrent = Calendar.getInstance();
        calendarCourrent.setTimeInMillis(courrent);
        Calendar calendarPast = Calendar.getInstance();
        calendarPast.setTimeInMillis(past);

        return  (calendarCourrent.get(Calendar.DATE) == calendarPast.get(Calendar.DATE) &&
                calendarCourrent.get(Calendar.MONTH) == calendarPast.get(Calendar.MONTH) &&
                calendarCourrent.get(Calendar.YEAR) == calendarPast.get(Calendar.YEAR));
    }
}
