/*
 * Covers the no-roaming setting, reached from the main screen's profile area, and the support
 * link. After a real sign-in, the test opens `SettingsActivity` from the intent the main screen
 * started, turns on the switch and types a number. It then checks that the main screen's roaming
 * icon appears and that a callback call uses that number as its caller number. Finally it turns
 * the switch off and taps support.
 */
package com.evnetro;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evnetro.activities.MainActivity;
import com.evnetro.activities.SettingsActivity;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;


import static com.evnetro.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the no-roaming setting (opened from the profile) rings its number; support e-mail. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void noRoamingNumberIsStoredShownAndUsedAsTheCallsAni() throws Exception {
        // "12027" plus six digits taken from the microsecond clock; the leading "1" is dropped
        // below as the country code, leaving a ten-digit number.
        String user = String.format("12027%06d", System.nanoTime() / 1000 % 1000000);
        signIn("1", user.substring(1));
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.noRoamingContainer).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the exact intent the main screen started, so any extras it passed are used.
        SettingsActivity settings = buildActivity(SettingsActivity.class, opened).setup().get();

        settings.findViewById(R.id.switch_no_roaming).performClick();
        ((EditText) settings.findViewById(R.id.edt_txt_no_roaming_number)).setText("202 555 0199");
        // Each change is written straight to preferences, with no save step.
        assertTrue(Preferences.getBoolean(Key.NO_ROAMING_ENABLED));
        assertEquals("202 555 0199", Preferences.getString(Key.NO_ROAMING_NUMBER));
        View roaming = main.findViewById(R.id.iconRoaming);
        // The main screen updates its icon while it stays open, without a restart.
        assertEquals(View.VISIBLE, roaming.getVisibility());

        JSONObject[] call = new JSONObject[1];
        // Until the realtime connection is up a call goes by SMS (not permitted here): tap again.
        waitFor("callback", () -> {
            main.onCallClick("(202) 555-0123", "ContactList", -1);
            call[0] = lastHistory();
            // Type 1 is the callback entry the test waits for; any other entry means the call went
            // another way, and the tap is repeated.
            return call[0].getInt("type") == 1;
        });
        // Both numbers are reduced to digits with the "1" country code in front, for example "202
        // 555 0199" becomes "12025550199".
        assertEquals("12025550199 12025550123", call[0].getString("ani") + " " + call[0].getString("dest"));

        settings.findViewById(R.id.switch_no_roaming).performClick();
        assertEquals(View.GONE, roaming.getVisibility());
        settings.findViewById(R.id.txt_vw_support).performClick();
        assertEquals("mailto:support@dialer.example", shadowOf(settings).getNextStartedActivity().getDataString());
    }
}
