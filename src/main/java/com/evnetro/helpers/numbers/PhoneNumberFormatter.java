package com.evnetro.helpers.numbers;

import android.util.Log;

import com.evnetro.helpers.PhoneNumber;
import com.evnetro.helpers.UserManager;
import com.evnetro.preferences.Preferences;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

/**
 * Reads dialled numbers in the user's own region: a number without "+" belongs to the region of
 * the user's number (the device's region while none is stored).
 */
public class PhoneNumberFormatter {

    private static final String TAG = "PhoneNumberFormatter";

    private static PhoneNumberFormatter instance;

    private final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    private PhoneNumberFormatter() {
    }

    public static PhoneNumberFormatter getInstance() {
        if (instance == null) {
            instance = new PhoneNumberFormatter();
        }
        return instance;
    }

    /**
     * E.164 digits without the "+": "(11) 98765-4321" dialled by a Brazilian user gives
     * "5511987654321". A number that cannot be read is returned as its digits.
     */
    public String toE164(String number) {
        try {
            return phoneNumberUtil.format(parse(number), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
        } catch (NumberParseException e) {
            Log.e(TAG, "toE164: " + number, e);
            return number.replaceAll("\\D", "");
        }
    }

    /**
     * The number to dial for a collect call: "90", the carrier selection code (RECOMMENDED_OPERATOR,
     * "90" while none is known) and the national number with its area code.
     */
    public String collectedNumber(String number) {
        String nationalNumber;
        try {
            nationalNumber = phoneNumberUtil.getNationalSignificantNumber(parse(number));
        } catch (NumberParseException e) {
            Log.e(TAG, "collectedNumber: " + number, e);
            nationalNumber = PhoneNumber.formatPhonePrefix(number);
        }
        String operator = Preferences.getString(Preferences.Key.RECOMMENDED_OPERATOR);
        return "90" + (operator.isEmpty() ? "90" : operator) + nationalNumber;
    }

    private Phonenumber.PhoneNumber parse(String number) throws NumberParseException {
        Phonenumber.PhoneNumber userNumber = UserManager.getPhoneNumber();
        String region = userNumber != null
                ? PhoneNumber.getRegionCode(userNumber)
                : Locale.getDefault().getCountry();
        return phoneNumberUtil.parse(number, region);
    }
}
