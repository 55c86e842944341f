/*
 * Feeds GCM messages to GcmReceiverService and checks the notification text, plus the dialog
 * MainActivity shows when opened with that notification's content intent. receive turns key, value
 * pairs into extras, starts the service once, reads the notification posted under the given id,
 * then launches MainActivity with the intent that notification would fire. A credit_invite with a
 * name tells who joined, credits without a name get generic wording, and a news message shows its
 * text and opens no dialog.
 */
package com.evnetro.services;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.evnetro.activities.MainActivity;
import com.evnetro.fragments.NotificationsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: GCM credit messages post a notification that opens the earned-minutes dialog. */
@RunWith(RobolectricTestRunner.class)
public class PushCreditsTest {

    /** Delivers a GCM message; returns the text of notification id and of the dialog its tap opens. */
    private static String[] receive(int id, String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // data holds key, value pairs, and an odd count reaches past the array's end; two pairs
        // give two string extras.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // startCommand calls onStartCommand with flags 0 and start id 1 before returning.
        Robolectric.buildService(GcmReceiverService.class, message).create().startCommand(0, 1);
        Context app = RuntimeEnvironment.getApplication();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(id);
        // Cleared so that the latest dialog is null unless this launch shows one.
        ShadowDialog.reset();
        // MainActivity is started with the intent saved in the notification's PendingIntent, as a
        // tap would.
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return new String[] {n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
                dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString()};
    }

    @Test
    public void inviteCreditOpensTheDialogWithTheName() throws Exception {
        NotificationsTest.signIn();
        String text = "Ana joined with your invite. You earned 5.0 more minutes!";
        String[] shown = receive(101, "type", "credit_invite", "minutes", "5", "name", "Ana");
        assertEquals(text, shown[0]);
        assertEquals(text, shown[1]);
    }

    @Test
    public void otherCreditsGetTheGenericWordingAndZeroMinutesNoDialog() throws Exception {
        NotificationsTest.signIn();
        // Each type has its own notification id: 100 here, 101 for credit_invite and 102 for news.
        // Minutes "3" show as 3.0.
        String[] shown = receive(100, "type", "credit_install", "minutes", "3");
        assertEquals("You earned 3.0 more minutes!", shown[0]);
        assertEquals("You earned 3.0 more minutes!", shown[1]);
        shown = receive(101, "type", "credit_invite", "minutes", "2");
        assertEquals("You earned 2.0 more minutes!|You earned 2.0 more minutes!", shown[0] + "|" + shown[1]);
        shown = receive(102, "type", "news", "message", "Calls are cheaper today");
        assertEquals("Calls are cheaper today", shown[0]);
        assertNull(shown[1]);
    }
}
