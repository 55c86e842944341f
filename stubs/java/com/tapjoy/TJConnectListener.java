/**
 * Stand-in for the Tapjoy SDK's TJConnectListener: the result of Tapjoy.connect.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();
    void onConnectFailure();
}
