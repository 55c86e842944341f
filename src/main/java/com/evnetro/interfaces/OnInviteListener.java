/*
 * A single callback with no arguments; the implementer receives no data with the call.
 */
package com.evnetro.interfaces;

public interface OnInviteListener {
    void onInvite();
}
