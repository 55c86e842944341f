/*
 * Signs up a fresh number for each test and seeds notifications in one of two ways: announcements
 * posted straight to Parse's Notifications class, or rows written into the local DBAdapter table.
 * It then opens the main screen on the Lucy tab and reads the list as visible texts joined by "|".
 * The first test covers the Parse fetch into an empty table. The second covers stored rows shown
 * without a fetch, and deletion through the detail screen.
 */
package com.evnetro.fragments;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetro.AppTestSupport;
import com.evnetro.R;
import com.evnetro.activities.MainActivity;
import com.evnetro.activities.NotificationDetailActivity;
import com.evnetro.utils.DBAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the Lucy tab's notifications (Parse fetch, stored rows, day titles, detail and delete). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    /**
     * This matches a "|" followed by an H:MM time after each message, so patterns don't depend on
     * the clock.
     */
    private static final String T = "\\|\\d+:\\d\\d";

    /** Signs up a new number; returns country code + number, the e164 key the app uses on Parse. */
    public static String signIn() throws Exception {
        // The microseconds modulo 100000 give five zero-padded digits; for example, 123456789 µs
        // yields 56789 and the number 2025556789.
        String number = String.format("20255%05d", System.nanoTime() / 1000 % 100000);
        AppTestSupport.signIn("1", number);
        return "1" + number;
    }

    /** The Lucy tab's list on a started main screen. */
    public static ListView lucyTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.vw_pgr)).setCurrentItem(1);
        // Idling after switching to page 1 lets the tab's fragment create its views before the
        // list is looked up.
        shadowOf(getMainLooper()).idle();
        return (ListView) main.findViewById(R.id.listView);
    }

    public static String rows(ListView list) {
        shadowOf(getMainLooper()).idle();
        return TextUtils.join("|", AppTestSupport.visibleTexts(list));
    }

    /**
     * putOpt leaves the field out for a null message, so one announcement has no message at all.
     */
    private static void announce(String e164, String type, String message) throws Exception {
        AppTestSupport.parse("POST", "classes/Notifications", new JSONObject().put("e164", e164).put("type", type)
                .putOpt("message", message).toString());
    }

    @Test
    public void emptyTableFetchesThisNumbersAnnouncementsUnderTheirDayTitle() throws Exception {
        String e164 = signIn();
        announce(e164, "announcement", "Your free minutes are ready to use");
        announce(e164, "promo", "Not an announcement");
        announce(e164, "announcement", "  ");
        announce(e164, "announcement", null);
        announce(e164, "announcement", "Short news");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = lucyTab(main);
        // Three rows are one title plus two messages; the promo, the blank message and the missing
        // one are not listed.
        AppTestSupport.waitFor("fetched rows", () -> list.getCount() == 3);
        AppTestSupport.showScreen(main, "11-notifications");
        // Newer entries come first, and the long message is cut to its first 25 characters plus
        // "...".
        assertTrue(rows(list), rows(list).matches("Today\\|Short news" + T + "\\|Your free minutes are rea\\.\\.\\." + T));
    }

    @Test
    public void storedRowsShownUnfetchedWithDayLabelsAndDeleteDropsALoneTitle() throws Exception {
        String e164 = signIn();
        // This Parse entry must not show, since the table already has rows.
        announce(e164, "announcement", "On the server only");
        Calendar old = Calendar.getInstance();
        old.add(Calendar.DAY_OF_MONTH, -40);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        long now = System.currentTimeMillis();
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        String[] messages = {"Old news", "Yesterday news", "Today news", "Later news"};
        long[] times = {old.getTimeInMillis(), yesterday.getTimeInMillis(), now, now};
        // Every message except "Today news" (i=2) gets its own "isDateTitle" row. "Today news"
        // falls under the title written for "Later news", which has the same timestamp.
        for (int i = 0; i < 4; i++) {
            db.insertNotification(messages[i], times[i]);
            if (i != 2) {
                db.insertNotification("isDateTitle", times[i]);
            }
        }
        db.close();
        String month = new SimpleDateFormat("MMMM d", Locale.US).format(old.getTime());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = lucyTab(main);
        // With no count to wait for, the test idles 40 times 50 ms (about 2 s), so an unwanted
        // fetch would have time to show.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(rows(list), rows(list).matches("Today\\|Later news" + T + "\\|Today news" + T
                + "\\|Yesterday\\|Yesterday news" + T + "\\|" + month + "\\|Old news" + T));

        // Position 4 is "Yesterday news", after Today, Later, Today news and the Yesterday title;
        // deleting it leaves its title alone, so the title goes too.
        delete(main, list, 4, "Yesterday news", "Yesterday");
        assertTrue(rows(list), rows(list).matches("Today\\|Later news" + T + "\\|Today news" + T
                + "\\|" + month + "\\|Old news" + T));
        // The Today title stays because "Today news" is still listed under it.
        delete(main, list, 1, "Later news", "Today");
        assertTrue(rows(list), rows(list).matches("Today\\|Today news" + T + "\\|" + month + "\\|Old news" + T));
    }

    /** Taps the row at the position, checks the detail screen and deletes there. */
    private static void delete(MainActivity main, ListView list, int position, String message, String date) {
        // getChildAt indexes the laid-out children, which equal adapter positions only while the
        // list is scrolled to the top.
        list.getChildAt(position).findViewById(R.id.ll_item_notification).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        NotificationDetailActivity screen = Robolectric.buildActivity(NotificationDetailActivity.class, detail)
                .setup().get();
        assertEquals(message, ((TextView) screen.findViewById(R.id.txt_vw_message)).getText().toString());
        assertEquals(date, ((TextView) screen.findViewById(R.id.txt_vw_date)).getText().toString());
        screen.findViewById(R.id.btn_delete).performClick();
        // The detail screen finishes after the delete, returning to the list.
        assertTrue(screen.isFinishing());
    }
}
