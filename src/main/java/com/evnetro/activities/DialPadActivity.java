/*
 * Hosts the dial pad fragment and delegates everything a call needs to one
 * CallbackRequestController: call clicks, dialog button clicks, permission results, saved state
 * and SMS_SENT broadcasts. The base class runs initObjects from onCreate, so the controller exists
 * before the fragment is added and before any of these callbacks can arrive.
 */
package com.evnetro.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.evnetro.R;
import com.evnetro.controllers.CallbackRequestController;
import com.evnetro.fragments.DialPadFragment;

/**
 * Dial pad screen. A typed number goes to its own CallbackRequestController, wired as in
 * MainActivity.
 */
public class DialPadActivity extends GooglePlayServicesActivity
        implements DialPadFragment.OnCallClickListener, DialogInterface.OnClickListener {

    private CallbackRequestController callbackRequestController;

    /**
     * Plain launcher for callers that only have an Activity; no extras are passed.
     */
    public static void startWithDialPad(Activity activity) {
        activity.startActivity(new Intent(activity, DialPadActivity.class));
    }

    /**
     * The SMS_SENT receiver registered here is unregistered in onDestroy.
     */
    @Override
    protected void initObjects() {
        super.initObjects();
        callbackRequestController = new CallbackRequestController(this);
        // The controller itself is the receiver, so this same instance must be passed to
        // unregisterReceiver.
        registerReceiver(callbackRequestController, new IntentFilter(CallbackRequestController.INTENT_SMS_SENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_pad);
        // Only on a fresh start; after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second dial pad.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new DialPadFragment())
                    .commit();
        }
    }

    @Override
    public void onCallClick(CharSequence number, String screen, int simSlot) {
        callbackRequestController.onCallClick(number, screen, simSlot);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callbackRequestController.onClick(dialog, which);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        callbackRequestController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller writes its own state into the same bundle, and onRestoreInstanceState
        // hands that bundle to the controller of the recreated activity.
        callbackRequestController.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        callbackRequestController.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered before the controller is released, and the field is cleared
        // last, so nothing after this may use it.
        unregisterReceiver(callbackRequestController);
        callbackRequestController.onDestroy();
        callbackRequestController = null;
    }
}
