/*
 * Lists the device call log, newest call first, and redials a tapped entry through the host's
 * OnCallClickListener. onStart and setUserVisibleHint both go through loadCalls, which starts the
 * cursor loader only once READ_CALL_LOG is granted and otherwise asks the activity for it. The
 * activity's answer returns through permissionGranted, which starts the same loader. The loader
 * callbacks swap the cursor into the adapter, and the view binder turns each row's raw columns
 * into a name or number and a relative date.
 */
package com.evnetro.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.controllers.CallbackRequestController;
import com.evnetro.interfaces.PermissionRequestHandler;

/**
 * Recent calls from the system call log, newest first. A tap calls the number again through the
 * host. The call-log permission is asked while this tab is shown.
 */
public class RecentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        PermissionRequestHandler {

    /**
     * Checked in permissionGranted, so this request's answer is told apart from other requests the
     * host makes.
     */
    private static final int REQUEST_CODE_CALL_LOG = 56;
    /**
     * initLoader with an existing id reuses that loader, so repeated calls from onStart,
     * setUserVisibleHint and permissionGranted do not start a second query.
     */
    private static final int ID_CALLS_LOADER = 1;
    /**
     * The cursor adapter needs the _ID column; NUMBER is read on tap and as the fallback label.
     */
    private static final String[] PROJECTION = {CallLog.Calls._ID, CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE};

    private SimpleCursorAdapter callsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created without a cursor; rows appear once onLoadFinished swaps one in. CACHED_NAME
        // fills text1 and DATE fills text2, both passed through viewBinder.
        callsAdapter = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2, null,
                new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        callsAdapter.setViewBinder(viewBinder);
        ListView listView = (ListView) view.findViewById(R.id.lvw_recents);
        listView.setAdapter(callsAdapter);
        listView.setOnItemClickListener(onItemClickCall);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for the permission only when this tab is the one the user sees, so a tab built off
        // screen does not prompt.
        loadCalls(getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isResumed keeps a hint that arrives before the fragment has started from touching the
        // loader; onStart covers that case.
        if (isVisibleToUser && isResumed()) {
            loadCalls(true);
        }
    }

    /**
     * Loads when the permission is held, otherwise asks for it when ask is true.
     */
    private void loadCalls(boolean ask) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED) {
            getLoaderManager().initLoader(ID_CALLS_LOADER, null, this);
        } else if (ask) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CALL_LOG}, REQUEST_CODE_CALL_LOG);
        }
    }

    @Override
    public void permissionGranted(int requestCode, boolean granted) {
        // isAdded ignores an answer that arrives after the fragment has left its activity.
        if (requestCode == REQUEST_CODE_CALL_LOG && granted && isAdded()) {
            getLoaderManager().initLoader(ID_CALLS_LOADER, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null selection loads every call log row, and DATE DESC puts the newest first.
        return new CursorLoader(getContext(), CallLog.Calls.CONTENT_URI, PROJECTION, null, null,
                CallLog.Calls.DATE + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        callsAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        callsAdapter.swapCursor(null);
    }

    /**
     * The cached contact name when there is one, else the number; the date relative to now.
     */
    private final SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            TextView textView = (TextView) view;
            // text2 is bound to DATE, which holds epoch milliseconds, so a call made two hours ago
            // shows as "2 hours ago".
            if (view.getId() == android.R.id.text2) {
                textView.setText(DateUtils.getRelativeTimeSpanString(cursor.getLong(columnIndex)));
            } else {
                String name = cursor.getString(columnIndex);
                // Numbers with no cached contact name fall back to the number itself.
                textView.setText(TextUtils.isEmpty(name) ? getNumber(cursor) : name);
            }
            // Returning true tells the adapter the view is already bound, so its default text
            // binding is skipped.
            return true;
        }
    };

    private final AdapterView.OnItemClickListener onItemClickCall = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItem moves the adapter's cursor to the tapped position, so getNumber reads that
            // row.
            Cursor cursor = (Cursor) callsAdapter.getItem(position);
            ((DialPadFragment.OnCallClickListener) getActivity()).onCallClick(getNumber(cursor),
                    "RecentList", CallbackRequestController.INVALID_SIM_SLOT);
        }
    };

    /**
     * Looks the column up by name because the index the view binder receives belongs to
     * CACHED_NAME or DATE, not NUMBER.
     */
    private String getNumber(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
    }
}
