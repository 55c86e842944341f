package com.evnetro.models;

import java.util.Locale;

/**
 * A region and its calling code; toString is the line shown in the country list, for example
 * "Brazil (+55)".
 */
public class CountryCode {

    private final String alpha2;
    private final int calling;

    public CountryCode(String alpha2, int calling) {
        this.alpha2 = alpha2;
        this.calling = calling;
    }

    public String getAlpha2() {
        return alpha2;
    }

    public int getCalling() {
        return calling;
    }

    @Override
    public String toString() {
        return new Locale("", alpha2).getDisplayCountry() + " (+" + calling + ")";
    }
}
