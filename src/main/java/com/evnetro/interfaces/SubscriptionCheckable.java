package com.evnetro.interfaces;

/**
 * Pages told when PremiumManager has loaded the subscription state.
 */
public interface SubscriptionCheckable {
    void onSubscriptionLoaded();
}
