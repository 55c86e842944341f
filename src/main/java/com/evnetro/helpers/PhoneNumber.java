package com.evnetro.helpers;

import android.content.Intent;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumber {

    /**
     * Opens the system screen to add a contact, with the number filled in when given.
     */
    public static Intent createIntentToAddContact(String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (number != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        return intent;
    }

    /**
     * Two-letter region of the number, for example "BR".
     */
    public static String getRegionCode(Phonenumber.PhoneNumber phoneNumber) {
        return PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
    }

    /**
     * Calling code as text, for example "55".
     */
    public static String getCountryCode(Phonenumber.PhoneNumber phoneNumber) {
        return String.valueOf(phoneNumber.getCountryCode());
    }

    /**
     * Digits only, without the leading trunk 0: "(021) 9999-0000" gives "2199990000".
     */
    public static String formatPhonePrefix(String number) {
        return number.replaceAll("\\D", "").replaceFirst("^0", "");
    }
}
