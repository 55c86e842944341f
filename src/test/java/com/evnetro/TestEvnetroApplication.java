package com.evnetro;

import android.Manifest;

import com.evnetro.preferences.Preferences;
import com.parse.ParseTestReset;

import org.robolectric.Shadows;
import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app's Application under Robolectric: permissions Parse needs are granted before it starts,
 * and the static state of Parse and Preferences is reset after each test.
 */
public class TestEvnetroApplication extends EvnetroApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ParseTestReset.destroy();
        try {
            java.lang.reflect.Field client = Preferences.class.getDeclaredField("client");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
