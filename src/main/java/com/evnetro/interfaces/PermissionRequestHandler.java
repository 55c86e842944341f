package com.evnetro.interfaces;

/**
 * Told by the host activity about every permission result.
 */
public interface PermissionRequestHandler {
    void permissionGranted(int requestCode, boolean granted);
}
