/*
 * Static wrapper over the app's default SharedPreferences, keyed by the Key enum so every read and
 * write uses the same lowercased name. initialize stores one shared reader and one shared editor
 * in static fields. Every other method uses those fields directly, so initialize must run before
 * anything else in the process. Writes go through the single editor and are applied right after
 * each put, while reads go straight to the reader with a default for each type. Change listeners
 * register on the same reader.
 */
package com.evnetro.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Preferences {

    private static SharedPreferences client = null;
    private static SharedPreferences.Editor editor = null;

    /**
     * Returned by getInt(Key) when nothing is stored, so callers can tell an unset key from a real
     * 0; a stored Integer.MIN_VALUE looks the same as unset.
     */
    public static int DEFAULT_INT = Integer.MIN_VALUE;
    public static long DEFAULT_LONG = Long.MIN_VALUE;

    public enum Key {
        NAME,
        EMAIL,
        AGE,
        GENDER,

        PHONE_NUMBER,
        PHONE_COUNTRY_CODE,

        AUTH_REQUEST_ID,
        AUTH_KEY,
        SKIPPED_AUTH,

        RECOMMENDED_OPERATOR,
        INVERTED_CALLBACK,

        ECONOMY_MODE,
        ADS_ENABLED,

        LAST_NUMBER_DIALED,

        FIRST_TIME,

        RAPIDPRO_USER_UUID,
        LAST_CREDITS_UPDATE,

        NO_ROAMING_NUMBER,
        NO_ROAMING_NUMBERS,
        NO_ROAMING_ENABLED,

        APP_TO_INSTALL_RATE,
        APP_TO_INSTALL_PACKAGE,


        WAITING_ADS_CONFIRMATION,
        PACK_PENDING,
        PACK_PENDING_STORE_ID,
        SUBSCRIPTION_PENDING,
        SUBSCRIPTION_PENDING_STORE_ID,

        MESSAGES_TO_READ,

        TEMP_COUNTRY_CODE;

        /**
         * Stored names are the constant names in lowercase, e.g. PHONE_NUMBER is saved as
         * phone_number; renaming a constant changes its key and leaves values saved under the old
         * name unread.
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    private Preferences() {

    }

    public static void initialize(Context context) {
        initialize(context, false);
    }

    public static void initialize(Context context, boolean clear) {
        // Only the first call binds the static fields; later calls reuse them and ignore the given
        // context, but still honour clear.
        if(client == null || editor == null) {
            client = PreferenceManager.getDefaultSharedPreferences(context);
            editor = client.edit();
        }
        if (clear) {
            editor.clear().apply();
        }
    }

    public static void clear() {
        editor.clear().apply();
    }

    public static void remove(Key key) {
        editor.remove(key.toString());
        editor.apply();
    }


    /*****************
     *    WRITE      *
     *****************/
    public static void putBoolean(Key key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        editor.putBoolean(key.toString(), value);
        editor.apply();
    }

    public static void putInt(Key key, int value) {
        editor.putInt(key.toString(), value);
        editor.apply();
    }

    public static void putLong(Key key, long value) {
        editor.putLong(key.toString(), value);
        editor.apply();
    }

    public static void putString(Key key, String value) {
        editor.putString(key.toString(), value);
        editor.apply();
    }

    public static void putStringSet(Key key, Set<String> value) {
        editor.putStringSet(key.toString(), value);
        editor.apply();
    }

    /*****************
     *    READ       *
     *****************/
    public static int getInt(Key key) {
        return getInt(key, DEFAULT_INT);
    }

    public static int getInt(Key key, int defaultValue) {
        return client.getInt(key.toString(), defaultValue);
    }

    public static long getLong(Key key) {
        return getLong(key, DEFAULT_LONG);
    }

    public static long getLong(Key key, long defaultValue) {
        return client.getLong(key.toString(), defaultValue);
    }

    public static boolean getBoolean(Key key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(Key key, boolean defaultValue) {
        return client.getBoolean(key.toString(), defaultValue);
    }

    public static String getString(Key key) {
        return getString(key, "");
    }

    public static String getString(Key key, String defaultValue) {
        return client.getString(key.toString(), defaultValue);
    }

    public static Set<String> getStringSet(Key key) {
        // A fresh empty set is made on each call, so callers get a new set when the key is unset.
        return getStringSet(key, new HashSet<String>());
    }

    private static Set<String> getStringSet(Key key, Set<String> defaultValue) {
        return client.getStringSet(key.toString(), defaultValue);
    }

    /**
     * A key stored with an empty string counts as absent, the same as a key never written.
     */
    public static boolean containsString(Key key){
        return !getString(key).isEmpty();
    }

    public static void registerOnSharedPreferenceChangeListener(OnPreferenceChangeListener listener) {
        client.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnSharedPreferenceChangeListener(OnPreferenceChangeListener listener) {
        client.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Own listener type so callers register through this class; it adds nothing to the platform
     * listener.
     */
    public static interface OnPreferenceChangeListener extends SharedPreferences.OnSharedPreferenceChangeListener {

    }

}
