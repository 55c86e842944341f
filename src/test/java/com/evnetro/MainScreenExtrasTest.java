/*
 * Covers the main screen's toolbar menu, the earned-minutes dialog built from static intent
 * factories, and the invite fragment. The menu test taps each item in turn and checks the next
 * started intent. `dialogOf` starts `MainActivity` with a factory's intent and returns the latest
 * dialog's visible texts, or "null" when none was shown. The invite test signs in a real user,
 * makes it the current Parse user with a ref code, opens the invite screen, shares and goes back.
 */
package com.evnetro;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.evnetro.activities.MainActivity;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

import static com.evnetro.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 20: the main screen's menu, its earned-minutes dialog and its invite screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExtrasTest {

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // `items` and `opened` are paired by index; the first item is checked by intent action,
        // the others by the intent's data string.
        int[] items = {R.id.mn_add_contact, R.id.mn_terms_conditions, R.id.mn_privacy_police, R.id.mn_about, R.id.mn_support};
        String[] opened = {ContactsContract.Intents.Insert.ACTION, "http://www.dialer.example/en/terms",
                "http://www.dialer.example/en/privacy", "http://www.dialer.example", "mailto:support@dialer.example"};
        for (int i = 0; i < items.length; i++) {
            toolbar.getMenu().performIdentifierAction(items[i], 0);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(opened[i], i == 0 ? intent.getAction() : intent.getDataString());
        }
    }

    @Test
    public void earnedMinutesDialogWordingFollowsTypeNameAndMinutes() throws Exception {
        // The minutes are shown as a float, so 2.5f gives "2.5" and 3f gives "3.0".
        assertEquals("[Good news!, You earned 2.5 more minutes!, OK]",
                dialogOf(MainActivity.createShowWinMinutsAds(RuntimeEnvironment.getApplication(), "credit_install", 2.5f)));
        // With a name, the invitee's name goes before the minutes sentence.
        assertEquals("[Good news!, Ana joined with your invite. You earned 3.0 more minutes!, OK]",
                dialogOf(MainActivity.createShowInviteAds(RuntimeEnvironment.getApplication(), "credit_invite", 3f, "Ana")));
        // An invite without a name gets the plain wording; no minutes, no dialog.
        assertEquals("[Good news!, You earned 3.0 more minutes!, OK]",
                dialogOf(MainActivity.createShowInviteAds(RuntimeEnvironment.getApplication(), "credit_invite", 3f, null)));
        // Clears earlier dialogs so that the "null" below reflects this start alone.
        ShadowDialog.reset();
        assertEquals("null", dialogOf(MainActivity.createShowWinMinutsAds(RuntimeEnvironment.getApplication(), "credit_install", 0f)));
    }

    @Test
    public void inviteScreenSharesTheRefCodeAndBackClosesIt() throws Exception {
        // Country code "1" with a ten-digit number: "2026" plus six digits taken from the
        // microsecond clock.
        JSONObject confirmation = signIn("1", String.format("2026%06d", System.nanoTime() / 1000 % 1000000));
        // As the confirmation step does: its Parse user becomes current and keeps the ref code.
        ParseUser.become(confirmation.getString("sessionToken")).put("refCode", confirmation.getString("refCode"));
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        // `onInvite` puts the invite fragment on the back stack; idling the main looper runs the
        // pending transaction before the count is read.
        main.onInvite();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        String text = "Call for free with me! Sign up with my invite code " + confirmation.getString("refCode")
                + " and we both earn minutes.";
        assertEquals(text, ((TextView) main.findViewById(R.id.txt_vw_invite)).getText().toString());

        main.findViewById(R.id.btn_share_invite).performClick();
        // The share goes through a chooser, so the actual send intent is the one inside
        // `EXTRA_INTENT`.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " " + text, share.getAction() + " " + share.getStringExtra(Intent.EXTRA_TEXT));
        // Back pops the invite fragment, so its text view is gone after the looper runs.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.findViewById(R.id.txt_vw_invite));
    }

    /**
     * Returns the string "null" rather than null, so callers can compare one string, for example
     * "[Good news!, …, OK]" in list form.
     */
    private static String dialogOf(Intent intent) {
        buildActivity(MainActivity.class, intent).setup();
        return ShadowDialog.getLatestDialog() == null ? "null"
                : visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }
}
