/*
 * Covers the main screen's Calls tab and its first start. Each test signs in through
 * `CallSupport`, fakes a content provider for contacts or the call log, and then starts
 * `MainActivity` with `start`. It checks that rows stay empty until the permission is granted,
 * that list rows show the expected texts, and that tapping rows places calls recorded in the back
 * end's history. The last test starts the screen twice and counts the requests made, to show the
 * profile and operator requests go out only on the first start.
 */
package com.evnetro;

import android.Manifest;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.evnetro.activities.DialPadActivity;
import com.evnetro.activities.MainActivity;
import com.evnetro.models.Contact;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (first run), 5 and 9: the main screen sends the profile once; its Calls tab lists contacts and recent calls. */
@RunWith(RobolectricTestRunner.class)
public class MainCallsTest {

    private MainActivity main;

    /**
     * Builds the activity first and only then switches `CallSupport` online.
     */
    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CallSupport.online(true);
    }

    @Test
    public void contactsAreListedOnceAfterTheGrantAndTheirActionsWork() throws Exception {
        String user = CallSupport.signInBr();
        // Contact 10 has the same number twice in two formats; the list is expected to show it
        // once, in the first row's format.
        CallSupport.provide(ContactsContract.AUTHORITY, Contact.PROJECTION,
                new Object[]{1, 10, "ana-key", "Ana", "(21) 98765-4321"},
                new Object[]{2, 10, "ana-key", "Ana", "21987654321"},
                new Object[]{3, 11, "bia-key", "Bia", "+1 202-555-0143"});
        start();
        ListView list = (ListView) main.findViewById(R.id.lvw_contacts);
        // The contacts permission is requested at start with code 12, and nothing is listed before
        // it is granted.
        assertEquals(12, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(0, list.getCount());

        CallSupport.grant(main, 12, Manifest.permission.READ_CONTACTS);
        AppTestSupport.waitFor("contacts", () -> list.getChildCount() == 2);
        // Each row shows name, number and two action buttons, so two contacts give eight texts.
        assertEquals(Arrays.asList("Ana", "(21) 98765-4321", "Call", "Details", "Bia", "+1 202-555-0143", "Call", "Details"),
                AppTestSupport.visibleTexts(list));

        // Calling from the second row records a destination with only digits, for example "+1
        // 202-555-0143" becomes "12025550143".
        list.getChildAt(1).findViewById(R.id.btn_contact_first_action).performClick();
        AppTestSupport.waitFor("status dialog", () -> CallSupport.dialogText().contains("+1 202-555-0143"));
        assertEquals("12025550143", AppTestSupport.lastHistory().getString("dest"));

        // The second action opens the contact card through the lookup URI built from the contact
        // id 10 and its lookup key.
        list.getChildAt(0).findViewById(R.id.btn_contact_second_action).performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, card.getAction());
        assertEquals(ContactsContract.Contacts.getLookupUri(10, "ana-key"), card.getData());

        main.findViewById(R.id.button_search_contacts).performClick();
        assertEquals(DialPadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentCallsAreListedAndCalledAgain() throws Exception {
        String user = CallSupport.signInBr();
        // The shadowed clock is used so the relative labels are fixed: 60000 ms before gives "1
        // minute ago", 7200000 ms gives "2 hours ago".
        long now = ShadowSystem.currentTimeMillis();
        CallSupport.provide(CallLog.AUTHORITY, new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE},
                new Object[]{1, "+1 202-555-0143", "Carla", now - 60000},
                new Object[]{2, "(21) 98765-4321", null, now - 7200000});
        start();
        ListView list = (ListView) main.findViewById(R.id.lvw_recents);
        ((ViewPager) list.getParent()).setCurrentItem(1);
        // Polled because the permission request with code 56 follows the page change.
        AppTestSupport.waitFor("call log asked", () -> shadowOf(main).getLastRequestedPermission().requestCode == 56);
        assertEquals(0, list.getCount());

        CallSupport.grant(main, 56, Manifest.permission.READ_CALL_LOG);
        AppTestSupport.waitFor("recent calls", () -> list.getChildCount() == 2);
        // A call with no cached name shows its number in place of the name.
        assertEquals(Arrays.asList("Carla", "1 minute ago", "(21) 98765-4321", "2 hours ago"), AppTestSupport.visibleTexts(list));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        AppTestSupport.waitFor("status dialog", () -> CallSupport.dialogText().contains("+1 202-555-0143"));
        assertEquals("12025550143", AppTestSupport.lastHistory().getString("dest"));
    }

    @Test
    public void firstStartSendsTheProfileOnceAndStoresTheOperator() throws Exception {
        CallSupport.signInBr();
        Preferences.putString(Key.EMAIL, "ana@example.com");
        Preferences.putString(Key.AGE, "30");
        Preferences.putString(Key.GENDER, "female");
        start();
        // `FIRST_TIME` reads as true until the first start clears it, and the operator is stored
        // once its request returns.
        AppTestSupport.waitFor("profile and operator", () -> !Preferences.getBoolean(Key.FIRST_TIME, true)
                && Preferences.containsString(Key.RECOMMENDED_OPERATOR));
        assertEquals("21", Preferences.getString(Key.RECOMMENDED_OPERATOR));
        // The profile is sent with the stored e-mail and age, and the gender "female" is expected
        // as "2".
        assertTrue(CallSupport.sent().contains("\"email\":\"ana@example.com\",\"age\":\"30\",\"gender\":\"2\""));

        // The credits request of a second start serves as proof that the second start's requests
        // have gone out; after that, the update and operator requests must still have been counted
        // only once.
        int credits = CallSupport.count("/credits (");
        Robolectric.buildActivity(MainActivity.class).setup();
        AppTestSupport.waitFor("credits of the second start", () -> CallSupport.count("/credits (") > credits);
        assertEquals(1, CallSupport.count("POST http://localhost:8080/user/update"));
        assertEquals(1, CallSupport.count("/operator ("));
    }
}
