/*
 * Dials numbers through the dial pad while the realtime connection is up, and checks each request
 * the app logs, the answer shown and the history the back end keeps. Each test signs in a new
 * Brazilian user, waits through the call helper until a toast or dialog appears, and then compares
 * the logged request text with the back end's records. The error test walks through an invalid
 * number, an uncallable destination leading to a native call, a foreign no-roaming number and a
 * refusal. Last, it covers a dropped back-end connection that sends the call by SMS.
 */
package com.evnetro;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;

import com.evnetro.activities.DialPadActivity;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7 (and job 8's native call): numbers dialled while the realtime connection is up. */
@RunWith(RobolectricTestRunner.class)
public class CallbackRequestTest {

    private DialPadActivity dialPad;

    private String start() throws Exception {
        // The user signs in before the dial pad is created, and the connection is brought up last.
        String user = CallSupport.signInBr();
        dialPad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        CallSupport.online(true);
        return user;
    }

    /** Dials and waits until the answer shows a toast or a dialog. */
    private void call(String number) throws Exception {
        // Counts the answers before dialling, so the wait ends only when a new toast or dialog
        // appears.
        int shown = shown();
        CallSupport.dial(dialPad, number);
        AppTestSupport.waitFor("answer shown", () -> shown() > shown);
    }

    private static int shown() {
        return ShadowToast.shownToastCount() + ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void typedNumberIsCalledBack() throws Exception {
        String user = start();
        call("(21) 98765-4321");
        // Takes the digits from the logged {"callId":N} answer. The (?s) flag lets ".*" run across
        // the log's line breaks.
        String callId = CallSupport.sent().replaceAll("(?s).*\\{\"callId\":(\\d+)}.*", "$1");
        assertTrue(CallSupport.dialogText().contains("with (21) 98765-4321 (call " + callId + ")"));
        // The typed "(21) 98765-4321" is sent as 55 plus its digits, 5521987654321, with type 1
        // and economy 0.
        assertTrue(CallSupport.sent().contains("&dest=5521987654321&type=1&economy=0"));
        JSONObject line = AppTestSupport.lastHistory();
        assertEquals("5521987654321", line.getString("dest"));
        assertEquals(user, line.getString("ani"));
    }

    @Test
    public void settingsChooseTypeEconomyAndAniAndAKnownLocationIsSent() throws Exception {
        String user = start();
        Preferences.putBoolean(Key.INVERTED_CALLBACK, true);
        Preferences.putBoolean(Key.ECONOMY_MODE, true);
        Preferences.putBoolean(Key.NO_ROAMING_ENABLED, true);
        Preferences.putString(Key.NO_ROAMING_NUMBER, "21 99990 0000");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-22.9);
        location.setLongitude(-43.2);
        LocationManager locations = (LocationManager) dialPad.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        call("+1 202-555-0143");
        // With these settings the no-roaming digits 21999900000 are sent as ani, with type 2 and
        // economy 5. The back end stores the ani with the 55 prefix.
        assertTrue(CallSupport.sent().contains("ani=21999900000&dest=12025550143&type=2&economy=5"));
        JSONObject line = AppTestSupport.lastHistory();
        assertEquals("5521999900000", line.getString("ani"));
        assertEquals("Economy callback +12025550143", line.getString("detail"));
        // The last known location is not sent while the location permission has not been granted.
        assertFalse(CallSupport.sent().contains("/location"));

        CallSupport.grant(dialPad, 0, Manifest.permission.ACCESS_FINE_LOCATION);
        call("+1 202-555-0143");
        AppTestSupport.waitFor("location sent", () -> ShadowLog.getLogsForTag("CallbackRequestResponse").toString()
                .contains("Send location: SUCCESS"));
        // Once the permission is granted, the stubbed fix is sent with an accuracy of 0.0.
        assertTrue(CallSupport.sent().contains("lat=-22.9&lng=-43.2&accuracy=0.0"));
    }

    @Test
    public void errorAnswersGiveMessagesNativeCallOrSms() throws Exception {
        String user = start();
        // Dialling the user's own number without its country code gives the invalid-number
        // message.
        call(user.substring(2));
        assertEquals("This number is not valid.", ShadowToast.getTextOfLatestToast());

        call("+44 20 7946 0958");
        assertTrue(CallSupport.dialogText().contains("cannot be called by callback"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppTestSupport.waitFor("phone permission asked", () -> shadowOf(dialPad).getLastRequestedPermission() != null);
        assertEquals(34, shadowOf(dialPad).getLastRequestedPermission().requestCode);
        CallSupport.grant(dialPad, 34, Manifest.permission.CALL_PHONE);
        Intent nativeCall = shadowOf(dialPad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, nativeCall.getAction());
        assertEquals("tel:+44 20 7946 0958", nativeCall.getDataString());
        assertFalse(nativeCall.hasExtra("com.android.phone.extra.slot"));

        Preferences.putBoolean(Key.NO_ROAMING_ENABLED, true);
        Preferences.putString(Key.NO_ROAMING_NUMBER, "+44 7911 123456");
        call("(21) 98765-4321");
        // A foreign no-roaming number is turned down for callback.
        assertEquals("We cannot call your number back.", ShadowToast.getTextOfLatestToast());

        Preferences.putBoolean(Key.NO_ROAMING_ENABLED, false);
        String noCredit = "Calls to this number are not allowed.";
        // Dials the same number again, up to six times, until the back end answers with the
        // not-allowed message.
        for (int i = 0; i < 6 && !noCredit.equals(ShadowToast.getTextOfLatestToast()); i++) {
            call("(21) 98765-4321");
        }
        assertEquals(noCredit, ShadowToast.getTextOfLatestToast());

        // The back end's connection drops without an answer: no error to read, so the call goes by SMS.
        CallSupport.grant(dialPad, 0, Manifest.permission.SEND_SMS);
        // A loopback socket that accepts each connection and closes it at once, so the request
        // gets no answer.
        ServerSocket dropper = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    dropper.accept().close();
                }
            } catch (IOException closed) {
            }
        }).start();
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only requests to port 8080 are sent through the dropping socket. All other
                // traffic goes out as before.
                return uri.getPort() == 8080 ? Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        dropper.getLocalSocketAddress())) : direct.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            call("+1 202-555-0143");
        } finally {
            // Restores the default proxy selector and closes the socket even when the call fails,
            // so later tests are not affected.
            ProxySelector.setDefault(direct);
            dropper.close();
        }
        // Without an answer to read, the call goes out as an SMS containing the destination
        // digits.
        assertEquals("LUCY 12025550143", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }
}
