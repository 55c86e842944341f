/*
 * Hosts SettingsFragment in its layout's container and does nothing else.
 */
package com.evnetro.activities;

import android.os.Bundle;

import com.evnetro.R;
import com.evnetro.fragments.settings.SettingsFragment;

import br.com.ilhasoft.support.view.BaseActivity;

/**
 * Hosts the settings (no roaming, support e-mail).
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Adds the fragment only on first creation; after recreation the restored fragment is
        // kept, avoiding a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SettingsFragment())
                    .commit();
        }
    }
}
