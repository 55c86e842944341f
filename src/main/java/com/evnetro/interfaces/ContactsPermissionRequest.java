package com.evnetro.interfaces;

/**
 * Implemented by hosts that can ask for the contacts permission. Returns true when it is already
 * granted; otherwise the answer comes later through the permission result.
 */
public interface ContactsPermissionRequest {
    boolean requestContactPermission();
}
