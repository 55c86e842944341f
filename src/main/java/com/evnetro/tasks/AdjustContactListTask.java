/*
 * Builds a copy of a phone-contacts cursor on a background thread, dropping rows that repeat a
 * number the same contact already has, and hands the copy to a listener. doInBackground builds the
 * copy, and onPostExecute passes it to the listener on the main thread. Two numbers count as the
 * same when they have the same digits.
 */
package com.evnetro.tasks;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.HashSet;
import java.util.Set;

/**
 * Copies the contacts cursor without the repeated numbers of a contact: a number counts as
 * repeated when the same contact already has it with the same digits ("(21) 9999-0000" and
 * "2199990000").
 */
public class AdjustContactListTask extends AsyncTask<Cursor, Void, Cursor> {

    private final AdjustContactListListener adjustContactListListener;

    public AdjustContactListTask(AdjustContactListListener adjustContactListListener) {
        this.adjustContactListListener = adjustContactListListener;
    }

    @Override
    protected Cursor doInBackground(Cursor... cursors) {
        Cursor cursor = cursors[0];
        if (cursor == null) {
            return null;
        }
        String[] columns = cursor.getColumnNames();
        MatrixCursor adjusted = new MatrixCursor(columns, cursor.getCount());
        // Each key is the contact id plus the number's digits. For example, contact 7 with "(21)
        // 9999-0000" gives "7:2199990000", so a later "2199990000" for contact 7 is skipped. The
        // same number under another contact is still kept.
        Set<String> seen = new HashSet<>();
        int contactIdIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
        int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
        // Rewinds to before the first row so that the loop reads every row, wherever the caller
        // left the cursor.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext() && !isCancelled()) {
            // A null number becomes "null", and stripping the non-digits leaves "". So all of one
            // contact's null or digit-free numbers collapse into a single kept row.
            String number = String.valueOf(cursor.getString(numberIndex)).replaceAll("\\D", "");
            if (seen.add(cursor.getLong(contactIdIndex) + ":" + number)) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Every column is copied as a string, so the copy holds text even where the
                    // source held numbers.
                    row[i] = cursor.getString(i);
                }
                adjusted.addRow(row);
            }
        }
        return adjusted;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        adjustContactListListener.onAdjustFinished(cursor);
    }

    public interface AdjustContactListListener {
        void onAdjustFinished(Cursor cursor);
    }
}
