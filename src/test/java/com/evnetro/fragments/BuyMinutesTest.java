/*
 * Opens BuyMinutesActivity from the main screen's buy-minutes link and works its two lists, packs
 * and plans, rendering rows through their adapters. A test stages purchases with TestStore, then
 * clicks a row's buy button and confirms the dialog. buy() waits for a toast or a new AlertDialog
 * and returns its text. Results are checked against the back end's balance and newest history
 * line, the Preferences flags, and PremiumManager's subscription-loaded broadcast. TestStore keeps
 * purchases in static fields, so the @After hook clears them between tests.
 */
package com.evnetro.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;
import com.evnetro.*;
import com.evnetro.activities.*;
import com.evnetro.billing.TestStore;
import com.evnetro.controllers.PremiumManager;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: buy minutes (the billing stand-in answers unpaid unless a test paid); job 16: subscription state. */
@RunWith(RobolectricTestRunner.class)
public class BuyMinutesTest {

    private BuyMinutesActivity activity;
    private ListView packs;
    private ListView plans;

    @Before
    public void open() throws Exception {
        AppTestSupport.signIn("55", ProfileTest.number());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.textViewBuyMinutes).performClick();
        activity = Robolectric.buildActivity(BuyMinutesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        packs = (ListView) activity.findViewById(R.id.productsLstView);
        plans = (ListView) activity.findViewById(R.id.plansListView);
        // Each list has six rows: three header rows, two products and a terms row, as the first
        // test spells out.
        AppTestSupport.waitFor("packs and plans", () -> packs.getCount() == 6 && plans.getCount() == 6);
    }

    @After
    public void reset() {
        TestStore.reset();
    }

    @Test
    public void packsAndPlansFromTheBackEndAnswerUnpaid() throws Exception {
        assertEquals("[Why buy minutes?, Anonymous calls, Available packs, 20, 60, Terms of purchase]", rows(packs));
        assertEquals("[Why buy minutes?, Anonymous calls, Available plans, 100, 300, Terms of purchase]", rows(plans));
        // Row 3 is the first product after the three header rows, and with nothing paid, the
        // purchase fails with the app's error.
        assertEquals(s(R.string.error_emergency_package), buy(packs, 3));
        assertEquals(s(R.string.error_message_subscription_failed), buy(plans, 3));
    }

    @Test
    public void paidPackIsClaimedThenConsumed() throws Exception {
        String consumed = s(R.string.message_consumed_item);
        // The nanoTime suffix makes the token new for each run, so the back end has not seen it
        // claimed before.
        String token = "p" + System.nanoTime();
        TestStore.pay("inapp", "pack_minutes_60_br", token);
        assertEquals(consumed, buy(packs, 4));
        // The balance of 65 is the 5 welcome minutes plus the 60 pack. The emergency pack claimed
        // later adds 20 to reach 85.
        assertEquals(65, minutes(), 0);
        assertEquals("pack_minutes_60_br", last());
        // The default of true means this passes only when the flag was actually written false.
        assertFalse(Preferences.getBoolean(Key.PACK_PENDING, true));

        TestStore.pay("inapp", "pack_minutes_60_br", token); // "Token already claimed": consumed only
        assertEquals(consumed, buy(packs, 4));
        TestStore.own("inapp", "pack_emergency_br", token + "b", 0); // response 7: the owned one is claimed
        assertEquals(consumed, buy(packs, 3));
        assertEquals(85, minutes(), 0);

        TestStore.pay("inapp", "pack_emergency_br", null); // the claim fails
        assertEquals(s(R.string.error_claim_product), buy(packs, 3));
        // A failed claim leaves the pack marked pending and the balance at 85.
        assertTrue(Preferences.getBoolean(Key.PACK_PENDING));
        assertEquals(85, minutes(), 0);
    }

    @Test
    public void paidSubscriptionIsClaimedOrLeftPending() throws Exception {
        String token = "s" + System.nanoTime();
        TestStore.pay("subs", "plan_monthly_100", token);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The options are set on and old broadcasts cleared first, so loaded() reads the broadcast
        // caused by this purchase.
        premiumOptionsOn(app);
        assertEquals(s(R.string.message_subscription_success), buy(plans, 3));
        assertTrue(loaded(app)); // the refresh right after the purchase already finds it
        assertTrue(Preferences.getBoolean(Key.INVERTED_CALLBACK) && Preferences.getBoolean(Key.NO_ROAMING_ENABLED));
        assertFalse(Preferences.getBoolean(Key.SUBSCRIPTION_PENDING, true));
        assertEquals("plan_monthly_100", Preferences.getString(Key.SUBSCRIPTION_PENDING_STORE_ID));
        assertEquals("plan_monthly_100", last());

        // After the reset, the same token is paid again; the back end refuses it and the
        // subscription stays pending.
        TestStore.reset();
        TestStore.pay("subs", "plan_monthly_100", token);
        assertEquals(s(R.string.error_message_subscription_limit), buy(plans, 3));
        assertTrue(Preferences.getBoolean(Key.SUBSCRIPTION_PENDING));
    }

    @Test
    public void subscriptionStateFromTheInventoryOfTheStoredSku() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The activity being open registers a receiver for subscription-loaded broadcasts.
        assertFalse(app.getReceiversForIntent(new Intent(PremiumManager.ACTION_SUBSCRIPTION_LOADED)).isEmpty());
        Preferences.putString(Key.SUBSCRIPTION_PENDING_STORE_ID, "plan_monthly_100");
        TestStore.own("subs", "plan_monthly_300", "a", 0);
        // The stored SKU is plan_monthly_100 while the store owns only plan_monthly_300, so the
        // refresh reports not subscribed.
        assertFalse(refresh(app));
        TestStore.own("subs", "plan_monthly_100", "b", 0);
        assertTrue(refresh(app));
        assertTrue(Preferences.getBoolean(Key.INVERTED_CALLBACK) && Preferences.getBoolean(Key.NO_ROAMING_ENABLED));
        TestStore.reset();
        TestStore.own("subs", "plan_monthly_100", "c", 1); // cancelled
        // Purchase state 1 counts as not subscribed, and the refresh turns both premium options
        // off.
        assertFalse(refresh(app));
        assertFalse(Preferences.getBoolean(Key.INVERTED_CALLBACK) || Preferences.getBoolean(Key.NO_ROAMING_ENABLED));
    }

    @Test
    public void sliderArrowsStepThroughTheSevenSlides() {
        for (ListView list : new ListView[] {packs, plans}) {
            // Both lists carry the same slider at row 1.
            View row = list.getAdapter().getView(1, null, list);
            TextView title = (TextView) row.findViewById(R.id.title);
            List<CharSequence> seen = new ArrayList<>();
            // Seven forward clicks go through all seven slides and end on "Anonymous calls", the
            // slide shown first. The one backward click then gives the slide before it.
            for (int i = 0; i < 7; i++) {
                row.findViewById(R.id.seta).performClick();
                seen.add(title.getText());
            }
            row.findViewById(R.id.seta_inverted).performClick();
            seen.add(title.getText());
            assertEquals("[Inverted callback, Landline calls, Double minutes, Minutes never expire, No roaming, "
                    + "High quality calls, Anonymous calls, High quality calls]", seen.toString());
        }
    }

    private static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Only the first visible text of each row is kept.
            rows.add(AppTestSupport.visibleTexts(list.getAdapter().getView(i, null, list)).get(0));
        }
        return rows.toString();
    }

    /** Buys the row's item in its dialog; the answer shown (toast or dialog). */
    private static String buy(ListView list, int row) throws Exception {
        ShadowToast.reset();
        list.getAdapter().getView(row, null, list).findViewById(R.id.buttonBuyMinute).performClick();
        // The confirm dialog is kept so the wait below can tell a later answer dialog apart by
        // identity.
        Dialog options = ShadowDialog.getLatestDialog();
        ((AlertDialog) options).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("answer", () -> ShadowToast.getTextOfLatestToast() != null
                || ShadowDialog.getLatestDialog() != options && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // When both a toast and an answer dialog exist, the toast's text is returned.
        return ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Premium options on, no broadcast seen yet. */
    static void premiumOptionsOn(ShadowApplication app) {
        Preferences.putBoolean(Key.INVERTED_CALLBACK, true);
        Preferences.putBoolean(Key.NO_ROAMING_ENABLED, true);
        // Clearing the broadcasts makes get(0) in loaded() the first broadcast after this call.
        app.clearBroadcastIntents();
    }

    /** The subscribed flag of the first subscription-loaded broadcast since. */
    static boolean loaded(ShadowApplication app) throws Exception {
        AppTestSupport.waitFor("broadcast", () -> !app.getBroadcastIntents().isEmpty());
        Intent sent = app.getBroadcastIntents().get(0);
        assertEquals(PremiumManager.ACTION_SUBSCRIPTION_LOADED, sent.getAction());
        // A missing extra reads as not subscribed.
        return sent.getBooleanExtra(PremiumManager.EXTRA_SUBSCRIBED, false);
    }

    /** Refreshes as the plans page does, premium options on; the broadcast's subscribed flag. */
    private static boolean refresh(ShadowApplication app) throws Exception {
        premiumOptionsOn(app);
        PremiumManager.refresh();
        return loaded(app);
    }

    private String s(int id) {
        return activity.getString(id);
    }
    private static double minutes() throws Exception {
        return AppTestSupport.backEnd("users/USER/credits", null).getDouble("minutes");
    }

    /** The newest back end history line's detail. */
    static String last() throws Exception {
        return AppTestSupport.lastHistory().getString("detail");
    }
}
