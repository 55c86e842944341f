package com.evnetro.models;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * One phone number of a contact, read from a row of a Phone query made with PROJECTION.
 */
public class Contact {

    public static final String[] PROJECTION = {Phone._ID, Phone.CONTACT_ID, Phone.LOOKUP_KEY,
            Phone.DISPLAY_NAME, Phone.NUMBER};

    private final long id;
    private final String lookupKey;
    private final String name;
    private final String number;

    public Contact(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
        lookupKey = cursor.getString(cursor.getColumnIndex(Phone.LOOKUP_KEY));
        name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
    }

    /**
     * The contact's id (not the phone row's), for ContactsContract.Contacts.getLookupUri.
     */
    public long getId() {
        return id;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
