/**
 * Stand-in for the Appnext SDK's AppnextAdRequest: how many ads a load asks for at most.
 */
package com.appnext.appnextsdk.API;

public class AppnextAdRequest {

    private int count = Integer.MAX_VALUE;

    public AppnextAdRequest setCount(int count) {
        this.count = count;
        return this;
    }

    int getCount() {
        return count;
    }
}
