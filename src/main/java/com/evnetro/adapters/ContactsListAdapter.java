/*
 * Binds a contacts cursor to item_contact rows through ContactListViewHolder. newView creates each
 * row and its holder once, and bindView reuses that holder for whichever cursor row the view shows
 * next.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.evnetro.R;
import com.evnetro.adapters.holders.ContactListViewHolder;
import com.evnetro.network.PhoneNumberService;

/**
 * One row per phone row of the cursor (Contact.PROJECTION), each with a call and a details action.
 */
public class ContactsListAdapter extends CursorAdapter {

    private final PhoneNumberService phoneNumberService;
    private final ContactListViewHolder.OnContactClickListener onContactClickCall;
    private final ContactListViewHolder.OnContactClickListener onContactClickCollectCall;

    public ContactsListAdapter(Context context, Cursor c, int flags,
                               ContactListViewHolder.OnContactClickListener onContactClickCall,
                               ContactListViewHolder.OnContactClickListener onContactClickCollectCall) {
        super(context, c, flags);
        this.onContactClickCall = onContactClickCall;
        this.onContactClickCollectCall = onContactClickCollectCall;
        // One PhoneNumberService per adapter, shared by every row holder created in newView.
        phoneNumberService = new PhoneNumberService(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        // The holder is stored as the view's tag, which bindView relies on. CursorAdapter only
        // passes bindView views made by newView, so the cast there holds.
        view.setTag(new ContactListViewHolder(view, phoneNumberService,
                onContactClickCall, onContactClickCollectCall));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((ContactListViewHolder) view.getTag()).bind(cursor);
    }
}
