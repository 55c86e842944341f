/*
 * Covers the launcher's sign-up form. `openForm` builds `AuthenticationActivity`, waits for the
 * country list and picks Brazil; `type` and `pick` fill fields and `error` reads a field's error.
 * The first test fills every field, accepts the terms, submits, and checks the stored request and
 * profile values after a recreate. The second submits bad values one at a time and checks each
 * error, then confirms that no request was ever stored.
 */
package com.evnetro;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetro.activities.AuthenticationActivity;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the sign-up form sends the request and shows the code step; a bad field keeps the form. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Kept so the first test can recreate the activity as a rotation would.
     */
    private ActivityController<AuthenticationActivity> controller;
    private AuthenticationActivity activity;

    @Test
    public void signUpSendsTheRequestAndShowsTheCodeStep() throws Exception {
        // Eleven digits starting with area code "11", unique per run; for example "11912345678".
        String number = String.format("119%08d", System.nanoTime() % 100000000);
        openForm();
        activity = controller.recreate().get(); // as on rotation: the country list loads again
        // The country field's tag is set only once the country list has loaded, and the picker
        // needs that list.
        AppTestSupport.waitFor("countries", () -> activity.findViewById(R.id.edt_txt_country_code).getTag() != null);
        type(R.id.edt_txt_name, "Ana Souza");
        type(R.id.edt_txt_email, "ana@example.com");
        type(R.id.edt_txt_age, "30");
        // The picker shows "Female", and the value is stored as "female".
        pick(R.id.edt_txt_gender, "Female");
        type(R.id.edt_txt_number, number);
        // The terms box must be checked, or submitting only shows a toast, as the next test shows.
        activity.findViewById(R.id.checkTerms).performClick();
        activity.findViewById(R.id.btn_verify).performClick();

        AppTestSupport.waitFor("code step", () -> activity.findViewById(R.id.edt_txt_confirmation_code) != null);
        int requestId = Preferences.getInt(Key.AUTH_REQUEST_ID);
        // The request id saved on the device must name a request that the back end holds a code
        // for.
        assertNotNull("back end holds the request", AppTestSupport.codeOf(requestId));
        assertEquals("55", Preferences.getString(Key.PHONE_COUNTRY_CODE));
        assertEquals(number, Preferences.getString(Key.PHONE_NUMBER));
        assertEquals("Ana Souza|ana@example.com|30|female", Preferences.getString(Key.NAME) + "|"
                + Preferences.getString(Key.EMAIL) + "|" + Preferences.getString(Key.AGE) + "|"
                + Preferences.getString(Key.GENDER));
        // The code step shows the number formatted with the area code, so "119…" begins "(11) 9".
        assertTrue(((TextView) activity.findViewById(R.id.number)).getText().toString().startsWith("(11) 9"));
    }

    @Test
    public void eachBadFieldKeepsTheFormWithItsError() throws Exception {
        openForm();
        // An empty form sets an error on name, e-mail, age and number.
        activity.findViewById(R.id.btn_verify).performClick();
        for (int field : new int[]{R.id.edt_txt_name, R.id.edt_txt_email, R.id.edt_txt_age, R.id.edt_txt_number}) {
            assertNotNull(error(field));
        }

        type(R.id.edt_txt_name, "Ana");
        type(R.id.edt_txt_email, "ana.example.com");
        type(R.id.edt_txt_number, "11987654321");
        String ageError = activity.getString(R.string.error_message_age_ranger);
        // Both 0 and 151 are out of range and set the age error.
        for (String age : new String[]{"0", "151"}) {
            type(R.id.edt_txt_age, age);
            activity.findViewById(R.id.btn_verify).performClick();
            assertEquals(ageError, error(R.id.edt_txt_age));
        }
        // 150 passes the age check, which shows the top of the range is included; with the terms
        // still unchecked, the toast appears next.
        type(R.id.edt_txt_age, "150");
        activity.findViewById(R.id.btn_verify).performClick();
        assertEquals(activity.getString(R.string.error_accept_conditions), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.checkTerms).performClick();
        activity.findViewById(R.id.btn_verify).performClick();
        // The e-mail format error is asserted only once the terms are accepted.
        assertEquals(activity.getString(R.string.error_message_invalid_email_format), error(R.id.edt_txt_email));

        type(R.id.edt_txt_email, "ana@example.com");
        type(R.id.edt_txt_number, "123");
        activity.findViewById(R.id.btn_verify).performClick();
        // A number as short as "123" is refused for lacking the region code.
        assertEquals(activity.getString(R.string.error_message_must_contain_the_region_code), error(R.id.edt_txt_number));

        // Gives any request that was sent time to answer and run on the main looper before
        // checking that none was stored.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Preferences.DEFAULT_INT, Preferences.getInt(Key.AUTH_REQUEST_ID));
        assertNull(activity.findViewById(R.id.edt_txt_confirmation_code));
    }

    /** The launcher's form once the country list is loaded, with Brazil picked. */
    private void openForm() throws Exception {
        controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        activity = controller.get();
        AppTestSupport.waitFor("countries", () -> activity.findViewById(R.id.edt_txt_country_code).getTag() != null);
        // Brazil is picked by the text it shows, which sets country code 55.
        pick(R.id.edt_txt_country_code, "Brazil (+55)");
    }

    private void type(int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private String error(int field) {
        CharSequence error = ((EditText) activity.findViewById(field)).getError();
        // Null when the field has no error, so assertions can compare plain strings.
        return error == null ? null : error.toString();
    }

    /** Opens the field's picker and taps the item shown as text. */
    private void pick(int field, String text) {
        // The click opens a popup whose content view is the list of choices.
        activity.findViewById(field).performClick();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(text)) {
                // Clicks by position with no row view and uses the position as the id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test if no item shows exactly this text.
        throw new AssertionError(text + " not offered");
    }
}
