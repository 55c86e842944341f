/*
 * Wraps the runtime check and request for reading contacts, sending SMS and placing calls. Each
 * public request method passes one permission and its fixed code to requestPermission, and
 * checkSelfPermission is also public for checks that should never prompt.
 */
package com.evnetro.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Each request method returns true when the permission is already held; otherwise it asks for it
 * and the answer arrives in onRequestPermissionsResult with the method's request code.
 */
public class PermissionsHelper {

    /**
     * The three codes differ so onRequestPermissionsResult can tell which request is being
     * answered.
     */
    public static final int REQUEST_CODE_CONTACTS = 12;
    public static final int REQUEST_CODE_PHONE = 34;
    public static final int REQUEST_CODE_SMS = 45;

    public static boolean requestContactsPermissions(Activity activity) {
        return requestPermission(activity, Manifest.permission.READ_CONTACTS, REQUEST_CODE_CONTACTS);
    }

    public static boolean requestSMSPermissions(Activity activity) {
        return requestPermission(activity, Manifest.permission.SEND_SMS, REQUEST_CODE_SMS);
    }

    public static boolean requestPhonePermissions(Activity activity) {
        return requestPermission(activity, Manifest.permission.CALL_PHONE, REQUEST_CODE_PHONE);
    }

    public static boolean checkSelfPermission(Activity activity, String permission) {
        // A permission that was never asked for counts as not granted.
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (checkSelfPermission(activity, permission)) {
            return true;
        }
        // Asks for a single permission; the result arrives later, so false means pending, not
        // refused.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
