/*
 * Covers the code step the launcher shows for a pending sign-up request. `openCodeStep` creates a
 * real request on the back end, copies the form's values into `Preferences` and starts
 * `AuthenticationActivity`; each test then types a code into the confirmation field. With the
 * right code, the test follows the sign-in into `MainActivity` and reads the user's stored rows
 * back through the Parse REST API. With a wrong code, it checks the refusal toast and that a new
 * verification returns to a prefilled form.
 */
package com.evnetro;

import android.content.Intent;
import android.widget.EditText;

import com.evnetro.activities.AuthenticationActivity;
import com.evnetro.activities.MainActivity;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the launcher's code step for a pending request: right code signs in, wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmCodeTest {

    /**
     * Eleven digits, unique per run so each test gets its own back-end user: "119" plus the last
     * eight digits of `nanoTime`, for example a `nanoTime` ending in 12345678 gives "11912345678".
     */
    private final String number = String.format("119%08d", System.nanoTime() % 100000000);
    /**
     * Set by `openCodeStep` and used by `type` and the assertions, so `openCodeStep` must run
     * first in each test.
     */
    private AuthenticationActivity activity;

    @Test
    public void rightCodeSignsInOnTheServersAndOpensTheMainScreen() throws Exception {
        // No button is pressed: setting the field's text alone is expected to start the check
        // against the back end.
        type(AppTestSupport.codeOf(openCodeStep()));
        // The launcher finishing is the sign that sign-in completed and it handed over to the main
        // screen.
        AppTestSupport.waitFor("main screen", () -> activity.isFinishing());
        String authKey = Preferences.getString(Key.AUTH_KEY);
        assertTrue(authKey.length() > 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The main screen is built from the exact intent the launcher started, and its private
        // controller is read by reflection.
        Object controller = field(Robolectric.buildActivity(MainActivity.class, next).setup().get(),
                "callbackRequestController");
        // The realtime flag is polled before the installation and user rows are looked for.
        AppTestSupport.waitFor("realtime connection", () -> (Boolean) field(controller, "connected"));
        // The installation is found by the full number with country code, for example
        // "5511912345678".
        AppTestSupport.waitFor("installation", () -> parse("installations", "e164", "55" + number) != null);
        // The user row can exist before its profile fields are written, so this waits for "name"
        // rather than just for the row.
        AppTestSupport.waitFor("user fields", () -> parse("users", "username", "55" + number).has("name"));
        JSONObject user = parse("users", "username", "55" + number);
        // The local number is `number` without its first two digits, for example "11912345678"
        // gives "912345678", after local code "11"; the stored `HTTPAuth` must equal the key saved
        // on the device.
        assertEquals("Ana|ana@example.com|30|female|55|11|" + number.substring(2) + "|" + authKey,
                user.getString("name") + "|" + user.getString("contactEmail") + "|" + user.getInt("age") + "|"
                + user.getString("gender") + "|" + user.getString("countryCallingCode") + "|"
                + user.getString("localCallingCode") + "|" + user.getString("localPhoneNumber") + "|"
                + user.getString("HTTPAuth"));
    }

    @Test
    public void wrongCodeIsRefusedAndNewVerificationGoesBackToTheForm() throws Exception {
        String code = AppTestSupport.codeOf(openCodeStep());
        // Picks a wrong code that always differs from the real one: "54321" if the real code is
        // "12345", otherwise "12345".
        type(code.equals("12345") ? "54321" : "12345");
        String invalid = activity.getString(R.string.error_message_invalid_code);
        AppTestSupport.waitFor("invalid code toast", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must not store any auth key.
        assertEquals("", Preferences.getString(Key.AUTH_KEY));
        assertNotNull(activity.findViewById(R.id.edt_txt_confirmation_code));

        // Asking for a new verification must drop the pending request id and bring back the form,
        // keeping the name stored earlier.
        activity.findViewById(R.id.btn_make_a_new_verification).performClick();
        AppTestSupport.waitFor("form", () -> activity.findViewById(R.id.edt_txt_name) != null);
        assertNull(activity.findViewById(R.id.edt_txt_confirmation_code));
        assertEquals(Preferences.DEFAULT_INT, Preferences.getInt(Key.AUTH_REQUEST_ID));
        assertEquals("Ana", ((EditText) activity.findViewById(R.id.edt_txt_name)).getText().toString());
    }

    /** A request made on the back end and stored as the form stores it; the launcher then shows the code step. */
    private int openCodeStep() throws Exception {
        // The body is form-encoded, so the e-mail's "@" is sent as "%40"; the JSON reply's
        // `requestId` is what the launcher needs to find the request.
        int requestId = new JSONObject(AppTestSupport.post("auth/request", "phone=55" + number
                + "&name=Ana&email=ana%40example.com&age=30&gender=female&language=en")).getInt("requestId");
        // These keys mirror what the sign-up form saves; the stored request id is what makes the
        // launcher open on the code step instead of the form.
        Preferences.putInt(Key.AUTH_REQUEST_ID, requestId);
        Preferences.putString(Key.NAME, "Ana");
        Preferences.putString(Key.EMAIL, "ana@example.com");
        Preferences.putString(Key.AGE, "30");
        Preferences.putString(Key.GENDER, "female");
        Preferences.putString(Key.PHONE_COUNTRY_CODE, "55");
        Preferences.putString(Key.PHONE_NUMBER, number);
        // Built only after the preferences are written, because setup reads them to decide which
        // step to show.
        activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        return requestId;
    }

    private void type(String code) {
        ((EditText) activity.findViewById(R.id.edt_txt_confirmation_code)).setText(code);
    }

    /**
     * `getDeclaredField` looks only at the object's own runtime class, so a field declared in a
     * superclass fails with `NoSuchFieldException`.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The first row of a Parse class where key equals value, read with the master key (null if none). */
    private static JSONObject parse(String path, String key, String value) throws Exception {
        // The where clause is a JSON object matched by equality, URL-encoded, for example
        // {"username":"5511912345678"}.
        String where = URLEncoder.encode(new JSONObject().put(key, value).toString(), "UTF-8");
        JSONArray results = new JSONObject(AppTestSupport.parse("GET", path + "?where=" + where, null)).getJSONArray("results");
        // Only the first match is used; an empty result gives null, which the waits above poll on.
        return results.length() == 0 ? null : results.getJSONObject(0);
    }
}
