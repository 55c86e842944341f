/*
 * Shows the phone number being verified and lets the user type the five-character confirmation
 * code that was sent to it. A text watcher and an editor action listener both pass the code to
 * checkConfirmation, which sends it with the request id once it reaches five characters. On
 * success the returned auth key is stored and the host activity is told. Then the Parse
 * installation is tagged with the phone number, and the returned session token is used to become
 * the Parse user, whose profile fields are filled from Preferences. The fragment has to be built
 * with newInstance and attached to an activity that implements AuthConfirmationCallback.
 */
package com.evnetro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import br.com.ilhasoft.support.view.BaseFragment;
import br.com.ilhasoft.support.view.FieldValidations;
import br.com.ilhasoft.support.view.SimpleTextWatcher;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evnetro.R;
import com.evnetro.network.AuthenticationApi;
import com.evnetro.network.AuthenticationService;
import com.evnetro.preferences.Preferences;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AuthConfirmationFragment extends BaseFragment {
    /**
     * Bundle key that newInstance writes and onCreate reads; onCreate throws if it is absent.
     */
    private static final String ARG_AUTH_REQUEST_ID = "auth_request_id";

    private EditText edtTxtConfirmationCode;
    private AuthConfirmationCallback authConfirmationCallback;
    private AuthenticationService authenticationService;

    /**
     * Server-side id of the verification request, sent back together with the typed code.
     */
    private int requestId;

    /**
     * Runs on every edit, so typing the fifth character submits without a button press. Deleting
     * back down to five characters submits again.
     */
    private final SimpleTextWatcher simpleTextWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            checkConfirmation(s);
        }
    };

    private final View.OnClickListener onClickNewVerification = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hands control back to the host, which decides how a new verification is started.
            authConfirmationCallback.onCancelConfirmation();
        }
    };

    /**
     * Result of the confirm call; the request is started by performConfirmation, which also shows
     * the loading indicator.
     */
    private final Callback<AuthenticationApi.ConfirmationResponse> authConfirmResponseCallback = new Callback<AuthenticationApi.ConfirmationResponse>() {
        @Override
        public void success(AuthenticationApi.ConfirmationResponse confirmationResponse, Response response) {
            // Dismissed before the auth key is checked, so the indicator closes even when the
            // response is ignored.
            dismissLoading();
            // A null or empty auth key leaves every step below undone and shows no message, so the
            // user stays on this screen.
            if (!TextUtils.isEmpty(confirmationResponse.getAuthKey())) {
                Preferences.putString(Preferences.Key.AUTH_KEY, confirmationResponse.getAuthKey());
                authConfirmationCallback.onAuthConfirmationFinished();
                // The two stored parts are joined with no plus sign; country code "55" and number
                // "11987654321" give "5511987654321".
                final String fullPhoneNumberWithoutPlusSign = Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE) + Preferences.getString(Preferences.Key.PHONE_NUMBER);
                // Save the current Installation to Parse.
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put("e164", fullPhoneNumberWithoutPlusSign);
                installation.saveInBackground(new SaveCallback() {

                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            Log.d("AuthConfirmationF", "Installation saved successfully");
                        } else {
                            Log.d("AuthConfirmationF", "Installation not saved successfully: " + e.getMessage());
                            e.printStackTrace();
                        }

                    }
                });

                // Becoming the user by session token makes it Parse's current user; the profile
                // fields are written only when that user comes back non-null.
                ParseUser.becomeInBackground(confirmationResponse.getSessionToken(), new LogInCallback() {

                    @Override
                    public void done(ParseUser user, ParseException e) {

                        if (user != null) {

                            user.put("HTTPAuth", confirmationResponse.getAuthKey());
                            user.put("refCode", confirmationResponse.getRefCode());
                            user.put("name", Preferences.getString(Preferences.Key.NAME));
                            user.put("contactEmail", Preferences.getString(Preferences.Key.EMAIL));
                            // Age is kept as a string in Preferences and stored on Parse as an
                            // integer; a non-numeric value makes parseInt throw inside this
                            // callback.
                            user.put("age", Integer.parseInt(Preferences.getString(Preferences.Key.AGE)));
                            user.put("gender", Preferences.getString(Preferences.Key.GENDER));
                            user.put("countryCallingCode", Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE));
                            // The stored number is split after its first two digits: "11987654321"
                            // gives local code "11" and local number "987654321". A number shorter
                            // than two characters makes substring throw.
                            user.put("localCallingCode", Preferences.getString(Preferences.Key.PHONE_NUMBER).substring(0, 2));
                            user.put("localPhoneNumber", Preferences.getString(Preferences.Key.PHONE_NUMBER).substring(2));
                            user.saveInBackground(new SaveCallback() {

                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        Log.d("AuthConfirmationF", "User saved successfully");
                                    } else {
                                        Log.d("AuthConfirmationF", "User not saved successfully: " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // The try block covers responses with no HTTP status: a Retrofit network error has no
            // response, so getStatus throws and the generic message is shown instead.
            try {
                dismissLoading();
                // Only a 400 status is taken to mean a wrong code; every other status gets the
                // default message.
                if (error.getResponse().getStatus() == 400) {
                    showToast(R.string.error_message_invalid_code);
                } else {
                    showToast(R.string.error_message_default);
                }
            } catch (Exception exception) {
                showToast(R.string.error_message_default);
            }
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // IME_NULL covers the Enter key, which reports no specific IME action. Both paths
            // submit through the same five-character check; Enter reports its key-down and its
            // key-up, and only the key-down submits.
            if (actionId == R.id.verify || actionId == EditorInfo.IME_NULL) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    checkConfirmation(edtTxtConfirmationCode.getText());
                }
                // Reporting both the key-down and the key-up as handled stops the Enter key-up
                // from reaching other handlers.
                handled = true;
            }
            return handled;
        }
    };

    /**
     * Only supported constructor path; the id goes into the arguments so it survives the fragment
     * being recreated.
     */
    public static AuthConfirmationFragment newInstance(int requestId) {
        AuthConfirmationFragment fragment = new AuthConfirmationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_AUTH_REQUEST_ID, requestId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checks the host early, so a missing implementation fails on attach instead of on the
        // first click or server reply.
        if(!(context instanceof AuthConfirmationCallback)) {
            throw new ClassCastException(context + " must implement AuthConfirmationCallback.");
        }
        authConfirmationCallback = (AuthConfirmationCallback) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        authenticationService = new AuthenticationService(getContext());

        if (args != null && args.containsKey(ARG_AUTH_REQUEST_ID)) {
            requestId = args.getInt(ARG_AUTH_REQUEST_ID);
        } else {
            // Reached when the fragment was built without newInstance or its arguments lack the
            // id.
            throw new RuntimeException("This fragment must be instantiated using the method newInstance.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_auth_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same listener objects are reused each time the view is recreated, since they are
        // fields of the fragment.
        view.findViewById(R.id.btn_make_a_new_verification).setOnClickListener(onClickNewVerification);

        edtTxtConfirmationCode = (EditText) view.findViewById(R.id.edt_txt_confirmation_code);
        edtTxtConfirmationCode.addTextChangedListener(simpleTextWatcher);
        edtTxtConfirmationCode.setOnEditorActionListener(onEditorActionListener);

        FieldValidations.setTextWatcher(edtTxtConfirmationCode);

        TextView number = (TextView) view.findViewById(R.id.number);

        setNumberText(number);
    }

    private void setNumberText(TextView txtVw) {
        String numberString = Preferences.getString(Preferences.Key.PHONE_NUMBER);
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // The country code is kept as a string; Integer.valueOf throws if it is not numeric.
        int countryCode = Integer.valueOf(Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE));

        try {
            // The region is looked up from the calling code; code 1 with "6502530000" is formatted
            // in national form as "(650) 253-0000".
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(numberString, phoneNumberUtil.getRegionCodeForCountryCode(countryCode));
            txtVw.setText(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } catch (NumberParseException e) {
            // Parse failures, such as an unknown calling code, fall back to showing the stored
            // digits unformatted.
            txtVw.setText(numberString);
        }
    }

    private void performConfirmation() {
        showLoading();
        // The code is sent as an int, so leading zeros are dropped: "01234" reaches the server as
        // 1234.
        authenticationService.confirm(requestId, Integer.valueOf(edtTxtConfirmationCode.getText().toString().trim()), authConfirmResponseCallback);
    }

    private void checkConfirmation(CharSequence s) {
        // Submits only at exactly five characters; a sixth character sends nothing.
        if (s.length() == 5) performConfirmation();
    }

    /**
     * Implemented by the host activity and captured in onAttach; both methods are called on the
     * fragment's listener and response paths.
     */
    public interface AuthConfirmationCallback {

        void onCancelConfirmation();

        void onAuthConfirmationFinished();
    }
}
