/*
 * Provides helpers for the call tests. They sign in unique Brazilian numbers, switch the realtime
 * connection and wait for its state, grant permissions and dial, and read dialogs and the HTTP
 * client's log. They can also install a content provider that answers every query with fixed rows.
 * Rows keeps its columns and rows in static fields, so each call to provide replaces what every
 * query returns.
 */
package com.evnetro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the call tests (jobs 4-9). */
final class CallSupport {

    /** Signs up a unique +55 21 98... number (Claro on the back end); returns its digits. */
    static String signInBr() throws Exception {
        // For example, a microsecond count ending in 1234567 gives "21981234567", and the method
        // returns "5521981234567".
        String number = "2198" + String.format("%07d", System.nanoTime() / 1000 % 10000000);
        AppTestSupport.signIn("55", number);
        return "55" + number;
    }

    /** Takes the realtime connection up or down and waits until its flag says so. */
    static void online(boolean up) throws Exception {
        if (up) {
            Firebase.goOnline();
        } else {
            Firebase.goOffline();
        }
        // The single-element array lets the listener record the latest state. It stays null until
        // the first update arrives.
        Boolean[] state = {null};
        // The ".info/connected" path reports whether the client is connected, so the wait below
        // checks the real state of the connection.
        Firebase ref = new Firebase(RuntimeEnvironment.getApplication().getString(R.string.firebase_url) + ".info/connected");
        ValueEventListener listener = ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                state[0] = snapshot.getValue(Boolean.class);
            }

            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        AppTestSupport.waitFor("connection " + up, () -> Boolean.valueOf(up).equals(state[0]));
        // Removes the listener so it doesn't outlive this check.
        ref.removeEventListener(listener);
    }

    /** The user grants the permission asked with this code. */
    static void grant(Activity activity, int requestCode, String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // A code of 0 only grants the permission. Only a positive code also delivers the result,
        // as the answer to a request the activity made.
        if (requestCode > 0) {
            activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
    }

    static void dial(Activity dialPad, String number) {
        ((EditText) dialPad.findViewById(R.id.edt_txt_dial_number)).setText(number);
        dialPad.findViewById(R.id.btn_dial_call).performClick();
    }

    /** What the latest dialog shows, "" when none is showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : AppTestSupport.visibleTexts(dialog.getWindow().getDecorView()).toString();
    }

    /** What the app's HTTP client logged: requests, bodies, answers. */
    static String sent() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Retrofit")) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    static int count(String text) {
        // Splitting with -1 keeps trailing empty pieces, so the result is the number of
        // occurrences. For example, "a x b x" split on "x" gives three pieces, which is two
        // matches.
        return sent().split(Pattern.quote(text), -1).length - 1;
    }

    /** Gives the host a content provider (contacts or call log) answering with these rows. */
    static void provide(String authority, String[] columns, Object[]... rows) {
        Robolectric.setupContentProvider(Rows.class, authority);
        // These static fields are shared by every Rows instance, so the last call to provide sets
        // what any authority returns.
        Rows.columns = columns;
        Rows.rows = rows;
    }

    public static class Rows extends ContentProvider {
        static String[] columns;
        static Object[][] rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the projection, selection and sort order and returns all rows on every
            // query.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
