package com.evnetro.helpers;

import android.util.Log;

import com.evnetro.preferences.Preferences;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * The signed-in user as stored in Preferences.
 */
public class UserManager {

    public static boolean isAuthenticated() {
        return Preferences.containsString(Preferences.Key.AUTH_KEY);
    }

    public static boolean isAuthenticatedOnRapidPro() {
        return Preferences.containsString(Preferences.Key.RAPIDPRO_USER_UUID);
    }

    /**
     * "+" followed by the country code and the number, for example "+5511987654321".
     */
    public static String getE164Number() {
        return "+" + Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE)
                + Preferences.getString(Preferences.Key.PHONE_NUMBER);
    }

    /**
     * Null while no number is stored or when the stored one cannot be parsed.
     */
    public static Phonenumber.PhoneNumber getPhoneNumber() {
        if (!Preferences.containsString(Preferences.Key.PHONE_COUNTRY_CODE)
                || !Preferences.containsString(Preferences.Key.PHONE_NUMBER)) {
            return null;
        }
        try {
            return PhoneNumberUtil.getInstance().parse(getE164Number(), null);
        } catch (NumberParseException e) {
            Log.e("UserManager", "getPhoneNumber", e);
            return null;
        }
    }
}
