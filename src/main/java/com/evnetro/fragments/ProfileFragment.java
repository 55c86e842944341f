/*
 * Shows the signed-in user's credit balance, name and formatted phone number, and two mode
 * switches that are stored in Preferences. Credits are requested through ConsultService when the
 * view is created, on swipe-to-refresh and whenever either switch changes. All of these requests
 * report to the one consultResponseCallback, which fills the credits label, animates it and
 * records when the credits were last stored. The floating action button and status icons come from
 * the host MainActivity in onAttach. The switch listeners show or hide those icons and keep the
 * two modes from being enabled together.
 */
package com.evnetro.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import br.com.ilhasoft.support.view.BaseActivity;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evnetro.R;
import com.evnetro.activities.BuyMinutesActivity;
import com.evnetro.activities.MainActivity;
import com.evnetro.activities.SettingsActivity;
import com.evnetro.helpers.UserManager;
import com.evnetro.network.ConsultApi;
import com.evnetro.network.ConsultService;
import com.evnetro.preferences.Preferences;

import java.net.HttpURLConnection;
import java.util.Calendar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";

    private ConsultService consultService;

    private SwipeRefreshLayout swipeRefresh;
    private FloatingActionButton floatingActionButton;
    private TextView txtVwCredits;
    private SwitchCompat invertedCallbackModeSwitch;
    private SwitchCompat economyModeSwitch;
    private TextView textViewBuyMinutes;
    private TextView icon2x;
    private TextView iconInvertedCallback;
    private TextView iconRoaming;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Created here rather than in onCreateView because onCreateView already calls it to start
        // the first credits request.
        consultService = new ConsultService(context);

        // These four views are set only when the host is MainActivity; with any other host they
        // stay null.
        if (context instanceof MainActivity) {
            floatingActionButton = ((MainActivity) context).getMainActionButton();
            icon2x = ((MainActivity)context).getIcon2x();
            iconInvertedCallback = ((MainActivity)context).getIconInvertedCallback();
            iconRoaming = ((MainActivity)context).getIconRoaming();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Starts the credits request while the layout is still being inflated; the result goes to
        // consultResponseCallback, which writes into views looked up in onViewCreated.
        consultService.creditsWithCache(consultService.getAuthUser(), consultResponseCallback);

        return inflater.inflate(R.layout.fragment_credits, container, false);
    }

    public void showToast(@StringRes int textRes) {
        showToast(getString(textRes));
    }

    public void showToast(String text) {
        getBaseActivity().showToast(text);
    }

    public final BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View doubleSeparator = view.findViewById(R.id.doubleSeparator);
        final View doubleMinutesContainer = view.findViewById(R.id.doubleMinutesContainer);
        final View noRoamingContainer = view.findViewById(R.id.noRoamingContainer);

        noRoamingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent settingsIntent = new Intent(getContext(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });

        // The double-minutes row and its separator are shown only when isDoubleMinutesAvailable is
        // true and are otherwise removed from layout.
        int visibility = isDoubleMinutesAvailable() ? View.VISIBLE : View.GONE;
        doubleMinutesContainer.setVisibility(visibility);
        doubleSeparator.setVisibility(visibility);

        txtVwCredits = (TextView) view.findViewById(R.id.txt_vw_credits);
        TextView txtVwName = (TextView) view.findViewById(R.id.txt_vw_name);
        TextView txtVwNumber = (TextView) view.findViewById(R.id.txt_vw_number);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeColors(Color.BLUE, Color.RED, Color.GREEN, Color.CYAN);
        swipeRefresh.setOnRefreshListener(onRefreshListener);

        invertedCallbackModeSwitch = (SwitchCompat) view.findViewById(R.id.invertedCallbackModeSwitch);
        economyModeSwitch = (SwitchCompat) view.findViewById(R.id.economyModeSwitch);

        // Turning economy mode on makes the inverted-callback switch unclickable and shows icon2x,
        // and turning it off reverses both, so the two modes cannot both be switched on by
        // tapping.
        economyModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            onRefreshListener.onRefresh();
            Preferences.putBoolean(Preferences.Key.ECONOMY_MODE, isChecked);
            // setupForEconomyMode calls setChecked with the value the switch already has, so the
            // listener does not fire a second time.
            setupForEconomyMode(isChecked);

            if(isChecked){
                icon2x.setVisibility(View.VISIBLE);
                invertedCallbackModeSwitch.setClickable(false);
            }else {
                icon2x.setVisibility(View.GONE);
                invertedCallbackModeSwitch.setClickable(true);
            }
        });

        // This listener mirrors the economy listener: while inverted callback is on, the economy
        // switch cannot be tapped.
        invertedCallbackModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            onRefreshListener.onRefresh();
            Preferences.putBoolean(Preferences.Key.INVERTED_CALLBACK, isChecked);

            if(isChecked){
                iconInvertedCallback.setVisibility(View.VISIBLE);
                economyModeSwitch.setClickable(false);
            }else {
                iconInvertedCallback.setVisibility(View.GONE);
                economyModeSwitch.setClickable(true);
            }

        });

        textViewBuyMinutes = (TextView) view.findViewById(R.id.textViewBuyMinutes);
        textViewBuyMinutes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent buyMinutesIntent = new Intent(getContext(), BuyMinutesActivity.class);
                startActivity(buyMinutesIntent);
            }
        });

        String name = Preferences.getString(Preferences.Key.NAME);
        txtVwName.setText(name);

        setNumberText(txtVwNumber);

        // State is restored after both listeners are attached, so a stored true fires its
        // listener, which re-applies the icon, the clickability lock and a refresh.
        boolean economyMode = Preferences.getBoolean(Preferences.Key.ECONOMY_MODE, false);
        setupForEconomyMode(economyMode);

        boolean invertedCallback = Preferences.getBoolean(Preferences.Key.INVERTED_CALLBACK);
        invertedCallbackModeSwitch.setChecked(invertedCallback);
    }

    /**
     * Pink credits text marks economy mode and blue marks normal mode; the switch is also set so
     * that restoring state and toggling share one path.
     */
    private void setupForEconomyMode(boolean economyMode) {
        txtVwCredits.setTextColor(economyMode ? getResources().getColor(R.color.pink) : getResources().getColor(R.color.blue));
        economyModeSwitch.setChecked(economyMode);
    }

    /**
     * The floating action button is hidden while this page is visible and shown otherwise. The
     * null check covers calls before onAttach and hosts that are not MainActivity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (floatingActionButton != null) {
            floatingActionButton.setVisibility(isVisibleToUser ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Formats the authenticated user's number nationally using the region that libphonenumber maps
     * to the stored country code. An empty stored code becomes -1, which maps to no known region,
     * so only numbers already carrying a leading '+' can still be parsed. If parsing fails, the
     * raw string is shown.
     */
    private void setNumberText(TextView txtVw) {
        String numberString = consultService.getAuthUser();

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        String phoneCountryCode = Preferences.getString(Preferences.Key.PHONE_COUNTRY_CODE);
        if (TextUtils.isEmpty(phoneCountryCode)) {
            phoneCountryCode = "-1";
        }

        int countryCode = Integer.valueOf(phoneCountryCode);
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(numberString, phoneNumberUtil.getRegionCodeForCountryCode(countryCode));
            txtVw.setText(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } catch (NumberParseException e) {
            txtVw.setText(numberString);
        }
    }

    private final Callback<ConsultApi.CreditsResponse> consultResponseCallback = new Callback<ConsultApi.CreditsResponse>() {

        // Shared by the initial load and every refresh, since all of them reuse this callback
        // instance.
        private int requests = 0;

        @Override
        public void success(ConsultApi.CreditsResponse creditsResponse, Response response) {

            swipeRefresh.setRefreshing(false);

            // Counted before the null and attachment checks, so empty or late responses still
            // advance the count.
            requests++;

            if (creditsResponse == null || !isAdded()) {
                return;
            }

            // The last-update time is written only on every second counted success, then the count
            // restarts; for example, successes 1 and 2 write once, and 3 and 4 write again.
            if (requests == 2) {
                requests = 0;
                Preferences.putLong(Preferences.Key.LAST_CREDITS_UPDATE, Calendar.getInstance().getTimeInMillis());
            }

            boolean economyMode = Preferences.getBoolean(Preferences.Key.ECONOMY_MODE, false);
            // The stored economy preference decides which figure is shown; for example, 12.5
            // minutes is displayed as "12.50 min", with the decimal separator taken from the
            // default locale.
            float minutes = economyMode ? creditsResponse.getMinutesEconomy() : creditsResponse.getMinutes();
            txtVwCredits.setText(String.format("%.2f min", minutes));

            animateTextViewScale();
        }

        @Override
        public void failure(RetrofitError error) {

            Log.e(TAG, "consultResponse", error);
            swipeRefresh.setRefreshing(false);

            // A gateway-timeout response leaves the counter alone and shows nothing. Any other
            // failure, including one with no HTTP response, resets the counter.
            if (error == null || error.getResponse() == null || error.getResponse().getStatus() != HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                requests = 0;
                // The error toast appears only if credits have never been stored successfully, and
                // only while the fragment is attached.
                if (isAdded() && Preferences.getLong(Preferences.Key.LAST_CREDITS_UPDATE) == Preferences.DEFAULT_LONG) {
                    showToast(R.string.error_message_retrieve_information);
                }
            }
        }

    };

    /**
     * The credits label drops from 1.5x to normal size over 300 ms with a bounce, and it runs
     * after each displayed credits update.
     */
    public void animateTextViewScale() {
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(txtVwCredits,
                PropertyValuesHolder.ofFloat("scaleX", 1.5f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1.5f, 1f));
        scaleDown.setDuration(300);
        scaleDown.setInterpolator(new BounceInterpolator());
        scaleDown.start();
    }

    private boolean isDoubleMinutesAvailable() {
        Phonenumber.PhoneNumber phoneNumber = UserManager.getPhoneNumber();
        // True only when the user's parsed number has country code 55; a missing number hides the
        // option.
        return phoneNumber != null && phoneNumber.getCountryCode() == 55;
    }

    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Uses the same callback as the first load, so refresh results also update the label
            // and the update counter.
            consultService.creditsWithCache(consultService.getAuthUser(), consultResponseCallback);
        }
    };

}
