package com.evnetro;

import android.Manifest;
import android.telephony.SmsManager;

import com.evnetro.activities.DialPadActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: with the realtime connection down a call is requested by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsRequestTest {

    @After
    public void reconnect() throws Exception {
        CallSupport.online(true);
    }

    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void connectionDownSendsLucySmsToTheOperatorsNumber() throws Exception {
        CallSupport.signInBr();
        DialPadActivity dialPad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        CallSupport.online(false);
        sms().clearLastSentTextMessageParams();

        CallSupport.dial(dialPad, "+1 202-555-0143");
        assertEquals(45, shadowOf(dialPad).getLastRequestedPermission().requestCode);
        assertNull(sms().getLastSentTextMessageParams());
        CallSupport.grant(dialPad, 45, Manifest.permission.SEND_SMS);
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("+15550100000", sent.getDestinationAddress());
        assertEquals("LUCY 12025550143", sent.getText());
        assertTrue(CallSupport.dialogText().contains("Hi Test User!"));

        sent.getSentIntent().send(dialPad, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        AppTestSupport.waitFor("failure toast", () -> "The SMS could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", CallSupport.dialogText());

        // A Brazilian number: the SMS goes to the number of the user's operator (Claro), looked up
        // again without the cache, which has no answer yet (504).
        CallSupport.dial(dialPad, "(21) 98765-4321");
        AppTestSupport.waitFor("SMS", () -> sms().getLastSentTextMessageParams() != sent);
        assertEquals("LUCY 5521987654321", sms().getLastSentTextMessageParams().getText());
        assertTrue(Arrays.asList("21900000001", "21900000002").contains(sms().getLastSentTextMessageParams().getDestinationAddress()));
        assertTrue(CallSupport.sent().contains("/operator/cached (") && CallSupport.sent().contains("HTTP 504"));
    }
}
