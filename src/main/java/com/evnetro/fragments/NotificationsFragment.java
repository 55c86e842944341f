/*
 * Lists notifications from the local notifications table through a cursor adapter. When DBAdapter
 * reports no stored notifications, it fetches the user's "Notifications" objects from Parse,
 * oldest first. It writes each non-empty announcement plus date-title rows into the table and
 * swaps a fresh cursor into the adapter. The database is opened before each read and closed on
 * every branch, including inside the async callback.
 */
package com.evnetro.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evnetro.R;
import com.evnetro.adapters.NotificationsAdapter;
import com.evnetro.preferences.Preferences;
import com.evnetro.utils.DBAdapter;
import com.evnetro.utils.NotificationLucy;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Calendar;
import java.util.List;

public class NotificationsFragment extends Fragment {

    ListView listView;
    /**
     * Static and public, so other code can reach the adapter of the most recently created view
     * through the class.
     */
    public static NotificationsAdapter notificationsAdapter;
    DBAdapter dbAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        dbAdapter = new DBAdapter(getContext());
        listView = (ListView) view.findViewById(R.id.listView);
        displayListView();
    }

    private void displayListView() {
        dbAdapter.open();
        Cursor cursor = dbAdapter.getAllRows(DBAdapter.DATABASE_TABLE_NOTIFICATIONS);
        notificationsAdapter = new NotificationsAdapter(
                getContext(),
                cursor);

        listView.setAdapter(notificationsAdapter);
        // Fetches from Parse only when the local table holds no notifications; otherwise the
        // stored rows are shown.
        if (dbAdapter.withoutNotifications()) {
            // Query with where clause
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Notifications");
            // The e164 value is the stored country code followed directly by the stored phone
            // number.
            query.whereEqualTo("e164", Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE)+ Preferences.getString(Preferences.Key.PHONE_NUMBER));
            query.orderByAscending("createdAt");
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> notifications, ParseException e) {
                    if (e == null) {
                        dbAdapter.open();
                        // First pass: counts the valid announcements so that the second pass can
                        // tell which one is last.
                        int announcementCount = 0;
                        long prevUnixtime = 0;
                        for (ParseObject notification : notifications) {
                            // Concatenating with "" turns a missing field into the text "null",
                            // which is why the checks below compare against "null".
                            String text = "" + notification.get("message");
                            String type = "" + notification.get("type");
                            if (!text.equals("null") && !text.trim().equals("") && type.equals("announcement")) {
                                announcementCount++;
                            }
                        }

                        int count = 0;
                        for (ParseObject notification : notifications) {
                            String text = "" + notification.get("message");
                            String type = "" + notification.get("type");
                            long unixtime = notification.getCreatedAt().getTime();

                            if (!text.equals("null") && !text.trim().equals("") && type.equals("announcement")) {
                                // For announcements A and B on day 1 and C on day 2: A and B go
                                // in, then the day changes, so a title stamped with B's time goes
                                // in before C, and C, as the last, gets a title with its own time.
                                // The rows are A, B, title, C, title, so each day's group ends
                                // with its title row.
                                if (count > 0 && isDateTitle(prevUnixtime, unixtime))
                                    dbAdapter.insertNotification(NotificationLucy.IS_DATE_TITLE, prevUnixtime);

                                dbAdapter.insertNotification(text, unixtime);

                                if (count == announcementCount - 1) {
                                    dbAdapter.insertNotification(NotificationLucy.IS_DATE_TITLE, unixtime);
                                }

                                prevUnixtime = unixtime;
                                count++;
                            }
                        }
                        // Re-queries after the inserts so that the adapter sees the new rows.
                        Cursor cursor = dbAdapter.getAllRows(DBAdapter.DATABASE_TABLE_NOTIFICATIONS);
                        notificationsAdapter.changeCursor(cursor);
                        notificationsAdapter.notifyDataSetChanged();
                        dbAdapter.close();
                    } else {
                        // On failure the list keeps the empty cursor it already had.
                        Log.d("score", "Error: " + e.getMessage());
                        dbAdapter.close();
                    }
                }
            });
        } else {
            cursor = dbAdapter.getAllRows(DBAdapter.DATABASE_TABLE_NOTIFICATIONS);
            notificationsAdapter.changeCursor(cursor);
            notificationsAdapter.notifyDataSetChanged();
            dbAdapter.close();
        }
    }

    /**
     * Compares the calendar day (year and day of the year) in the default time zone.
     */
    private boolean isDateTitle(long past, long courrent) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(past);
        // Day of year is at most 366, so year*1000 + day is unique per day; day 45 of year Y gives
        // Y*1000 + 45.
        int pastDate = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

        calendar.setTimeInMillis(courrent);
        int courrentDate = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

        return pastDate != courrentDate;
    }
}
