/*
 * Opens the launcher activity twice. First, with no user, it checks the sign-up form's name field
 * and terms checkbox. Then, after AppTestSupport.signIn, it checks that the launcher finishes and
 * starts MainActivity, and that the main screen has its tabs and support menu item.
 */
package com.evnetro;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.evnetro.activities.AuthenticationActivity;
import com.evnetro.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher shows the sign-up form to a new user and the main screen to a signed-in one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void newUserGetsTheSignUpFormAndSignedInUserTheMainScreen() throws Exception {
        AuthenticationActivity launcher = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertNotNull(launcher.findViewById(R.id.edt_txt_name));
        assertNotNull(launcher.findViewById(R.id.checkTerms));
        AppTestSupport.showScreen(launcher, "1-sign-up");

        AppTestSupport.signIn("1", "2025550101");
        launcher = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // A signed-in user never sees the form: the launcher finishes during setup and its next
        // started intent targets the main screen.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the launcher's own intent, so anything that intent carries
        // reaches the main screen as it would on a device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_lyt);
        assertEquals(4, tabs.getTabCount());
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.mn_support));
        AppTestSupport.showScreen(main, "2-main");
    }
}
