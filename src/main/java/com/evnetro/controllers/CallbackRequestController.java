/*
 * Handles a user's request to call a number. If the app's realtime-database connection flag is
 * set, it asks a callback service to place the call. Otherwise it sends an SMS of the form "LUCY
 * <E.164 number>" to a gateway number, and for destinations starting with "55" it picks that
 * gateway from an operator lookup of the user's own number. It can also start a normal phone call,
 * and as a BroadcastReceiver it shows an error when the SMS-sent broadcast reports failure.
 * currentNumber, currentScreen and simSlot are set by onCallClick or onRestoreInstanceState and
 * read by every later step. The constructor registers a Firebase listener that onDestroy removes.
 */
package com.evnetro.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.evnetro.R;
import com.evnetro.activities.GooglePlayServicesActivity;
import com.evnetro.fragments.DialPadFragment;
import com.evnetro.fragments.dialogs.CallbackStatusDialogFragment;
import com.evnetro.fragments.dialogs.NativeCallWarningDialogFragment;
import com.evnetro.helpers.AnalyticsHelper;
import com.evnetro.helpers.LucyDialogBuilder;
import com.evnetro.helpers.PermissionsHelper;
import com.evnetro.helpers.numbers.PhoneNumberFormatter;
import com.evnetro.models.BasicApiErrorResponse;
import com.evnetro.network.CallbackApi;
import com.evnetro.network.CallbackService;
import com.evnetro.network.LocationApi;
import com.evnetro.network.LocationService;
import com.evnetro.network.PhoneNumberApi;
import com.evnetro.network.PhoneNumberService;
import com.evnetro.preferences.Preferences;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallbackRequestController extends BroadcastReceiver
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        DialPadFragment.OnCallClickListener, DialogInterface.OnClickListener, Callback<CallbackApi.RequestResponse> {

    private static final String ARG_SIM_SLOT = "sim_slot";
    private static final String ARG_CURRENT_NUMBER = "current_number";
    private static final String ARG_CURRENT_SCREEN = "current_screen";
    /**
     * Extra key added to the call intent so the call is placed on a chosen SIM, only when simSlot
     * is not INVALID_SIM_SLOT.
     */
    private static final String EXTRA_SIM_SLOT = "com.android.phone.extra.slot";

    /**
     * Weak so the controller does not keep the activity alive. Most entry points check get() for
     * null before using it.
     */
    private final WeakReference<GooglePlayServicesActivity> activityReference;

    public static final int INVALID_SIM_SLOT = -1;
    public static final String INTENT_SMS_SENT = "SMS_SENT";
    /**
     * Request code for the SMS-sent PendingIntent. It is separate from
     * PermissionsHelper.REQUEST_CODE_SMS, which is used for permission results.
     */
    public static final int REQUEST_CODE_SMS = 848;

    /**
     * Set by callByLucy and cleared in success or failure while the activity still exists. While
     * it is true, positive clicks and recall do nothing.
     */
    private boolean hasCallRequestInProgress;
    private String currentScreen;
    private String currentNumber;
    /**
     * Each operator has two gateway numbers. ConsultResponseCallback picks index 0 or 1 at random
     * to choose between them.
     */
    private final String[] smsNumbersClaro = new String[]{"21900000001", "21900000002"};
    private final String[] smsNumbersVivo = new String[]{"21900000003", "21900000004"};
    private final String[] smsNumbersOi = new String[]{"21900000005", "21900000006"};
    private final String[] smsNumbersTimNextel = new String[]{"21900000007", "21900000008"};
    /**
     * Waiting dialog shown by sendSMS. It is closed on an SMS-sent error or by
     * runnableDismissLucyDialog after 20 seconds.
     */
    private AlertDialog lucyDialog;
    private final String myPhoneNumber;
    private int simSlot;
    private final Handler handlerDismissLucyDialog;

    private final LocationService locationService;
    private final CallbackService callbackService;
    private final PhoneNumberService phoneNumberService;
    /**
     * Mirrors the Firebase connection state and chooses the callback API (true) or the SMS
     * fallback (false).
     */
    private boolean connected;
    private final Firebase connectedRef;

    public CallbackRequestController(GooglePlayServicesActivity activity) {
        activityReference = new WeakReference<>(activity);
        hasCallRequestInProgress = false;
        handlerDismissLucyDialog = new Handler();
        locationService = new LocationService(activity);
        callbackService = new CallbackService(activity);
        myPhoneNumber = callbackService.getAuthUser();
        // ".info/connected" under the configured base URL reports whether the client is connected.
        // valueEventConnection copies that into connected.
        connectedRef = new Firebase(activity.getString(R.string.firebase_url) + ".info/connected");
        connectedRef.addValueEventListener(valueEventConnection);
        phoneNumberService = new PhoneNumberService(activity.getBaseContext());
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the result code of the SMS-sent broadcast. Any result other than RESULT_OK shows
        // an error toast and closes the waiting dialog.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                break;
            default:
                Toast.makeText(context, R.string.error_message_sms, Toast.LENGTH_SHORT).show();
                if(lucyDialog != null) {
                    lucyDialog.dismiss();
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. An empty or denied result does nothing, so the
        // pending SMS or call is dropped.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            switch (requestCode) {
                case PermissionsHelper.REQUEST_CODE_SMS:
                    sendSMS();
                    break;

                case PermissionsHelper.REQUEST_CODE_PHONE:
                    // Reuses the number saved by onCallClick or restored from the bundle, since
                    // the permission prompt interrupted that request.
                    nativeCall(currentNumber);
                    break;
            }
        }
    }

    @Override
    public void onCallClick(CharSequence number, String screen, int simSlot) {
        // These fields must be set before recall, because every later step reads them instead of
        // taking parameters.
        this.currentNumber = number.toString();
        this.currentScreen = screen;
        this.simSlot = simSlot;
        recall();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive means call through the service or SMS, neutral means a normal phone call, and
        // negative only records an analytics event. The dialog argument is never read, which lets
        // recall pass null.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (!hasCallRequestInProgress && activityReference.get() != null) {
                // The location report runs before the call path and does not affect it. It is
                // skipped without permission or when there is no last known location.
                if(PermissionsHelper.checkSelfPermission(activityReference.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Location location = activityReference.get().getLastLocation();

                    if (location != null) {
                        locationService.send(location.getLatitude(), location.getLongitude(), location.getAccuracy(), sendResponseCallback);
                    }
                }

                if (connected) {
                    callByLucy();
                } else if (PermissionsHelper.requestSMSPermissions(activityReference.get())) {
                    sendSMS();
                }
            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            Preferences.putString(Preferences.Key.LAST_NUMBER_DIALED, currentNumber);
            AnalyticsHelper.sendEventCall(currentScreen, "Default call", currentNumber);
            nativeCall(currentNumber);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            AnalyticsHelper.sendEventCall(currentScreen, "Canceled cancel", currentNumber);
        }
    }

    @Override
    public void success(CallbackApi.RequestResponse requestResponse, Response response) {
        if (activityReference.get() != null) {
            hasCallRequestInProgress = false;
            // Shows the call's progress with the call id returned by the service.
            CallbackStatusDialogFragment.newInstance(
                    currentNumber,
                    requestResponse.getCallId()
            ).show(
                    activityReference.get().getSupportFragmentManager(),
                    null
            );
        }
    }

    @Override
    public void failure(RetrofitError error) {
        GooglePlayServicesActivity activity = activityReference.get();
        if (activity != null) {
            hasCallRequestInProgress = false;
            try {
                Log.e("CallbackRequest", "failure", error);
                // A failure with no parsable error body falls back to the SMS path. Error codes 1
                // to 4 map to specific messages or dialogs, and other codes show the default
                // message. Any exception while reading the body, such as a cast or parse problem,
                // is caught and shows the default toast.
                BasicApiErrorResponse errorResponse = (BasicApiErrorResponse) error.getBodyAs(BasicApiErrorResponse.class);


                if(errorResponse == null) {
                    if (PermissionsHelper.requestSMSPermissions(activity)) {
                        sendSMS();
                    }
                } else {
                    switch (errorResponse.getErrorCode()) {
                        case 1:
                            activity.showToast(R.string.error_message_invalid_destination_number);
                            break;

                        case 2:
                            // Code 2 shows a dialog suggesting a native call instead of a toast.
                            NativeCallWarningDialogFragment.newInstance().show(activity.getSupportFragmentManager(), null);
                            break;

                        case 3:
                            activity.showToast(R.string.error_leg1_not_allowed);
                            break;

                        case 4:
                            activity.showToast(R.string.error_leg2_not_allowed);
                            break;

                        default:
                            activity.showToast(R.string.error_message_default);
                            break;
                    }
                }
            } catch (Exception cause) {
                activity.showToast(R.string.error_message_default);
                Log.e("CallbackRequestResponse", "failure", cause);
            }
        }
    }

    public void onDestroy() {
        // Removes the listener added in the constructor and the pending dialog dismissal.
        connectedRef.removeEventListener(valueEventConnection);
        handlerDismissLucyDialog.removeCallbacks(runnableDismissLucyDialog);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_SIM_SLOT, simSlot);
        outState.putString(ARG_CURRENT_NUMBER, currentNumber);
        outState.putString(ARG_CURRENT_SCREEN, currentScreen);
    }

    /**
     * The values are restored only when all three keys are present, so a partial bundle leaves the
     * current fields unchanged.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null &&
                savedInstanceState.containsKey(ARG_SIM_SLOT) &&
                savedInstanceState.containsKey(ARG_CURRENT_NUMBER) &&
                savedInstanceState.containsKey(ARG_CURRENT_SCREEN)) {
            simSlot = savedInstanceState.getInt(ARG_SIM_SLOT);
            currentNumber = savedInstanceState.getString(ARG_CURRENT_NUMBER);
            currentScreen = savedInstanceState.getString(ARG_CURRENT_SCREEN);
        }
    }

    public void recall() {
        // Replays the positive button with no dialog, using whatever number, screen and SIM slot
        // are stored.
        onClick(null, DialogInterface.BUTTON_POSITIVE);
    }

    private final Runnable runnableDismissLucyDialog = new Runnable() {
        @Override
        public void run() {
            if(lucyDialog != null) {
                lucyDialog.dismiss();
            }
        }
    };

    private void sendSMS() {
        final GooglePlayServicesActivity activity = activityReference.get();
        if (activity != null) {
            LucyDialogBuilder builder = new LucyDialogBuilder(activity);
            builder.setTitle(R.string.hi_user, Preferences.getString(Preferences.Key.NAME));
            builder.setMessage(R.string.message_receive_call);
            builder.setCancelable(false);

            lucyDialog = builder.show();
            // 20 seconds is 20000 ms. onDestroy removes this callback so it cannot run after
            // teardown.
            handlerDismissLucyDialog.postDelayed(runnableDismissLucyDialog, TimeUnit.SECONDS.toMillis(20));

            // Default gateway used for destinations not starting with "55". It is also used when
            // the operator lookup returns no country or operator.
            final String smsNumber = "+15550100000";

            String destPhoneNumber = PhoneNumberFormatter.getInstance().toE164(currentNumber);

            // The branch is chosen by the destination's E.164 form. For "55" numbers the SMS is
            // sent later from the lookup callback, and for other numbers it is sent right away.
            if(destPhoneNumber.startsWith("55")) {
                phoneNumberService.consultOperatorAndCountryFromCache(
                        PhoneNumberFormatter.getInstance().toE164(myPhoneNumber),
                        new ConsultResponseCallback(myPhoneNumber, smsNumber, destPhoneNumber, activity)
                );

            } else {
                SmsManager smsManager = SmsManager.getDefault();
                // The sent-status PendingIntent carries the INTENT_SMS_SENT action, and its result
                // code is what onReceive inspects.
                smsManager.sendTextMessage(
                        smsNumber,
                        null,
                        "LUCY " + destPhoneNumber,
                        PendingIntent.getBroadcast(activity, REQUEST_CODE_SMS, new Intent(INTENT_SMS_SENT), 0),
                        null
                );
            }
        }
    }

    /**
     * Holds the values for one SMS send across the asynchronous lookup and at most one retry. A
     * single instance is reused for the retry, so the retried flag persists between calls.
     */
    private class ConsultResponseCallback implements Callback<PhoneNumberApi.ConsultResponse> {

        private final String phoneNumber;
        private String smsNumber;
        private String destPhoneNumber;
        private Activity activity;
        private boolean retried;
        private ConsultResponseCallback(String phoneNumber, String smsNumber, String destPhoneNumber, Activity activity) {
            this.phoneNumber = phoneNumber;
            this.smsNumber = smsNumber;
            this.destPhoneNumber = destPhoneNumber;
            this.activity = activity;
        }

        @Override
        public void success(PhoneNumberApi.ConsultResponse consultResponse, Response response) {
            // The SMS is sent only when the looked-up number equals this controller's own number.
            if (phoneNumber.equals(myPhoneNumber)) {
                PhoneNumberApi.ConsultResponse.Country country = consultResponse.getCountry();
                PhoneNumberApi.ConsultResponse.Operator operator = consultResponse.getOperator();

                int smsIndex = new Random().nextInt(2);
                // If country or operator is missing, smsNumber keeps the default passed to the
                // constructor.
                if (country != null && operator != null) {
                    // String.valueOf turns a null name into "null". The checks run in order and
                    // the first match wins, and a name matching none of the three words uses
                    // smsNumbersTimNextel.
                    String operatorName = String.valueOf(operator.getName()).toLowerCase();
                    if (operatorName.contains("claro")) {
                        smsNumber = smsNumbersClaro[smsIndex];
                    } else if (operatorName.contains("oi")) {
                        smsNumber = smsNumbersOi[smsIndex];
                    } else if (operatorName.contains("vivo")) {
                        smsNumber = smsNumbersVivo[smsIndex];
                    } else {
                        smsNumber = smsNumbersTimNextel[smsIndex];
                    }
                }
                Log.d("debug_dev", "sms number " + smsIndex + smsNumber);
                SmsManager smsManager = SmsManager.getDefault();
                smsManager.sendTextMessage(
                        smsNumber,
                        null,
                        "LUCY " + destPhoneNumber,
                        PendingIntent.getBroadcast(activity, REQUEST_CODE_SMS, new Intent(INTENT_SMS_SENT), 0),
                        null
                );

            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (retrofitError != null) {
                Log.e("CallbackRequestControll", "failure", retrofitError);
                // A 504 from the cached lookup retries once with the uncached lookup and this same
                // callback. Any other failure sends the SMS to the default number, as an answer
                // with no country or operator does.
                if(!retried && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                    retried = true;
                    phoneNumberService.consultOperatorAndCountry(
                            PhoneNumberFormatter.getInstance().toE164(phoneNumber),
                            this
                    );
                } else {
                    // success never reads its Response argument, so passing null is fine here.
                    success(new PhoneNumberApi.ConsultResponse(), null);
                }
            }
        }
    }


    private void callByLucy() {
        // Set before the request, so a second positive click during the request is ignored.
        hasCallRequestInProgress = true;

        String e164Dest = PhoneNumberFormatter.getInstance().toE164(currentNumber);

        callbackService.request(
                getAniNumber(),
                e164Dest, null,
                Preferences.getBoolean(Preferences.Key.INVERTED_CALLBACK) ? 2 : 1,
                getEconomyMode(),
                this
        );

        Preferences.putString(Preferences.Key.LAST_NUMBER_DIALED, currentNumber);

        AnalyticsHelper.sendEventCall(currentScreen, "Call by Lucy",
                currentNumber + "/" + e164Dest);
        Log.d("Call by Lucy", currentNumber + "/" + e164Dest);
    }

    private int getEconomyMode() {
        // Returns 5 when economy mode is enabled and 0 otherwise. The preference defaults to
        // false.
        return Preferences.getBoolean(Preferences.Key.ECONOMY_MODE, false) ? 5 : 0;
    }

    private String getAniNumber() {
        // A non-empty no-roaming number replaces the user's own number as the caller, with spaces
        // removed, so "12 34" becomes "1234".
        if (Preferences.getBoolean(Preferences.Key.NO_ROAMING_ENABLED)) {
            String number = Preferences.getString(Preferences.Key.NO_ROAMING_NUMBER);

            if (!number.isEmpty()) {
                return number.replace(" ", "");
            }
        }

        return myPhoneNumber;
    }

    public void nativeCall(String number) {
        // The call starts only if the helper returns true. A later grant through
        // onRequestPermissionsResult redials currentNumber.
        if(activityReference.get() != null && PermissionsHelper.requestPhonePermissions(activityReference.get())) {
            activityReference.get().startActivity(createCallIntent(number));
        }
    }

    @NonNull
    private Intent createCallIntent(String number) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + number));

        if (simSlot != INVALID_SIM_SLOT) {
            callIntent.putExtra(EXTRA_SIM_SLOT, simSlot);
        }
        return callIntent;
    }

    private final ValueEventListener valueEventConnection = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Updated on every connection change, so the next positive click uses the latest
            // state.
            connected = snapshot.getValue(Boolean.class);
        }

        @Override
        public void onCancelled(FirebaseError firebaseError) {
            // A cancelled listener is treated as disconnected, which routes later requests to SMS.
            connected = false;
            Log.e("CallbackRequest", "Connection state cancelled", firebaseError.toException());
        }
    };

    /**
     * The location upload result is only logged and never changes the call flow.
     */
    private final Callback<LocationApi.SendResponse> sendResponseCallback = new Callback<LocationApi.SendResponse>() {
        @Override
        public void success(LocationApi.SendResponse sendResponse, Response response) {
            Log.d("CallbackRequestResponse", "Send location: SUCCESS");
        }

        @Override
        public void failure(RetrofitError error) {
            Log.d("CallbackRequestResponse", "Send location: FAILURE");
        }
    };
}
