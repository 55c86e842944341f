package com.evnetro.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evnetro.R;
import com.evnetro.fragments.AuthConfirmationFragment;
import com.evnetro.fragments.AuthRequestFragment;
import com.evnetro.helpers.UserManager;
import com.evnetro.preferences.Preferences;

import br.com.ilhasoft.support.view.BaseActivity;

/**
 * Launcher. A signed-in user goes straight to MainActivity; otherwise the sign-up form is shown,
 * or the code step when a request is still pending.
 */
public class AuthenticationActivity extends BaseActivity
        implements AuthRequestFragment.AuthRequestCallback,
                   AuthConfirmationFragment.AuthConfirmationCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UserManager.isAuthenticated()) {
            startActivity(MainActivity.class);
            finish();
            return;
        }
        setContentView(R.layout.activity_authentication);
        // After a recreation the fragment manager restores the step that was shown.
        if (savedInstanceState == null) {
            int requestId = Preferences.getInt(Preferences.Key.AUTH_REQUEST_ID);
            if (requestId != Preferences.DEFAULT_INT) {
                showStep(AuthConfirmationFragment.newInstance(requestId));
            } else {
                showStep(AuthRequestFragment.newInstance());
            }
        }
    }

    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onAuthRequestFinished(int requestId) {
        showStep(AuthConfirmationFragment.newInstance(requestId));
    }

    /**
     * "New verification": the pending request is dropped, so the next start shows the form.
     */
    @Override
    public void onCancelConfirmation() {
        Preferences.remove(Preferences.Key.AUTH_REQUEST_ID);
        showStep(AuthRequestFragment.newInstance());
    }

    @Override
    public void onAuthConfirmationFinished() {
        startActivity(MainActivity.class);
        finish();
    }
}
