/*
 * Hosts a LucyFragment in SettingsActivity's container and clicks send once with an empty field
 * and once with typed text. It then queries Parse's Messages class for the signed-in e164 until
 * the text arrives. The list, the cleared field and the count of one stored message show that only
 * the typed message was kept.
 */
package com.evnetro.fragments;

import android.widget.EditText;
import android.widget.ListView;

import com.evnetro.AppTestSupport;
import com.evnetro.R;
import com.evnetro.activities.SettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLEncoder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 22 (chat): messages typed to Lucy are listed and stored on Parse; empty text is skipped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LucyChatTest {

    @Test
    public void typedMessagesAreListedAndStoredOnParse() throws Exception {
        final String e164 = NotificationsTest.signIn();
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, and idling the main looper runs its
        // posted work, so its views exist before they are looked up.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, new LucyFragment()).commitNow();
        shadowOf(getMainLooper()).idle();
        EditText field = (EditText) host.findViewById(R.id.etDialog);
        ListView list = (ListView) host.findViewById(R.id.lv);
        final String text = "Hello Lucy " + e164;
        // This click comes while the field is still empty; the single stored result at the end
        // shows it sent nothing.
        host.findViewById(R.id.buttonDialog).performClick();
        field.setText(text);
        host.findViewById(R.id.buttonDialog).performClick();
        // This is a Parse REST query whose where parameter is a URL-encoded JSON filter on e164.
        final String where = "classes/Messages?where=" + URLEncoder.encode("{\"e164\":\"" + e164 + "\"}", "UTF-8");
        AppTestSupport.waitFor("message on Parse", () -> AppTestSupport.parse("GET", where, null).contains(text));
        AppTestSupport.showScreen(host, "22-lucy-chat");
        assertEquals("", field.getText().toString());
        assertEquals("[" + text + "]", AppTestSupport.visibleTexts(list).toString());
        // Exactly one stored message rules out an entry from the empty click or a duplicate send.
        assertEquals(1, new JSONObject(AppTestSupport.parse("GET", where, null)).getJSONArray("results").length());
    }
}
