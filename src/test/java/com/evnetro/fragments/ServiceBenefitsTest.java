/*
 * Checks ServiceBenefitsFragment's subscribe button against the TestStore billing helper. With
 * nothing paid, the toast says the subscription failed. Once premium options are switched on
 * through BuyMinutesTest and a paid "plan_monthly_100" subscription is queued, the toast reports
 * success and BuyMinutesTest sees that SKU. click() returns only the toast raised by its own
 * click.
 */
package com.evnetro.fragments;

import android.view.View;

import com.evnetro.AppTestSupport;
import com.evnetro.R;
import com.evnetro.activities.MainActivity;
import com.evnetro.billing.TestStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: "Subscribe now" on the service benefits page buys the premium plan of the settings. */
@RunWith(RobolectricTestRunner.class)
public class ServiceBenefitsTest {

    @After
    public void reset() {
        TestStore.reset();
    }

    @Test
    public void subscribeNowAnswersUnpaidOrClaimsThePaidPlan() throws Exception {
        AppTestSupport.signIn("55", ProfileTest.number());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commitNow adds the fragment over the activity's content at once, so its views exist for
        // the lookup on the next line.
        main.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new ServiceBenefitsFragment()).commitNow();
        View subscribe = main.findViewById(R.id.subscribe);
        assertEquals(main.getString(R.string.error_message_subscription_failed), click(subscribe));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        BuyMinutesTest.premiumOptionsOn(app);
        TestStore.pay("subs", "plan_monthly_100", "b" + System.nanoTime());
        assertEquals(main.getString(R.string.message_subscription_success), click(subscribe));
        assertEquals("plan_monthly_100", BuyMinutesTest.last());
        assertTrue(BuyMinutesTest.loaded(app));
    }

    private static String click(View button) throws Exception {
        // Without the reset, a toast left by an earlier click would end the wait at once.
        ShadowToast.reset();
        button.performClick();
        AppTestSupport.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
