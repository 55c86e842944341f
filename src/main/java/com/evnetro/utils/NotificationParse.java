/*
 * Empty class with only a no-argument constructor and no state.
 */
package com.evnetro.utils;

public class NotificationParse {

    public NotificationParse() {
    }
}
