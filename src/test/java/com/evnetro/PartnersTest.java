/*
 * Covers the ads list on the main screen's Partners tab and two fragments hosted in
 * `SettingsActivity`. Ads come from a JSON file written into the app's files directory by
 * `writeAds` before the screen is built. `show` puts a fragment into the settings container and
 * runs the main looper so its views are ready. The benefits check turns two views' visibility and
 * the subscribe button's text into one string for each country code.
 */
package com.evnetro;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.*;

import com.evnetro.activities.MainActivity;
import com.evnetro.activities.SettingsActivity;
import com.evnetro.fragments.DiscoveryTabFragment;
import com.evnetro.fragments.ServiceBenefitsFragment;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.nio.file.Files;

import static com.evnetro.AppTestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: the Partners tab lists the ad service's ads. Job 22 (part): the discovery tabs and the
 * service benefits, which no navigation reaches, shown by an activity of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnersTest {

    @Test
    public void partnersTabListsTheAdsAndNothingWithoutAds() throws Exception {
        // Before any ads file is written in this test, the tab lists nothing.
        assertEquals(0, partners().getCount());

        writeAds("[{\"title\":\"Word Game\",\"description\":\"Play with words\",\"packageId\":\"com.example.words\"},"
                + "{\"title\":\"Chess\",\"description\":\"Play chess\",\"packageId\":\"com.example.chess\"}]");
        ListView partners = partners();
        assertEquals(2, partners.getCount());
        // Each row shows only title and description; `packageId` is not among the visible texts.
        assertEquals("[Word Game, Play with words]", visibleTexts(partners.getChildAt(0)).toString());
        assertEquals("[Chess, Play chess]", visibleTexts(partners.getChildAt(1)).toString());
    }

    @Test
    public void discoveryTabsAndBenefitsShownByAnAppActivity() throws Exception {
        // This ad has no description; only the count of rows is checked here.
        writeAds("[{\"title\":\"Word Game\",\"packageId\":\"com.example.words\"}]");
        SettingsActivity host = show(new DiscoveryTabFragment());
        TabLayout tabs = (TabLayout) host.findViewById(R.id.tab_lyt);
        // The two tab titles are joined with a space into one expected string.
        assertEquals("Win minutes Partners", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        assertEquals("[Earn free minutes with Tapjoy offers, Earn free minutes with Supersonic offers]",
                visibleTexts(host.findViewById(R.id.rcy_vw_win_minutes)).toString());
        // The discovery fragment shows the same ads list, with one row for the one ad written
        // above.
        assertEquals(1, ((ListView) host.findViewById(R.id.lvAdslist)).getCount());

        // The premium plan (title, price) is offered only to +55 numbers; others may register interest.
        Preferences.putString(Key.PHONE_COUNTRY_CODE, "55");
        Preferences.putString(Key.PHONE_NUMBER, "11987654321");
        // The values are `View` visibility constants: 0 is `VISIBLE` and 8 is `GONE`, so "0 0"
        // means title and price are shown.
        assertEquals("0 0 Subscribe now", benefits());
        Preferences.putString(Key.PHONE_COUNTRY_CODE, "1");
        Preferences.putString(Key.PHONE_NUMBER, "2025550100");
        assertEquals("8 8 I am interested", benefits());
    }

    private static void writeAds(String json) throws Exception {
        // Overwrites the ads file in the app's files directory; a screen built after this reads
        // the new content.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appnext_ads.json").toPath(), json.getBytes());
    }

    private static ListView partners() {
        // A new `MainActivity` on each call, so the list reflects the ads file as it is now.
        return (ListView) buildActivity(MainActivity.class).setup().get().findViewById(R.id.lvAdslist);
    }

    private static String benefits() {
        SettingsActivity host = show(new ServiceBenefitsFragment());
        return host.findViewById(R.id.subscriptionInfoTitle).getVisibility() + " "
                + host.findViewById(R.id.subscriptionPrice).getVisibility() + " "
                + ((TextView) host.findViewById(R.id.subscribe)).getText();
    }

    private static SettingsActivity show(Fragment fragment) {
        SettingsActivity host = buildActivity(SettingsActivity.class).setup().get();
        // `commitNow` applies the replace at once; the idle that follows runs any work the
        // fragment posted, such as filling its lists.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }
}
