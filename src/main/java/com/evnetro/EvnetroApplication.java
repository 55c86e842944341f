package com.evnetro;

import android.app.Application;

import com.evnetro.controllers.PremiumManager;
import com.evnetro.preferences.Preferences;
import com.firebase.client.Firebase;
import com.parse.Parse;

/**
 * Sets up the app-wide state before any activity runs. Server addresses come from string
 * resources.
 */
public class EvnetroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences first: PremiumManager.init reads them.
        Preferences.initialize(this);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        Firebase.setAndroidContext(this);
        PremiumManager.init(this);
    }
}
