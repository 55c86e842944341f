package com.evnetro;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.evnetro.activities.MainActivity;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: the main screen's offerwall button, Supersonic in the US and Tapjoy elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

    private static final String NO_CONTENT = "No offers right now. Please try again later.";

    @Test
    public void usUsersGetSupersonicOnceReadyOthersTapjoyOnceConnected() throws Exception {
        // The agent is one per process: start from a fresh one, as a new app process would.
        Field agent = SupersonicFactory.class.getDeclaredField("instance");
        agent.setAccessible(true);
        agent.set(null, null);
        RuntimeEnvironment.setQualifiers("en-rUS");
        View button = offerwallButton();
        button.performClick();
        assertEquals(NO_CONTENT, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        Dialog supersonic = ShadowDialog.getLatestDialog();
        assertTrue(supersonic.isShowing());

        RuntimeEnvironment.setQualifiers("pt-rBR");
        button = offerwallButton();
        button.performClick();
        assertEquals("Please wait a moment and try again.", ShadowToast.getTextOfLatestToast());
        assertSame(supersonic, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        Dialog tapjoy = ShadowDialog.getLatestDialog();
        assertTrue(tapjoy != supersonic && tapjoy.isShowing());
        // The shown content is used up: a tap asks for more, and the next tap shows it.
        button.performClick();
        assertEquals(NO_CONTENT, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        button.performClick();
        assertNotSame(tapjoy, ShadowDialog.getLatestDialog());
    }

    /** The main screen's button, resumed before the SDKs' answers (on the main looper) arrive. */
    private static View offerwallButton() {
        return buildActivity(MainActivity.class).create().start().postCreate(null).resume().get()
                .findViewById(R.id.tapjoy_action_button);
    }
}
