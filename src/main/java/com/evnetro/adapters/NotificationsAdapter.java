/*
 * Turns rows of a notifications cursor into list rows, each either a date heading or a
 * notification entry. bindView reads the row id, timestamp and message by DBAdapter column
 * indexes. A message equal to NotificationLucy.IS_DATE_TITLE makes a heading labelled today,
 * yesterday or a formatted day; any other message shows its time and a shortened text. Tapping an
 * entry starts NotificationDetailActivity with the full message, day label, time and row id.
 * newView only inflates, so all content and listeners are set in bindView on each recycled row.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.activities.NotificationDetailActivity;
import com.evnetro.utils.DBAdapter;
import com.evnetro.utils.NotificationLucy;

import java.util.Calendar;

public class NotificationsAdapter extends CursorAdapter  {

    private Cursor c;
    private Context context;

    public NotificationsAdapter(Context context, Cursor c) {
        // autoRequery is false, so the list refreshes only when the caller supplies or changes the
        // cursor, not on content changes by itself.
        super(context, c, false);
        this.context = context;
        this.c = c;
    }

    /**
     * Inflates a new row view for a notification.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_notification, parent, false
        );
    }

    /**
     * Fills the row view with the current cursor row, either as a date title
     * or as a clickable notification entry.
     */
    @Override
    public void bindView(final View view, final Context context, Cursor cursor) {
        // Column indexes come from DBAdapter constants, so the cursor's projection must keep the
        // column order those constants assume.
        final int id = cursor.getInt(DBAdapter.COL_ROWID_TABLE_NOTIFICATIONS);
        long time = cursor.getLong(DBAdapter.COL_DATE_TABLE_IN_MILISECONDS_NOTIFICATIONS);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        Calendar calendarCourrent = Calendar.getInstance();

        Calendar calendarYesterday = Calendar.getInstance();
        // Calendar carries the subtraction across month and year bounds, e.g. 1 March becomes the
        // last day of February and 1 January becomes 31 December of the previous year.
        calendarYesterday.add(Calendar.DAY_OF_MONTH, -1);

        int mHour   = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinutes = calendar.get(Calendar.MINUTE);

        final int mMonth = calendar.get(Calendar.MONTH);
        final int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        final int mYear = calendar.get(Calendar.YEAR);

        int mDayCourrent = calendarCourrent.get(Calendar.DAY_OF_MONTH);
        int mMounthCourrent = calendarCourrent.get(Calendar.MONTH);
        int mYearCourrent = calendarCourrent.get(Calendar.YEAR);

        final TextView textViewNotificationText = (TextView) view.findViewById(R.id.txt_vw_notification_description);

        TextView textViewNotificationTime = (TextView) view.findViewById(R.id.txt_vw_notification_time);

        View titleSeparator = view.findViewById(R.id.title_separator);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.viewContent);

        String date;

        String[] mounths = context.getResources().getStringArray(R.array.prefix_mounths);

        // Day, month and year must all match, so the same day of another month is not "today".
        // Otherwise the label comes from prefix_mounths indexed by the 0-based Calendar.MONTH and
        // used as a format string with the day: 5 March gives mMonth 2, so mounths[2] is formatted
        // with 5. The array needs twelve entries in calendar order.
        if(mDayCourrent == mDay && mMounthCourrent == mMonth && mYearCourrent == mYear)
            date = context.getResources().getString(R.string.today);
        else if(calendarYesterday.get(Calendar.DAY_OF_MONTH) == mDay && calendarYesterday.get(Calendar.MONTH) == mMonth && calendarYesterday.get(Calendar.YEAR) == mYear)
            date = context.getResources().getString(R.string.yesterday);
        else
            date = String.format(mounths[mMonth], mDay);

        // The message column doubles as the heading marker, so it is read before the row's text
        // and must hold a value on every row.
        if(cursor.getString(DBAdapter.COL_MESSAGE_TABLE_NOTIFICATIONS).equals(NotificationLucy.IS_DATE_TITLE)) {
            // Row views are recycled, so each branch sets gravity, size, typeface, colour,
            // clickability, the row's click listener and separator visibility that the other
            // branch changes.
            textViewNotificationText.setText(date);
            textViewNotificationText.setGravity(Gravity.START | Gravity.BOTTOM);
            textViewNotificationText.setTextSize(16);
            textViewNotificationText.setTypeface(Typeface.DEFAULT_BOLD);
            textViewNotificationText.setTextColor(context.getResources().getColor(R.color.grayDark));
            textViewNotificationText.setClickable(false);
            view.findViewById(R.id.ll_item_notification).setOnClickListener(null);

            // Cleared so a recycled entry row does not keep showing its old time under a heading.
            textViewNotificationTime.setText("");

            titleSeparator.setVisibility(View.VISIBLE);
        } else {
            String hourMinutes;

            // Only minutes are zero-padded: 9 h 5 min gives "9:05", and 14 h 30 min gives "14:30";
            // hours get no leading zero.
            if(mMinutes < 10)
                hourMinutes = mHour+":0"+mMinutes;
            else
                hourMinutes = mHour+":"+mMinutes;

            textViewNotificationTime.setText(hourMinutes);

            final String message = cursor.getString(DBAdapter.COL_MESSAGE_TABLE_NOTIFICATIONS);

            // A 40-character message shows its first 25 characters plus "...", 28 in all; the
            // click listeners still pass the full message.
            if(message.length() > 25) {
                textViewNotificationText.setText(message.substring(0, 25) + "...");
            } else {
                textViewNotificationText.setText(message);
            }

            // Copying the time view's gravity undoes the START|BOTTOM set when this view last held
            // a heading.
            textViewNotificationText.setGravity(textViewNotificationTime.getGravity());
            textViewNotificationText.setTextColor(context.getResources().getColor(R.color.grayDark));
            textViewNotificationText.setTextSize(15);
            textViewNotificationText.setClickable(true);
            textViewNotificationText.setPadding(0,0,0,0);
            textViewNotificationText.setTypeface(Typeface.DEFAULT);
            textViewNotificationTime.setTextSize(15);

            LinearLayout llItemNotification = (LinearLayout) view.findViewById(R.id.ll_item_notification);

            // Final copies are needed because the anonymous listeners below capture them.
            final String dateValue = date;
            final String timeValue = hourMinutes;

            // Both the row and the text view get the same listener, because the text view is set
            // clickable and takes its own taps instead of passing them to the row.
            llItemNotification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", message);
                    bundle.putString("date", dateValue);
                    bundle.putString("hourMinutes", timeValue);
                    bundle.putInt("id", id);

                    /**
                     *
                     * Este intent manda para a activity de detalhes das notificações.
                     */
                    Intent intent = new Intent(context, NotificationDetailActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });

            textViewNotificationText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("message", message);
                    bundle.putString("date", dateValue);
                    bundle.putString("hourMinutes", timeValue);
                    bundle.putInt("id", id);

                    /**
                     *
                     * Este intent manda para a activity de detalhes das notificações.
                     */
                    Intent intent = new Intent(context, NotificationDetailActivity.class);
                    intent.putExtras(bundle);

                    context.startActivity(intent);
                }
            });

            // Entries hide the separator that headings show, again because the view may have been
            // a heading before.
            titleSeparator.setVisibility(View.GONE);
        }
    }
}
