/*
 * Runs the ads prompt end to end against local back-end and RapidPro servers. Each test signs in a
 * fresh user or drives the activity directly, then repeatedly runs the main looper through waitFor
 * until the asynchronous results show on screen. The tests check the prompt and its notification,
 * the conversation and the steps it posts, and the app-install credit. They also read the stored
 * preferences and query the servers to confirm the state the app left behind.
 */
package com.evnetro;

import android.Manifest;
import android.app.*;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.evnetro.activities.MainActivity;
import com.evnetro.fragments.AdsFragment;
import com.evnetro.helpers.UserManager;
import com.evnetro.models.Contact;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;
import com.google.gson.Gson;

import in.ureport.flowrunner.models.FlowDefinition;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import static com.evnetro.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the ads prompt from the user's RapidPro flow, its conversation, and the app-install reward. */
@RunWith(RobolectricTestRunner.class)
public class AdsPromptTest {

    /**
     * The greeting expected for the name "Test User" that signIn stores.
     */
    private static final String HI = "Hi Test User! Our partners give you free minutes for trying their apps.";

    @Test
    public void registeredUserGetsTheFlowQuestionAndAnsweringHidesIt() throws Exception {
        String number = newUser();
        ActivityController<MainActivity> first = registeredAndResumed();
        String uuid = Preferences.getString(Key.RAPIDPRO_USER_UUID);
        // The uuid is the one registerContact stored when RapidPro accepted the contact. The test
        // looks it up on the RapidPro server to check what was registered.
        JSONObject contact = get("rapidpro/api/v1/contacts.json?uuid=" + uuid, null).getJSONArray("results").getJSONObject(0);
        // The urn is "tel:+" plus country code 1 and the number. The expected groups include
        // values that match the country code and the age and gender that newUser stored.
        assertEquals("[\"tel:+1" + number + "\"] [\"all\",\"New scheme\",\"1\",\"1_US\",\"AGE_30\",\"male\"]",
                contact.getString("urns") + " " + contact.getString("groups"));
        View prompt = first.get().findViewById(R.id.fragment_ads);
        waitFor("prompt", () -> prompt.getVisibility() == View.VISIBLE);
        assertEquals(HI, ((TextView) prompt.findViewById(R.id.txt_vw_ads_message)).getText().toString());
        // Notification 102 carries the same text as the prompt.
        Notification note = notifications().getNotification(102);
        assertEquals(HI, note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The notification opens the conversation, which goes on after the reply shown in the prompt.
        MainActivity second = buildActivity(MainActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup().get();
        waitFor("conversation", () -> conversation(second) != null);
        // The conversation view's first child is the chat. The chat's second child is the answer
        // bar, which holds the text field and then the send button.
        ViewGroup chat = (ViewGroup) ((ViewGroup) conversation(second).getView()).getChildAt(0);
        assertEquals("Do you want to see today's offers? Answer yes or no.", visibleTexts(chat).get(0));
        ViewGroup answerBar = (ViewGroup) chat.getChildAt(1);
        ((EditText) answerBar.getChildAt(0)).setText("yes");
        answerBar.getChildAt(1).performClick();
        assertTrue(visibleTexts(chat).contains("Great, Test User! Open the Partners tab and install an app to earn your minutes."));
        View secondPrompt = second.findViewById(R.id.fragment_ads);
        // The prompt hides only after the answers have been sent, and the notification is removed
        // along with it.
        waitFor("answers sent", () -> secondPrompt.getVisibility() == View.GONE);
        assertEquals(0, notifications().size());
        // The server records the run as completed and puts the answer "yes" in the Offers category
        // Yes.
        JSONObject run = get("rapidpro/api/v1/runs.json?contact=" + uuid, null).getJSONArray("results").getJSONObject(0);
        assertEquals("true Yes", run.getBoolean("completed") + " " + run.getJSONObject("values").getJSONObject("Offers").getString("category"));

        // No open flow left: the prompt goes on the next resume and nothing is notified.
        first.pause().resume();
        // Resuming the first activity checks again for an open flow. With the run complete, the
        // prompt disappears.
        waitFor("no flow", () -> prompt.getVisibility() == View.GONE);
        assertEquals(0, notifications().size());
    }

    @Test
    public void promptTextFollowsTheRepliesAtTheEntry() throws Exception {
        // This test signs no one in, so the greeting below has an empty name.
        MainActivity main = buildActivity(MainActivity.class).setup().get();
        AdsFragment ads = (AdsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_ads);
        TextView message = (TextView) main.findViewById(R.id.txt_vw_ads_message);
        // The back end serves one flow, so the loader's result is handed over with the entry changed.
        JSONObject flow = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/rapidpro-flow.json").toPath()), "UTF-8"));
        JSONObject entry = flow.getJSONArray("action_sets").getJSONObject(0);
        // Removes the entry action set's second action. With that change the prompt falls back to
        // the default message string.
        entry.getJSONArray("actions").remove(1);
        ads.onLoadFinished(null, new Gson().fromJson(flow.toString(), FlowDefinition.class));
        assertEquals(main.getString(R.string.message_ads_default), message.getText().toString());

        // Gives the entry that destination, after which the prompt shows the greeting again.
        entry.put("destination", "2d7b9e4c-6a1f-4b3e-8c5d-0e9f8a7b6c03");
        ads.onLoadFinished(null, new Gson().fromJson(flow.toString(), FlowDefinition.class));
        assertEquals("Hi ! Our partners give you free minutes for trying their apps.", message.getText().toString());
        main.findViewById(R.id.btn_view_ads).performClick();
        idle();
        assertEquals("[Great, ! Open the Partners tab and install an app to earn your minutes., Finish]",
                visibleTexts(conversation(main).getView()).toString());
        // Steps the back end refuses (no RapidPro contact) leave the prompt up.
        waitFor("refused steps", () -> !ShadowLog.getLogsForTag("SendFlowReponsesTask").isEmpty());
        // The pause gives the task's result time to be posted, and idle then delivers it before
        // the test checks that the prompt is still shown.
        Thread.sleep(300);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_ads).getVisibility());
    }

    @Test
    public void installingTheAppOfAnAdInTheContactsListIsCredited() throws Exception {
        String number = newUser();
        // The package name includes the unique number, so repeated runs against the shared back
        // end use different ads.
        String pkg = "com.example.game" + number;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering a content observer on this fake cursor does nothing.
        RoboCursor phones = new RoboCursor() {
            @Override
            public void registerContentObserver(ContentObserver observer) {
            }
        };
        phones.setColumnNames(Arrays.asList(Contact.PROJECTION));
        // One phone row, with values in the order of Contact.PROJECTION.
        phones.setResults(new Object[][]{{1, 1, "ana", "Ana", "+1 202 555 0111"}});
        shadowOf(app.getContentResolver()).setCursor(Phone.CONTENT_URI, phones);
        // Stores one ad, with revenueRate 3, which the offer dialog later shows as "earn 3
        // minutes".
        Files.write(new File(app.getFilesDir(), "appnext_ads.json").toPath(),
                ("[{\"title\":\"Word Game\",\"packageId\":\"" + pkg + "\",\"revenueRate\":\"3\"}]").getBytes());
        ListView contacts = (ListView) registeredAndResumed().get().findViewById(R.id.lvw_contacts);
        waitFor("prompt notified", () -> notifications().size() == 1);
        // The list holds two items, the single contact and the ad. The click on position 0 opens
        // the ad's offer.
        waitFor("ad among contacts", () -> contacts.getAdapter().getCount() == 2);
        contacts.getAdapter().getView(0, null, contacts).performClick();
        idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Word Game, Install this app and earn 3 minutes., Cancel, Install]",
                visibleTexts(offer.getWindow().getDecorView()).toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Install opens the store page for the package and remembers which package is awaiting
        // installation.
        assertEquals("market://details?id=" + pkg, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(pkg, Preferences.getString(Key.APP_TO_INSTALL_PACKAGE));

        // Not installed yet: the next start credits nothing.
        buildActivity(MainActivity.class).create();
        idle();
        assertTrue(Preferences.getBoolean(Key.WAITING_ADS_CONFIRMATION));
        assertEquals(1, notifications().size());

        PackageInfo installed = new PackageInfo();
        installed.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(installed);
        // Destroying the activity right after it is created shows that the credit does not depend
        // on the screen staying open.
        buildActivity(MainActivity.class).create().destroy(); // the credit comes after the user left
        waitFor("credit", () -> !Preferences.getBoolean(Key.WAITING_ADS_CONFIRMATION));
        assertEquals(0, notifications().size());
        String auth = "1" + number + ":" + Preferences.getString(Key.AUTH_KEY);
        // Reads the user's credit balance with Basic auth made of the user and the auth key,
        // allowing a tolerance of 0.001 minutes.
        assertEquals(8.0, get("users/1" + number + "/credits", "Basic " + Base64.getEncoder()
                .encodeToString(auth.getBytes())).getDouble("minutes"), 0.001);
    }

    private static String newUser() throws Exception {
        // Takes the last six digits of the microsecond clock. For example, 1234567890123 ns gives
        // 1234567890 µs, then 567890, then "2025567890", so each run gets a fresh ten-digit
        // number.
        String number = String.format("2025%06d", System.nanoTime() / 1000 % 1000000);
        signIn("1", number);
        Preferences.putString(Key.AGE, "30");
        Preferences.putString(Key.GENDER, "male");
        return number;
    }

    /** The main screen once its user is a RapidPro contact, resumed as when the user comes back to it. */
    private static ActivityController<MainActivity> registeredAndResumed() throws Exception {
        ActivityController<MainActivity> main = buildActivity(MainActivity.class).setup();
        waitFor("RapidPro contact", UserManager::isAuthenticatedOnRapidPro);
        // The pause and resume run the resume path again now that the user is a RapidPro contact.
        return main.pause().resume();
    }

    private static void idle() {
        // Runs whatever is queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment conversation(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("lucyConversationDialogFragment");
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /** A GET on the back end stand-in; without auth, RapidPro's token. */
    private static JSONObject get(String path, String auth) throws Exception {
        URLConnection connection = new URL("http://localhost:8080/" + path).openConnection();
        // Calls without their own credentials use the RapidPro token header.
        connection.setRequestProperty("Authorization", auth != null ? auth : "Token evnetro-rapidpro-token");
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole response a single token.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
