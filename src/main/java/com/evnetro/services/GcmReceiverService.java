/*
 * Turns incoming Google Cloud Messaging data messages into local notifications. onMessageReceived
 * reads the type and minutes, then chooses the notification id, the screen intent built by
 * MainActivity and the text. It hands these to sendNotification, which is public and static so
 * other code can call it too. Each kind of message uses a fixed id, so a new message of a kind
 * replaces the previous one of that kind still shown.
 */
package com.evnetro.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.evnetro.R;
import com.evnetro.activities.MainActivity;

public class GcmReceiverService extends GcmListenerService {

    private static final String TAG = "GcmReceiverService";

    /**
     * One id per message kind; calling notify with an id that is already shown updates that
     * notification instead of adding another.
     */
    public static final int NOTIFICATION_TYPE_INSTALL_CREDIT = 100;
    public static final int NOTIFICATION_TYPE_INVITE_CREDIT = 101;
    public static final int NOTIFICATION_TYPE_GENERIC_MESSAGE = 102;

    private static final String ACTION_SHOW_WIN_CREDITS = "show_win_credits";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Data: "type" ("credit_install", "credit_invite" or other), "minutes", "name", "message".
        String type = data.getString("type", "");
        // Minutes arrive as text; a missing value counts as 0.
        float minutes = Float.parseFloat(data.getString("minutes", "0"));
        if (type.equals("credit_install")) {
            sendNotification(this, NOTIFICATION_TYPE_INSTALL_CREDIT, MainActivity.createShowWinMinutsAds(this, type, minutes), getString(R.string.message_you_win_more_minutes, minutes));
        } else if (type.equals("credit_invite")) {
            String name = data.getString("name");
            // As in MainActivity's dialog, the invite wording needs a name.
            String text = name == null || name.isEmpty() ? getString(R.string.message_you_win_more_minutes, minutes) : getString(R.string.message_invite_more_minutes, name, minutes);
            sendNotification(this, NOTIFICATION_TYPE_INVITE_CREDIT, MainActivity.createShowInviteAds(this, type, minutes, name), text);
        } else {
            // Any other type, including a missing one, shows the sender's raw message with the
            // win-minutes screen intent.
            sendNotification(this, NOTIFICATION_TYPE_GENERIC_MESSAGE, MainActivity.createShowWinMinutsAds(this, type, minutes), data.getString("message"));
        }
    }

    public static void sendNotification(Context context, int id, Intent intent, CharSequence message) {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.img_lucy_flashing_pink))
                .setSmallIcon(R.drawable.img_lucy_flashing_pink)
                .setContentTitle(context.getText(R.string.title_notification))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        if(intent != null) {
            // setFlags replaces any flags already on the intent; CLEAR_TOP removes activities
            // above an existing MainActivity in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent with request code 0, so
            // this one carries the new intent's extras rather than the older ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, notificationBuilder.build());
    }
}
