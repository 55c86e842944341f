/*
 * Shows one contact row in a list and turns its two action buttons into a call request and an
 * "open in Contacts" shortcut. Drawing the row and holding the current Contact is left to
 * ContactViewHolderImpl. bind wraps the cursor's current row in a Contact, and the click handlers
 * later read that same Contact back from the impl.
 */
package com.evnetro.adapters.holders;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

import com.evnetro.R;
import com.evnetro.models.Contact;
import com.evnetro.network.PhoneNumberService;

public class ContactListViewHolder extends ListViewHolder {

    private final ContactViewHolderImpl contactViewHolderImpl;

    /**
     * Either listener may be null. The click handlers check for null before calling them.
     */
    private final OnContactClickListener onContactClickCall;
    private final OnContactClickListener onContactClickCollectCall;

    public ContactListViewHolder(View itemView, PhoneNumberService phoneNumberService,
                                 OnContactClickListener onContactClickCall,
                                 OnContactClickListener onContactClickCollectCall) {
        super(itemView);
        this.onContactClickCall = onContactClickCall;
        this.onContactClickCollectCall = onContactClickCollectCall;
        contactViewHolderImpl = new ContactViewHolderImpl(itemView, phoneNumberService);
        // Field initializers run before this constructor body, so onClickCall and onClickDetails
        // already exist here.
        contactViewHolderImpl.configFirstAction(R.string.call, onClickCall);
        contactViewHolderImpl.configSecondAction(R.string.details, onClickDetails);
    }

    private final View.OnClickListener onClickCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onContactClickCall != null) {
                onContactClickCall.onContactClick(contactViewHolderImpl.getContact());
            }
        }
    };

    private final View.OnClickListener onClickDetails = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the contact in whatever activity handles ACTION_VIEW for a lookup URI built
            // from the bound contact's id and lookup key.
            Contact contact = contactViewHolderImpl.getContact();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = ContactsContract.Contacts.getLookupUri(contact.getId(), contact.getLookupKey());
            intent.setData(uri);
            itemView.getContext().startActivity(intent);
        }
    };

    private final View.OnClickListener onClickCollectCall = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onContactClickCollectCall != null) {
                onContactClickCollectCall.onContactClick(contactViewHolderImpl.getContact());
            }
        }
    };


    /**
     * The cursor must already be moved to the row for this item, because Contact is built from its
     * current position.
     */
    public void bind(Cursor cursor) {
        contactViewHolderImpl.bind(new Contact(cursor));
    }

    public interface OnContactClickListener {
        void onContactClick(Contact contact);
    }
}
