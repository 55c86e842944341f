/*
 * Drives the Profile tab of MainActivity under Robolectric: each test signs a user in through
 * AppTestSupport, open() builds the activity and finds the ProfileFragment's view, and the helpers
 * tap switches, pull to refresh and wait for the credits text. Every open() replaces the three
 * fields, so tap, pull, waitForCredits and modes act on the latest screen and need open() first.
 * New log entries tagged ProfileFragment are taken as the sign that a failing load has ended.
 * number() and find() are package-level helpers that other tests reuse.
 */
package com.evnetro.fragments;

import android.os.*;
import android.support.v4.app.*;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.*;
import com.evnetro.*;
import com.evnetro.activities.MainActivity;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the Profile tab. Also the helpers of this package's tests. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View page;

    @Test
    public void profileShowsUserAndCreditsAndSwitchesStoreTheModes() throws Exception {
        String number = number();
        AppTestSupport.signIn("55", number);
        open();
        waitForCredits("5.00 min");
        // The phone shows the area code in brackets, then five digits, a dash and the rest: number
        // 31912345678 gives (31) 91234-5678.
        assertEquals("[Test User, (31) " + number.substring(2, 7) + "-" + number.substring(7) + "]",
                AppTestSupport.visibleTexts(page).subList(0, 2).toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.doubleMinutesContainer).getVisibility());
        // The token carries the user's number, so each run claims a new one; the pull below
        // reloads credits from 5.00 to 25.00 min.
        AppTestSupport.backEnd("claims/product", "sku=pack_emergency_br&token=r" + number);
        pull();
        waitForCredits("25.00 min");

        tap(R.id.economyModeSwitch);
        // Turning economy mode on doubles the credits shown, 25.00 to 50.00 min.
        waitForCredits("50.00 min");
        tap(R.id.invertedCallbackModeSwitch); // locked while economy is on
        // Economy on, inverted callback still off because its switch was locked, and the main
        // screen's icon at 0, which is View.VISIBLE.
        assertEquals("true false 0", modes());
        tap(R.id.economyModeSwitch);
        waitForCredits("25.00 min");
        // 8 is View.GONE: with economy off the icon hides and the credits go back to 25.00 min.
        assertEquals("false false 8", modes());
        tap(R.id.invertedCallbackModeSwitch);
        tap(R.id.economyModeSwitch); // locked while inverted callback is on
        assertEquals("false true 8", modes());
        assertEquals(View.VISIBLE, main.getIconInvertedCallback().getVisibility());

        // A second user with country code 1 replaces the first, and for this one the
        // double-minutes row is hidden.
        AppTestSupport.signIn("1", "2025" + number.substring(5));
        open();
        assertEquals(View.GONE, page.findViewById(R.id.doubleMinutesContainer).getVisibility());
    }

    @Test
    public void errorToastOnlyWhileCreditsWereNeverLoaded() throws Exception {
        String error = "Could not load your information.";
        // The real key from the sign-in answer is kept so it can be put back later.
        String key = AppTestSupport.signIn("55", number()).getString("authKey");
        // With a wrong key every credits load fails.
        Preferences.putString(Key.AUTH_KEY, "wrong");
        open();
        AppTestSupport.waitFor("error toast", () -> ShadowToast.showedToast(error));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipeRefresh);
        // This is the baseline of failure logs; the waits below count entries past it to know that
        // a failed load has ended.
        int failures = ShadowLog.getLogsForTag("ProfileFragment").size();
        pull(); // a failed refresh stops its spinner
        AppTestSupport.waitFor("failure", () -> ShadowLog.getLogsForTag("ProfileFragment").size() > failures);
        assertFalse(swipe.isRefreshing());
        ShadowToast.reset();
        page.findViewById(R.id.invertedCallbackModeSwitch).performClick(); // on and off: two loads that
        page.findViewById(R.id.invertedCallbackModeSwitch).performClick(); // fail once the screen is gone
        controller.pause().stop().destroy();
        // More than failures + 2 needs three new entries: one from the pull, and one from each
        // switch load, which ends after the activity is destroyed and must raise no toast.
        AppTestSupport.waitFor("late failures", () -> ShadowLog.getLogsForTag("ProfileFragment").size() > failures + 2);
        assertFalse(ShadowToast.showedToast(error));
        Preferences.putString(Key.AUTH_KEY, key);
        open();
        tap(R.id.invertedCallbackModeSwitch);
        // With the right key the load succeeds, so credits have now been loaded once.
        waitForCredits("5.00 min");
        tap(R.id.invertedCallbackModeSwitch); // every second load stores its time
        AppTestSupport.waitFor("stored", () -> Preferences.getLong(Key.LAST_CREDITS_UPDATE) != Preferences.DEFAULT_LONG);
        ShadowToast.reset();
        // From here on a failure is still logged, but because credits were loaded before, it must
        // not toast.
        Preferences.putString(Key.AUTH_KEY, "wrong");
        int errors = ShadowLog.getLogsForTag("ProfileFragment").size();
        tap(R.id.invertedCallbackModeSwitch);
        AppTestSupport.waitFor("failure", () -> ShadowLog.getLogsForTag("ProfileFragment").size() > errors);
        assertFalse(ShadowToast.showedToast(error));
    }

    /** A new user's number (+55 31 9xxxx-xxxx). */
    static String number() {
        // "319" followed by the last eight decimal digits of nanoTime, zero-padded, gives 11
        // digits: 12345 gives 31900012345.
        return String.format("319%08d", System.nanoTime() % 100000000);
    }

    /** The fragment of that class, nested ones too. */
    static <T> T find(FragmentManager manager, Class<T> type) {
        // A null from getFragments() counts as no fragments; null entries inside the list are
        // skipped on the next line.
        for (Fragment f : manager.getFragments() == null ? Collections.<Fragment>emptyList() : manager.getFragments()) {
            // The search is depth first: a matching fragment is returned at once, otherwise its
            // child fragments are searched, and the first match in list order wins.
            T found = type.isInstance(f) ? type.cast(f) : f == null ? null : find(f.getChildFragmentManager(), type);
            if (found != null) return found;
        }
        return null;
    }

    private void open() {
        // setup() runs the activity through create, start, resume and visible, so the fragment's
        // view exists for the lookup below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        page = find(main.getSupportFragmentManager(), ProfileFragment.class).getView();
    }

    private void waitForCredits(String credits) throws Exception {
        TextView text = (TextView) page.findViewById(R.id.txt_vw_credits);
        // Polls until the credits text equals the string exactly, e.g. "5.00 min".
        AppTestSupport.waitFor(credits, () -> text.getText().toString().equals(credits));
    }

    /** ECONOMY_MODE, INVERTED_CALLBACK, the main screen's economy icon. */
    private String modes() {
        return Preferences.getBoolean(Key.ECONOMY_MODE) + " " + Preferences.getBoolean(Key.INVERTED_CALLBACK) + " "
                + main.getIcon2x().getVisibility();
    }

    /** A finger's tap: unlike performClick it does nothing on a view that is not clickable. */
    private void tap(int id) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up at (1,1) inside the view, both stamped at t; the view's own touch
            // handling decides whether this becomes a click.
            page.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        }
        // View posts its click to the main looper on ACTION_UP, so the click and the work it posts
        // run only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's pull; Robolectric ends the spinner's animation without View.onAnimationEnd, so that is called. */
    private void pull() throws Exception {
        ViewGroup view = (ViewGroup) page.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            // The four events are 0 (DOWN) at y 9, then 2 (MOVE) twice and 1 (UP) at y 700, 50 ms
            // apart: a 691-pixel drag downward.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? 0 : i == 3 ? 1 : 2, 9, i == 0 ? 9 : 700, 0));
        }
        // One second of looper time lets the refresh start and the spinner's animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onAnimationEnd is protected on View, so it is reached by reflection.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Only ImageView children get the call, and SwipeRefreshLayout's spinner circle is one of
        // them.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView) end.invoke(view.getChildAt(i));
        }
    }
}
