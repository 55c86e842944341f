/*
 * Sends Parse push broadcasts to the app and checks DBAdapter's notifications table, the open
 * notifications list and the activity that is started. push puts the JSON in the "com.parse.Data"
 * extra (none when null), broadcasts it and idles the main looper. stored() reads column 1 of
 * every row in cursor order. The tests expect a day's first announcement to add an "isDateTitle"
 * row ahead of it, a later one to reuse that row, and any other push to store nothing. An open
 * broadcast starts MainActivity, with "menuFragment" set only for an announcement.
 */
package com.evnetro.utils;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.ListView;

import com.evnetro.activities.MainActivity;
import com.evnetro.fragments.NotificationsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: Parse push broadcasts of announcements are stored under today's title; opening one starts the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static void push(String data) {
        Intent intent = new Intent("com.parse.push.intent.RECEIVE");
        if (data != null) {
            intent.putExtra("com.parse.Data", data);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling the main looper delivers the broadcast, so the receiver has run before the caller
        // checks.
        shadowOf(getMainLooper()).idle();
    }

    private static String announcement(String type, String alert) {
        // Values go in unescaped: announcement("announcement", "Hi") gives
        // {"alert":"Hi","payload":{"type":"announcement"}}, and a quote in either would break the
        // JSON.
        return "{\"alert\":\"" + alert + "\",\"payload\":{\"type\":\"" + type + "\"}}";
    }

    /** The stored messages, newest first. */
    private static String stored() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.getAllRows(DBAdapter.DATABASE_TABLE_NOTIFICATIONS);
        List<String> rows = new ArrayList<>();
        for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) {
            // Column 1 holds the stored text; an empty table gives an empty string.
            rows.add(c.getString(1));
        }
        db.close();
        return TextUtils.join("|", rows);
    }

    @Test
    public void announcementPushIsStoredAndTheOpenListRefreshes() throws Exception {
        NotificationsTest.signIn();
        ListView list = NotificationsTest.lucyTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        push(announcement("announcement", "Double minutes today"));
        // The list should show a row for the day's title, the alert, then its time of day, such as
        // 9:05.
        assertTrue(NotificationsTest.rows(list), NotificationsTest.rows(list)
                .matches("Today\\|Double minutes today\\|\\d+:\\d\\d"));
    }

    @Test
    public void onlyAnnouncementsAreStoredUnderOneTitleForToday() throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // 86400000 ms is one day. A message and a title row two days old mean today's first
        // announcement must add a new title rather than reuse this one.
        db.insertNotification("Old", System.currentTimeMillis() - 86400000L * 2);
        db.insertNotification("isDateTitle", System.currentTimeMillis() - 86400000L * 2);
        db.close();
        push(announcement("announcement", "First"));
        assertEquals("isDateTitle|First|isDateTitle|Old", stored());
        push(announcement("announcement", "Second"));
        assertEquals("isDateTitle|Second|First|isDateTitle|Old", stored());
        push(announcement("promo", "Not kept"));
        // Neither a push with no data nor one without a payload stores anything.
        push(null);
        push("{\"alert\":\"No payload\"}");
        assertEquals("isDateTitle|Second|First|isDateTitle|Old", stored());
    }

    @Test
    public void openingAnAnnouncementPushStartsMainActivity() {
        Intent open = new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", announcement("announcement", "Hi"));
        RuntimeEnvironment.getApplication().sendBroadcast(open);
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivity takes the start off the queue, so each check reads only its own
        // broadcast's start.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("announcement", started.getStringExtra("menuFragment"));

        for (String data : new String[] {"{\"alert\":\"No payload\"}", null}) {
            RuntimeEnvironment.getApplication().sendBroadcast(data == null ? new Intent("com.parse.push.intent.OPEN")
                    : new Intent("com.parse.push.intent.OPEN").putExtra("com.parse.Data", data));
            shadowOf(getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(null, started.getStringExtra("menuFragment"));
        }
    }
}
