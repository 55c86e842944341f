/*
 * Drives the dial pad with the realtime connection switched off through CallSupport, then checks
 * through Robolectric's shadow SmsManager which SMS goes out, to which number and with what text.
 * The first test walks through the SEND_SMS permission request, a failed send reported by the sent
 * intent, and a second dial to a Brazilian number. The second test feeds failures straight into
 * the controller's consult callback. Both tests switch the connection off, and the @After hook
 * switches it back on so the next test starts online.
 */
package com.evnetro;

import android.Manifest;
import android.telephony.SmsManager;

import com.evnetro.activities.DialPadActivity;
import com.evnetro.controllers.CallbackRequestController;
import com.evnetro.preferences.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: with the realtime connection down a call is requested by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsRequestTest {

    /**
     * This runs after each test even when an assertion failed, so the offline switch set inside a
     * test never reaches the next one.
     */
    @After
    public void reconnect() throws Exception {
        CallSupport.online(true);
    }

    /**
     * Every assertion below reads the last-sent parameters that this shadow of the default
     * SmsManager records.
     */
    private static ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void connectionDownSendsLucySmsToTheOperatorsNumber() throws Exception {
        CallSupport.signInBr();
        DialPadActivity dialPad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        CallSupport.online(false);
        // This clears any parameters left over from sign-in or setup, so the null check after
        // dialing proves that nothing was sent before the permission was granted.
        sms().clearLastSentTextMessageParams();

        CallSupport.dial(dialPad, "+1 202-555-0143");
        // Without SEND_SMS, dialing first asks for it with request code 45, and no SMS is sent
        // until that request is answered.
        assertEquals(45, shadowOf(dialPad).getLastRequestedPermission().requestCode);
        assertNull(sms().getLastSentTextMessageParams());
        // Granting with the same code 45 resumes the held request, and that is what sends the SMS
        // read on the next line.
        CallSupport.grant(dialPad, 45, Manifest.permission.SEND_SMS);
        ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
        assertEquals("+15550100000", sent.getDestinationAddress());
        assertEquals("LUCY 12025550143", sent.getText());
        assertTrue(CallSupport.dialogText().contains("Hi Test User!"));

        // This fires the SMS's sent PendingIntent with a generic failure result, and the app is
        // then expected to toast and clear its dialog text.
        sent.getSentIntent().send(dialPad, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        AppTestSupport.waitFor("failure toast", () -> "The SMS could not be sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", CallSupport.dialogText());

        // A Brazilian number: the SMS goes to the number of the user's operator (Claro), looked up
        // again without the cache, which has no answer yet (504).
        CallSupport.dial(dialPad, "(21) 98765-4321");
        // The check compares by identity with the first SMS, because the second one is sent only
        // after an asynchronous operator lookup.
        AppTestSupport.waitFor("SMS", () -> sms().getLastSentTextMessageParams() != sent);
        assertEquals("LUCY 5521987654321", sms().getLastSentTextMessageParams().getText());
        // Either of two destination numbers is accepted.
        assertTrue(Arrays.asList("21900000001", "21900000002").contains(sms().getLastSentTextMessageParams().getDestinationAddress()));
        // Both the cached operator request and its 504 answer must appear in what CallSupport
        // recorded as sent.
        assertTrue(CallSupport.sent().contains("/operator/cached (") && CallSupport.sent().contains("HTTP 504"));
    }

    @Test
    public void failedOperatorLookupRetriesOnceThenUsesTheDefaultNumber() throws Exception {
        String me = CallSupport.signInBr();
        DialPadActivity dialPad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        CallSupport.online(false);
        // Granting up front with code 0 lets the dial send without a permission prompt, so only
        // the lookup path is exercised.
        CallSupport.grant(dialPad, 0, Manifest.permission.SEND_SMS);
        sms().clearLastSentTextMessageParams();

        // The lookup is refused (401): the SMS still goes out, to the default number.
        Preferences.putString(Preferences.Key.AUTH_KEY, "stale");
        CallSupport.dial(dialPad, "(21) 98765-4321");
        // The check waits for a non-null value because the SMS follows the refused lookup
        // asynchronously.
        AppTestSupport.waitFor("SMS", () -> sms().getLastSentTextMessageParams() != null);
        assertEquals("+15550100000", sms().getLastSentTextMessageParams().getDestinationAddress());

        // The uncached lookup answers 504 as well: no third lookup, the default number instead.
        Field field = DialPadActivity.class.getDeclaredField("callbackRequestController");
        field.setAccessible(true);
        Constructor<?> constructor = Class.forName(CallbackRequestController.class.getName() + "$ConsultResponseCallback")
                .getDeclaredConstructor(CallbackRequestController.class, String.class, String.class, String.class, android.app.Activity.class);
        constructor.setAccessible(true);
        // The constructor arguments are, in order: the controller, the signed-in user, the default
        // SMS number, the dialled number in international digits, and the activity.
        Callback<?> lookup = (Callback<?>) constructor.newInstance(field.get(dialPad), me, "+15550100000", "5521987654321", dialPad);
        String url = "http://localhost:8080/numbers/" + me + "/operator";
        // This builds a Retrofit HTTP error with status 504 for the user's operator URL, the same
        // status the uncached lookup answers with.
        RetrofitError timeout = RetrofitError.httpError(url, new Response(url, 504, "Gateway Timeout", Collections.emptyList(), null), null, null);
        sms().clearLastSentTextMessageParams();
        // The same callback instance fails twice, and the assertion below expects the SMS to have
        // gone to the default number by then.
        lookup.failure(timeout);
        lookup.failure(timeout);
        assertEquals("+15550100000", sms().getLastSentTextMessageParams().getDestinationAddress());
    }
}
