/*
 * Loads one CountryCode per libphonenumber region off the main thread and orders them by their
 * displayed label. It also records where the device's own region falls in that order, so a picker
 * can preselect it once the load delivers its list.
 */
package com.evnetro.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.telephony.TelephonyManager;

import com.evnetro.models.CountryCode;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Every region libphonenumber supports, sorted by the text shown in the list. getDefaultPosition
 * is the position of the SIM's country (the device locale's without a SIM), 0 when not found.
 */
public class CountryCodesLoader extends AsyncTaskLoader<List<CountryCode>> {

    private int defaultPosition = 0;

    public CountryCodesLoader(Context context) {
        super(context);
    }

    @Override
    public List<CountryCode> loadInBackground() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<CountryCode> countryCodes = new ArrayList<>();
        for (String region : phoneNumberUtil.getSupportedRegions()) {
            // The calling code comes from the region, and several regions can share one code: "US"
            // and "CA" both give 1.
            countryCodes.add(new CountryCode(region, phoneNumberUtil.getCountryCodeForRegion(region)));
        }
        Collections.sort(countryCodes, new Comparator<CountryCode>() {
            @Override
            public int compare(CountryCode first, CountryCode second) {
                // The labels come from the device's display language, so the order changes with
                // the locale: "Brazil (+55)" in English, "Brasil (+55)" in Portuguese.
                return first.toString().compareToIgnoreCase(second.toString());
            }
        });

        String defaultRegion = getDefaultRegion();
        // The loop does not break early. The regions come from a Set, so at most one entry
        // matches, and on a first load defaultPosition stays 0 when none does.
        for (int i = 0; i < countryCodes.size(); i++) {
            if (countryCodes.get(i).getAlpha2().equals(defaultRegion)) {
                defaultPosition = i;
            }
        }
        return countryCodes;
    }

    /**
     * This is filled in by loadInBackground, so read it only after the loader has delivered its
     * result.
     */
    public int getDefaultPosition() {
        return defaultPosition;
    }

    private String getDefaultRegion() {
        TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null on devices without telephony, and there is no SIM
        // country without a SIM; both cases fall back to the locale's country.
        String region = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        // The SIM's ISO code is lowercase, such as "br", while getAlpha2 holds "BR". Locale.US
        // keeps this case mapping independent of the device language.
        return region.toUpperCase(Locale.US);
    }
}
