/*
 * Collects the sign-up details (age, name, email, gender and a phone number with its country) and
 * sends them as an authentication request. On success it stores the details in Preferences and
 * passes the returned request id to the host activity. newInstance fills the arguments from the
 * stored values, and onViewStateRestored copies either the saved state or those arguments into the
 * fields. The gender and the country picked from their popups are kept as tags on their fields,
 * and sendCodeRequest reads those tags. The verify button checks the fields, then the terms box,
 * then the phone number and email, before calling the service.
 */
package com.evnetro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.ListPopupWindow;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.ilhasoft.support.view.BaseFragment;
import br.com.ilhasoft.support.view.FieldValidations;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evnetro.R;
import com.evnetro.helpers.Keyboard;
import com.evnetro.helpers.PhoneNumber;
import com.evnetro.loaders.CountryCodesLoader;
import com.evnetro.models.BasicApiErrorResponse;
import com.evnetro.models.CountryCode;
import com.evnetro.network.AuthenticationApi;
import com.evnetro.network.AuthenticationService;
import com.evnetro.preferences.Preferences;

import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AuthRequestFragment extends BaseFragment {

    /**
     * The same id lets initLoader find the existing loader after the fragment is recreated, so the
     * id only has to be unique within this fragment's LoaderManager.
     */
    private static final int ID_LOAD_COUNTRY_CODES = 123;
    /**
     * These keys serve both the arguments built in newInstance and the state written in
     * onSaveInstanceState, so onViewStateRestored can read either bundle the same way.
     */
    private static final String ARG_AGE = "arg_age";
    private static final String ARG_NAME = "arg_name";
    private static final String ARG_EMAIL = "arg_email";
    private static final String ARG_GENDER = "arg_gender";
    private static final String ARG_PHONE_NUMBER = "arg_phone_number";
    private static final String ARG_PHONE_COUNTRY_CODE = "arg_phone_country_code";
    private ListPopupWindow listPopupGender;
    private ArrayAdapter<CharSequence> arrayAdapterGender;
    private EditText edtTxtAge;
    private EditText edtTxtGender;
    private EditText edtTxtName;
    private EditText edtTxtEmail;
    private EditText edtTxtNumber;
    private EditText edtTxtCountryCode;
    private ListPopupWindow listPopupCountry;
    private ArrayAdapter<CountryCode> arrayAdapterCountry;
    private AppCompatCheckBox checkTerms;

    private AuthenticationService authenticationService;
    /**
     * Set in onAttach and called only from the success callback once a positive request id has
     * come back.
     */
    private AuthRequestCallback authRequestCallback;
    /**
     * Passed to the request as the referral code; sendCodeRequest turns an empty value into null
     * first.
     */
    private String refCode;

    public interface AuthRequestCallback {

        /**
         * Receives the positive id returned by the server, after the form values have already been
         * written to Preferences.
         */
        void onAuthRequestFinished(int requestId);
    }

    /**
     * Pre-fills the form with the values saved by the last successful request. All six keys are
     * always put, so the containsKey check in onViewStateRestored passes for these arguments.
     */
    public static AuthRequestFragment newInstance() {
        AuthRequestFragment authRequestFragment = new AuthRequestFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_AGE, Preferences.getString(Preferences.Key.AGE));
        bundle.putString(ARG_NAME, Preferences.getString(Preferences.Key.NAME));
        bundle.putString(ARG_EMAIL, Preferences.getString(Preferences.Key.EMAIL));
        bundle.putString(ARG_GENDER, Preferences.getString(Preferences.Key.GENDER));
        bundle.putString(ARG_PHONE_NUMBER, Preferences.getString(Preferences.Key.PHONE_NUMBER));
        bundle.putString(ARG_PHONE_COUNTRY_CODE, Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE));
        authRequestFragment.setArguments(bundle);
        return authRequestFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement AuthRequestCallback; any other host fails here at
        // attach time rather than at the first successful request.
        if (context instanceof AuthRequestCallback) {
            authRequestCallback = (AuthRequestCallback) context;
        } else {
            throw new ClassCastException(context + " must implement AuthRequestCallback.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authenticationService = new AuthenticationService(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The popups exist before the loader is started and before onViewCreated sets their
        // anchors and listeners.
        listPopupGender = new ListPopupWindow(getContext());
        listPopupCountry = new ListPopupWindow(getContext());

        // initLoader reuses the loader with this id across recreation. forceLoad starts a fresh
        // load every time the view is created, and each finished load selects the country picked
        // last, or the default one.
        getLoaderManager().initLoader(ID_LOAD_COUNTRY_CODES, null, loaderCallbacks).forceLoad();

        return inflater.inflate(R.layout.fragment_auth_request, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.btn_verify).setOnClickListener(onClickVerify);

        edtTxtAge = (EditText) view.findViewById(R.id.edt_txt_age);

        edtTxtGender = (EditText) view.findViewById(R.id.edt_txt_gender);

        edtTxtName = (EditText) view.findViewById(R.id.edt_txt_name);

        edtTxtEmail = (EditText) view.findViewById(R.id.edt_txt_email);

        edtTxtNumber = (EditText) view.findViewById(R.id.edt_txt_number);

        edtTxtCountryCode = (EditText) view.findViewById(R.id.edt_txt_country_code);
        edtTxtCountryCode.setOnClickListener(onClickCountry);

        listPopupCountry.setOnItemClickListener(onItemClickCountry);
        listPopupCountry.setAnchorView(edtTxtCountryCode);

        // Shows the last picked country at once, before the list has loaded; onLoadFinished later
        // selects it again, which sets the tag and the formatted text.
        if (!Preferences.getString(Preferences.Key.TEMP_COUNTRY_CODE).isEmpty()) {
            edtTxtCountryCode.setText(Preferences.getString(Preferences.Key.TEMP_COUNTRY_CODE));
        }

        edtTxtGender.setOnClickListener(onClickGender);
        listPopupGender.setOnItemClickListener(onItemClickGender);
        listPopupGender.setAnchorView(edtTxtGender);

        arrayAdapterGender = ArrayAdapter.createFromResource(getContext(), R.array.gender,
                android.R.layout.simple_spinner_dropdown_item);

        listPopupGender.setAdapter(arrayAdapterGender);
        // Selects the first entry (tag "male") so the gender field and its tag are set from the
        // start. The null views and the -1 id are harmless because the listener reads only the
        // position.
        onItemClickGender.onItemClick(null, null, 0, -1);

        checkTerms = (AppCompatCheckBox) view.findViewById(R.id.checkTerms);
        checkTerms.setText(Html.fromHtml(getString(R.string.accept_conditions)));
        checkTerms.setOnCheckedChangeListener(onCheckedChangeListener);

        FieldValidations.setTextWatcher(edtTxtAge);
        FieldValidations.setTextWatcher(edtTxtName);
        FieldValidations.setTextWatcher(edtTxtEmail);
        FieldValidations.setTextWatcher(edtTxtGender);
        FieldValidations.setTextWatcher(edtTxtNumber);
        FieldValidations.setTextWatcher(edtTxtCountryCode);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Saved state takes priority, so typed values come back after recreation. On first
        // creation the Preferences values from newInstance are used. This runs after onViewCreated
        // and so replaces the default gender set there.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARG_NAME) && bundle.containsKey(ARG_PHONE_NUMBER) && bundle.containsKey(ARG_GENDER) && bundle.containsKey(ARG_PHONE_COUNTRY_CODE)) {
                edtTxtAge.setText(bundle.getString(ARG_AGE));
                edtTxtName.setText(bundle.getString(ARG_NAME));
                edtTxtEmail.setText(bundle.getString(ARG_EMAIL));
                edtTxtNumber.setText(bundle.getString(ARG_PHONE_NUMBER));
                edtTxtCountryCode.setText(bundle.getString(ARG_PHONE_COUNTRY_CODE));

                String gender = bundle.getString(ARG_GENDER);
                // Any value other than "female", including null, maps to position 0, which matches
                // the tags set by onItemClickGender.
                int position = gender != null && gender.equals("female") ? 1 : 0;
                onItemClickGender.onItemClick(null, null, position, -1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Text is saved trimmed. Gender is saved as its tag and not its label, so restoring can
        // map it back to a position. The country is saved as its calling digits from
        // getCountryCalling.
        outState.putString(ARG_AGE, getString(edtTxtAge));
        outState.putString(ARG_NAME, getString(edtTxtName));
        outState.putString(ARG_EMAIL, getString(edtTxtEmail));
        outState.putString(ARG_GENDER, edtTxtGender.getTag().toString());
        outState.putString(ARG_PHONE_NUMBER, getString(edtTxtNumber));
        outState.putString(ARG_PHONE_COUNTRY_CODE, getCountryCalling());
        super.onSaveInstanceState(outState);
    }

    /**
     * Overload of Fragment.getString(int) that takes an EditText and returns its text with
     * surrounding whitespace trimmed.
     */
    private String getString(EditText edtTxt) {
        return edtTxt.getText().toString().trim();
    }

    /**
     * Uses the calling number of the selected CountryCode. With no tag it keeps only the digits of
     * the field text, so "BR (+55)" gives "55".
     */
    private String getCountryCalling() {
        CountryCode countryCode = getCountryCode();
        return countryCode == null
                ? getString(edtTxtCountryCode).replaceAll("\\D", "")
                : String.valueOf(countryCode.getCalling());
    }

    /**
     * Returns the CountryCode stored as a tag by onItemClickCountry, or null if no item has been
     * selected, for example while the field still holds only restored text.
     */
    @Nullable
    private CountryCode getCountryCode() {
        CountryCode countryCode = null;
        Object tag = edtTxtCountryCode.getTag();
        if (tag != null && tag instanceof CountryCode) {
            countryCode = (CountryCode) tag;
        }
        return countryCode;
    }

    private final LoaderManager.LoaderCallbacks<List<CountryCode>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<CountryCode>>() {

        @Override
        public Loader<List<CountryCode>> onCreateLoader(int id, Bundle args) {
            return new CountryCodesLoader(getContext());
        }

        @Override
        public void onLoadFinished(Loader<List<CountryCode>> loader, List<CountryCode> data) {
            // Each finished load replaces the popup's adapter. onItemClickCountry reads its item
            // from this adapter, so the adapter must be set before the selection below.
            arrayAdapterCountry = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, data);
            listPopupCountry.setAdapter(arrayAdapterCountry);
            CountryCodesLoader countryCodesLoader = (CountryCodesLoader) loader;
            int defaultPosition = countryCodesLoader.getDefaultPosition();
            // The country picked last (TEMP_COUNTRY_CODE), for example before the screen was
            // recreated, is selected again; otherwise the default position. Selecting sets the
            // tag that sendCodeRequest requires, TEMP_COUNTRY_CODE and the field text.
            String pickedCountry = Preferences.getString(Preferences.Key.TEMP_COUNTRY_CODE);
            // The loop has no break, so when several entries share the same toString the last
            // match is selected.
            for (int position = 0; position < data.size(); position++) {
                if (data.get(position).toString().equals(pickedCountry)) {
                    defaultPosition = position;
                }
            }
            // Goes through the normal selection path, which also writes TEMP_COUNTRY_CODE again;
            // only the position argument is used.
            onItemClickCountry.onItemClick(null, null, defaultPosition, -1);
        }

        @Override
        public void onLoaderReset(Loader<List<CountryCode>> loader) {

        }
    };

    private final View.OnClickListener onClickGender = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The field works as a picker, so the keyboard is hidden before the list is shown.
            Keyboard.dismissKeyboard(edtTxtGender);
            listPopupGender.show();
        }
    };

    private final AdapterView.OnItemClickListener onItemClickGender = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            listPopupGender.dismiss();
            // Position 0 maps to the tag "male" and every other position to "female". The tag, not
            // the label from R.array.gender, is what gets sent and saved.
            edtTxtGender.setTag(position == 0 ? "male" : "female");
            edtTxtGender.setText(arrayAdapterGender.getItem(position));
        }
    };

    private final View.OnClickListener onClickCountry = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Keyboard.dismissKeyboard(edtTxtCountryCode);
            listPopupCountry.show();
        }
    };

    private final AdapterView.OnItemClickListener onItemClickCountry = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            listPopupCountry.dismiss();

            // Because of the tag set here, getCountryCode returns this item, and both
            // sendCodeRequest and getCountryCalling depend on it.
            CountryCode countryCode = arrayAdapterCountry.getItem(position);
            edtTxtCountryCode.setTag(countryCode);
            // A CountryCode with alpha2 "BR" and calling 55 is shown as "BR (+55)".
            edtTxtCountryCode.setText(String.format("%s (+%d)", countryCode.getAlpha2(), countryCode.getCalling()));
            // Stores toString() rather than the displayed text, so onLoadFinished can match it
            // against the loaded entries.
            Preferences.putString(Preferences.Key.TEMP_COUNTRY_CODE, countryCode.toString());
        }
    };

    private final View.OnClickListener onClickVerify = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            verifyNumber();
        }
    };

    /**
     * Both bounds are exclusive: with min 0 and max 151, ages 1 to 150 pass while 0 and 151 get
     * the range error. An empty field returns false.
     */
    private boolean checkRanger(EditText editText, int min, int max) {
        boolean validate = false;
        if (FieldValidations.checkIfIsNotEmpty(editText)) {
            int value = Integer.valueOf(getString(editText));
            if (value > min && value < max)
                validate = true;
            else
                editText.setError(getString(R.string.error_message_age_ranger));
        }
        return validate;
    }

    private void verifyNumber() {
        // Each check is the left operand of &&, so it runs even after an earlier failure and every
        // invalid field shows its error in one tap.
        boolean checkAge = checkRanger(edtTxtAge, 0, 151);
        boolean allFieldsValid = FieldValidations.checkIfIsNotEmpty(edtTxtName) && checkAge;
        allFieldsValid = FieldValidations.checkIfIsNotEmpty(edtTxtEmail) && allFieldsValid;
        allFieldsValid = FieldValidations.checkIfIsNotEmpty(edtTxtNumber) && allFieldsValid;
        allFieldsValid = FieldValidations.checkIfIsNotEmpty(edtTxtGender) && allFieldsValid;
        allFieldsValid = FieldValidations.checkIfIsNotEmpty(edtTxtCountryCode) && allFieldsValid;

        if (allFieldsValid) {
            // The terms box is checked only after all fields pass, and only this toast tells the
            // user about it.
            if (!checkTerms.isChecked()) {
                Toast.makeText(getContext(), R.string.error_accept_conditions, Toast.LENGTH_SHORT).show();
            }else
                sendCodeRequest();
        }

    }

    private void sendCodeRequest() {
        CountryCode countryCode = getCountryCode();
        // A country must have been picked from the loaded list; restored text in the field without
        // a tag leads to the region-code error.
        if (countryCode != null) {
            showLoading();
            Keyboard.dismissKeyboard(edtTxtNumber);

            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            try {

                // Normalizes an empty code to null so the service gets null and not an empty
                // string.
                if (TextUtils.isEmpty(refCode)) {
                    refCode = null;
                }
                // The calling digits come first, followed by the formatted local number with no
                // "+". The result is parsed using the country's alpha2 as the default region.
                String phoneNumber = countryCode.getCalling() + PhoneNumber.formatPhonePrefix(getString(edtTxtNumber));
                Phonenumber.PhoneNumber parsedNumber = phoneNumberUtil.parse(phoneNumber, countryCode.getAlpha2());
                // 11-digit numbers for calling code 55 are accepted even when the validator rejects them
                if (phoneNumberUtil.isValidNumberForRegion(parsedNumber, countryCode.getAlpha2()) || (countryCode.getCalling() == 55 && edtTxtNumber.getText().toString().length() == 11)) {
                    // Only the presence of an "@" is checked here.
                    if (edtTxtEmail.getText().toString().contains("@")) {
                        String name = edtTxtName.getText().toString();
                        String email = edtTxtEmail.getText().toString();
                        String age = edtTxtAge.getText().toString();
                        String gender = edtTxtGender.getTag().toString();
                        String language = Locale.getDefault().getLanguage();
                        // These values are sent untrimmed, while the success callback stores
                        // trimmed values.
                        authenticationService.request(phoneNumber, name, email, age, gender, language, refCode, requestResponseCallback);
                    } else {
                        dismissLoading();
                        edtTxtEmail.setError(getString(R.string.error_message_invalid_email_format));
                    }
                } else {
                    dismissLoading();
                    edtTxtNumber.setError(getString(R.string.error_message_must_contain_the_region_code));
                }
            } catch (Exception e) {
                dismissLoading();
                edtTxtNumber.setError(getString(R.string.error_message_must_contain_the_region_code));
            }
        } else {
            dismissLoading();
            Log.d("debug_robin", "to aqui 2");
            edtTxtNumber.setError(getString(R.string.error_message_must_contain_the_region_code));
        }
    }

    private final Callback<AuthenticationApi.RequestResponse> requestResponseCallback = new Callback<AuthenticationApi.RequestResponse>() {

        @Override
        public void success(AuthenticationApi.RequestResponse requestResponse, Response response) {
            dismissLoading();
            // Only a positive request id counts as success; zero or a negative id shows the
            // default error and stores nothing.
            if (requestResponse.getRequestId() > 0) {
                // These values are written before the host is notified, so they can be read later,
                // including by newInstance. The phone number is stored as the formatted local part
                // and the country as its calling digits.
                Preferences.putInt(Preferences.Key.AUTH_REQUEST_ID, requestResponse.getRequestId());
                Preferences.putString(Preferences.Key.AGE, getString(edtTxtAge));
                Preferences.putString(Preferences.Key.NAME, getString(edtTxtName));
                Preferences.putString(Preferences.Key.EMAIL, getString(edtTxtEmail));
                Preferences.putString(Preferences.Key.GENDER, edtTxtGender.getTag().toString());
                Preferences.putString(Preferences.Key.PHONE_NUMBER, PhoneNumber.formatPhonePrefix(getString(edtTxtNumber)));
                Preferences.putString(Preferences.Key.PHONE_COUNTRY_CODE, getCountryCalling());
                authRequestCallback.onAuthRequestFinished(requestResponse.getRequestId());
            } else {
                showToast(R.string.error_message_default);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            dismissLoading();
            // Reading the error body may fail, for example when there is no response body. That
            // failure is ignored, and the user sees the same generic toast in every case.
            try {
                String error_message = ((BasicApiErrorResponse) error.getBodyAs(BasicApiErrorResponse.class)).getErrorMessage();
                Log.e("AuthRequest", error_message, error);
            } catch (Exception ex) {
            }
            showToast(R.string.error_message_default);
        }
    };

    @NonNull
    private EditText createEditText() {
        EditText inputText = new EditText(getContext());
        inputText.setHint(R.string.hint_invite_code);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        inputText.setLayoutParams(lp);
        return inputText;
    }

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking the box shows the terms dialog and unchecking shows nothing. The confirm
            // button only closes the dialog and leaves the box checked.
            if (isChecked) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.title_terms_conditions)
                        .setMessage(R.string.terms_and_conditions)
                        .setPositiveButton(R.string.confirm, null)
                        .create();
                alertDialog.show();
            }
        }
    };
}
