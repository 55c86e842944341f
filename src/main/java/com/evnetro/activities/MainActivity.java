/*
 * Runs the app's main tabbed screen: a view pager of call, notifications, partners and profile
 * fragments, with a toolbar menu, a dial-pad button and an offerwall button. When the user is
 * authenticated, initObjects starts up to three network requests: a profile upload, an operator
 * lookup whose answer is cached in Preferences, and a contact registration with group tags. Each
 * is guarded by a stored flag or key. Call clicks, dialog clicks, permission results and saved
 * state go to a CallbackRequestController that lives from initObjects to onDestroy. The lifecycle
 * methods drive the ad SDKs and a location client, and onResume reads extras set by the static
 * intent factories to show an earned-minutes dialog or flag ads.
 */
package com.evnetro.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.i18n.phonenumbers.Phonenumber;
import com.evnetro.R;
import com.evnetro.adapters.MainAdapter;
import com.evnetro.controllers.CallbackRequestController;
import com.evnetro.controllers.PremiumManager;
import com.evnetro.fragments.AdsFragment;
import com.evnetro.fragments.CallFragment;
import com.evnetro.fragments.DialPadFragment;
import com.evnetro.fragments.InviteFragment;
import com.evnetro.fragments.NotificationsFragment;
import com.evnetro.fragments.PartnersFragment;
import com.evnetro.fragments.ProfileFragment;
import com.evnetro.fragments.settings.SettingsFragment;
import com.evnetro.helpers.AnalyticsHelper;
import com.evnetro.helpers.LucyDialogBuilder;
import com.evnetro.helpers.PermissionsHelper;
import com.evnetro.helpers.PhoneNumber;
import com.evnetro.helpers.UserManager;
import com.evnetro.interfaces.ContactsPermissionRequest;
import com.evnetro.interfaces.OnInviteListener;
import com.evnetro.interfaces.PermissionRequestHandler;
import com.evnetro.interfaces.SubscriptionCheckable;
import com.evnetro.network.PhoneNumberApi;
import com.evnetro.network.PhoneNumberService;
import com.evnetro.network.RapidProService;
import com.evnetro.network.UserApi;
import com.evnetro.network.UserService;
import com.evnetro.preferences.Preferences;
import com.evnetro.preferences.Preferences.Key;
import com.mopub.common.MoPub;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.OfferwallListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the listener interfaces so that fragments, dialogs, the Tapjoy connect call and the
 * location client can call straight back into the activity; several of these callbacks only
 * forward to callbackRequestController.
 */
public class MainActivity extends GooglePlayServicesActivity
        implements ContactsPermissionRequest, DialPadFragment.OnCallClickListener,
                   DialogInterface.OnClickListener,
                   OnInviteListener, AdsFragment.AdsListener,
                   TJConnectListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Action set by createShowInviteAds; checkNewMessage never checks it and reads the extras
     * whatever the action.
     */
    public static final String  ACTION_EARN_MINUTES      = "showEarnMinutes";
    /**
     * Extra keys shared between the static intent factories and checkNewMessage, which reads them
     * back with fallback values when absent.
     */
    private static final String ADS_SHOW                 = "ads_show";
    private static final String SHOW_WIN_MINUTES         = "show_win_minutes";
    private static final String SHOW_TYPE                = "show_type";
    private static final String SHOW_NAME                = "show_name";
    /**
     * Static, so it holds the roaming view of whichever instance ran setupView last;
     * getIconRoaming returns the same reference.
     */
    public static        TextView  iconRoaming;
    private              String    TAG                   = "mainActivity";
    private              String    countryName;
    /**
     * Set when the search widget is tapped before contacts permission is granted, so the
     * permission result can open the dial pad afterwards; cleared after any contacts result.
     */
    private              boolean shouldOpenDialPad;
    /**
     * Keeps a second contacts permission request from starting while one is pending;
     * onRequestPermissionsResult clears it for any request code.
     */
    private              boolean runningContactRequest;
    private              MainAdapter     mainAdapter;
    /**
     * Read by the ads fragment through mustShowAds, cleared by adsWereShown and reset from the
     * intent extras on each resume.
     */
    private              boolean         showAds;
    /**
     * -1 means no reward to announce; showEarnedMinutes only reacts to values above zero.
     */
    private              float           earnedMinutes     = -1;
    private              String          notificationType;
    private              String          name;
    private              FloatingActionButton tapjoyActionButton;
    private              FloatingActionButton mainActionButton;
    private              TextView        icon2x;
    private              TextView        iconInvertedCallback;
    /**
     * User identifier passed to both offerwall SDKs; setupView builds it before calling initTapjoy
     * and initSupersonic, which read it.
     */
    private              String          token;
    private              ViewPager       vwPgr;
    private              Supersonic      supersonicAgent;
    /**
     * Stays null until Tapjoy reports a successful connect, which is why the offerwall button
     * checks for null first.
     */
    private              TJPlacement     offerwallPlacement;
    private CallbackRequestController callbackRequestController;
    private boolean isAuthenticated;
    private Phonenumber.PhoneNumber userPhoneNumber;
    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop, so location
     * callbacks only arrive while the activity is visible.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Finds the first entry of prefix_operators whose lowercase text contains the returned
     * operator name and stores the entry at the same index of prefix_operators_values, so the two
     * arrays must stay parallel. For example, a name of Acme matching "acme mobile" at index 2
     * stores values[2]. When no operator is returned or nothing matches, nothing is stored, so the
     * lookup runs again on the next start.
     */
    private final Callback<PhoneNumberApi.ConsultResponse> consultResponseCallback = new Callback<PhoneNumberApi.ConsultResponse>() {
        @Override
        public void success(PhoneNumberApi.ConsultResponse consultResponse, Response response) {
            PhoneNumberApi.ConsultResponse.Operator operator = consultResponse.getOperator();
            if (operator != null) {
                Resources resources = getResources();
                String[] operators = resources.getStringArray(R.array.prefix_operators);
                for (int i = 0; i < operators.length; i++) {
                    if (operators[i].toLowerCase().contains(operator.getName().toLowerCase()) ) {
                        String operatorValue = resources.getStringArray(R.array.prefix_operators_values)[i];
                        Preferences.putString(Key.RECOMMENDED_OPERATOR, operatorValue);
                        break;
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Log.e("MainActivity", "consultResponseCallback", error);
        }
    };
    /**
     * FIRST_TIME is cleared only on success, so a failed upload is retried the next time
     * initObjects runs.
     */
    private final Callback<UserApi.UpdateResponse> callbackUpdateUser = new Callback<UserApi.UpdateResponse>() {
        @Override
        public void success(UserApi.UpdateResponse updateResponse, Response response) {
            Preferences.putBoolean(Key.FIRST_TIME, false);
        }

        @Override
        public void failure(RetrofitError error) {
            Log.e("MainActivity", "callbackUpdateUser", error);
        }
    };
    /**
     * Opens the dial pad at once if contacts permission is already held. Otherwise it sets
     * shouldOpenDialPad so the permission result handler can open it. That flag is also set when a
     * request is already pending.
     */
    private final View.OnClickListener          onClickSearchContacts = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsHelper.sendEventTap("MainActivity", "SearchWidget");
            if (requestContactPermission()) {
                startActivity(DialPadActivity.class);
            } else {
                shouldOpenDialPad = true;
            }
        }
    };
    private final View.OnClickListener          onClickDialPad        = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsHelper.sendEventTap("MainActivity", "DialPadButton");
            DialPadActivity.startWithDialPad(MainActivity.this);
        }
    };
    /**
     * Mostly logs the placement's events; after the offerwall is dismissed it requests new content
     * so the next tap can show it without waiting.
     */
    private TJPlacementListener                 placementListener     = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            Log.d(TAG, "onRequestSuccess() called with: " +
                    "tjPlacement = [" + tjPlacement + "] " +
                    "contentAvailable? " + tjPlacement.isContentAvailable());
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            Log.d(TAG, "onRequestFailure() called with: " +
                    "tjPlacement = [" + tjPlacement + "], tjError = [" + tjError + "]");

        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            Log.d(TAG, "onContentShow() called with: " +
                    "tjPlacement = [" + tjPlacement + "]");
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            Log.d(TAG, "onContentDismiss() called with: " +
                    "tjPlacement = [" + tjPlacement + "]");
            if (offerwallPlacement != null) {
                offerwallPlacement.requestContent();
            }
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
            Log.d(TAG, "onPurchaseRequest() called with: " +
                    "tjPlacement = [" + tjPlacement + "], " +
                    "tjActionRequest = [" + tjActionRequest + "], " +
                    "productId = [" + productId + "]");
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
            Log.d(TAG, "onRewardRequest() called with: " +
                    "tjPlacement = [" + tjPlacement + "], " +
                    "tjActionRequest = [" + tjActionRequest + "], " +
                    "itemId = [" + itemId + "], " +
                    "quantity = [" + quantity + "]");
        }
    };
    private OfferwallListener                   supersonicOfferwallListener
                                                          = new OfferwallListener() {
        @Override
        public void onOfferwallInitSuccess() {
        }

        @Override
        public void onOfferwallInitFail(SupersonicError supersonicError) {
        }

        @Override
        public void onOfferwallOpened() {

        }

        @Override
        public void onOfferwallShowFail(SupersonicError supersonicError) {

        }

        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            return false;
        }

        @Override
        public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {

        }

        @Override
        public void onOfferwallClosed() {

        }
    };
    /**
     * Registered in onResume and unregistered in onPause, so subscription updates reach the
     * adapter's SubscriptionCheckable pages only while the activity is in the foreground.
     */
    private BroadcastReceiver onSubscriptionLoadedReceiver
                                          = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (int i = 0; i < mainAdapter.getCount(); i++) {
                Fragment fragment = mainAdapter.getItem(i);
                if (fragment instanceof SubscriptionCheckable) {
                    ((SubscriptionCheckable) fragment).onSubscriptionLoaded();
                }
            }
        }
    };
    /**
     * CLEAR_TOP removes activities above an existing MainActivity; the ADS_SHOW extra later
     * becomes showAds through checkNewMessage.
     */
    public static Intent createShowAdsIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ADS_SHOW, true);
        return intent;
    }

    /**
     * Passes a null name, so no SHOW_NAME extra is added and getNotificationMessage falls back to
     * the generic win message.
     */
    public static Intent createShowWinMinutsAds(Context context, String type,
                                                float earnedMinutes) {
        return createShowInviteAds(context, type, earnedMinutes, null);
    }

    /**
     * A null type or name is simply omitted; checkNewMessage then reads those extras as empty
     * strings.
     */
    public static Intent createShowInviteAds(Context context, String type,
                                             float earnedMinutes, String name) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_EARN_MINUTES);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SHOW_WIN_MINUTES, earnedMinutes);
        if (type != null) {
            intent.putExtra(SHOW_TYPE, type);
        }
        if (name != null) {
            intent.putExtra(SHOW_NAME, name);
        }
        return intent;
    }

    /**
     * Registers callbackRequestController for SMS-sent broadcasts, paired with the unregister in
     * onDestroy. userPhoneNumber is read before the network steps because
     * createContactWithDefaultGroups builds its group names from it.
     */
    @Override
    protected void initObjects() {
        super.initObjects();

        shouldOpenDialPad = false;
        runningContactRequest = false;

        isAuthenticated = UserManager.isAuthenticated();

        callbackRequestController = new CallbackRequestController(this);
        userPhoneNumber = UserManager.getPhoneNumber();

        registerReceiver(callbackRequestController, new IntentFilter(CallbackRequestController.INTENT_SMS_SENT));

        if (isAuthenticated) {
            updateUserIfNeeded();
            consultRecommendedOperatorIfNeeded();
            if (!UserManager.isAuthenticatedOnRapidPro()) {
                createContactWithDefaultGroups();
            }
        }
    }

    /**
     * Builds the group tags from the stored phone number and profile. If getCountryCode gives
     * "44", getRegionCode "GB", AGE is 1990 and GENDER is male, the groups are all, New scheme,
     * 44, 44_GB, AGE_1990 and male.
     */
    private void createContactWithDefaultGroups() {

        String localRegionCode = PhoneNumber.getRegionCode(userPhoneNumber);
        String localCountryPrefix = PhoneNumber.getCountryCode(userPhoneNumber);
        String birthYear = Preferences.getString(Key.AGE);
        String gender = Preferences.getString(Key.GENDER);

        List<String> groups
                = Arrays.asList("all",
                                "New scheme",
                                localCountryPrefix,
                                localCountryPrefix + "_" + localRegionCode,
                                "AGE_" + birthYear, gender);

        new RapidProService(this).registerContact(groups);
    }

    /**
     * setupView must follow setContentView because it looks up views from activity_main; it also
     * creates supersonicAgent, which onResume needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        MoPub.onCreate(this);

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        setupView();
    }

    /**
     * Passes every result to each page of the adapter, whether or not that page started the
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (int i = 0; i < mainAdapter.getCount(); i++) {
            Fragment fragment = mainAdapter.getItem(i);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Picks the notified chat icon while MESSAGES_TO_READ is true, which defaults to false.
     */
    private int getChatIcon() {
        return Preferences.getBoolean(Key.MESSAGES_TO_READ, false)
                ? R.drawable.ic_chat_notified
                : R.drawable.ic_chat;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Lets the controller rebuild the state it wrote in onSaveInstanceState.
        callbackRequestController.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The receiver registered here is removed in onPause, keeping each register and unregister in
     * pairs across resume cycles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PremiumManager.ACTION_SUBSCRIPTION_LOADED);
        registerReceiver(onSubscriptionLoadedReceiver, intentFilter);
        supersonicAgent.onResume(this);
        checkNewMessage();
    }

    /**
     * Any extras bundle counts, even one without these keys. It then gives showAds false and
     * earnedMinutes -1, so no dialog appears. A null bundle resets the same two fields directly.
     */
    private void checkNewMessage() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            showAds = extras.getBoolean(ADS_SHOW, false);
            earnedMinutes = extras.getFloat(SHOW_WIN_MINUTES, -1f);
            notificationType = extras.getString(SHOW_TYPE, "");
            name = extras.getString(SHOW_NAME, "");
            showEarnedMinutes();
        } else {
            showAds = false;
            earnedMinutes = -1f;
        }
    }

    /**
     * Loads a rewarded video on every start, so one can be ready whenever the activity becomes
     * visible.
     */
    @Override
    protected void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
        MoPub.loadRewardedVideo(getString(R.string.mopub_ad_unit_id));
        Tapjoy.onActivityStart(this);
    }

    /**
     * Shows the dialog only for a positive reward. Both 0 and the -1 default skip it.
     */
    private void showEarnedMinutes() {
        if (earnedMinutes > 0) {
            LucyDialogBuilder builder = new LucyDialogBuilder(this);
            builder.setTitle(getText(R.string.title_notification));
            builder.setMessage(getNotificationMessage());
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * Uses the invite wording only when the type is exactly credit_invite and a non-empty name is
     * present. For example, credit_invite with an empty name falls back to the generic message,
     * and both forms format earnedMinutes as a float.
     */
    @NonNull
    private String getNotificationMessage() {
        return isStringValid(notificationType) && notificationType.equals("credit_invite")
               && isStringValid(name) ?
                getString(R.string.message_invite_more_minutes, name, earnedMinutes)
                : getString(R.string.message_you_win_more_minutes, earnedMinutes);
    }

    private boolean isStringValid(String string) {
        return string != null && !string.isEmpty();
    }

    /**
     * Mirrors onResume: the same receiver is unregistered and the offerwall agent is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
        unregisterReceiver(onSubscriptionLoadedReceiver);
        supersonicAgent.onPause(this);
    }

    /**
     * Handles add contact and support; any other id goes to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.mn_add_contact:
                AnalyticsHelper.sendEventTap("MainActivity", "AddContact");
                startActivity(PhoneNumber.createIntentToAddContact(null));
                break;
            case R.id.mn_support:
                SettingsFragment.openEmailSender(this);
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    /**
     * The controller sees every result first. granted reflects only the first entry, and an empty
     * result array, as from a cancelled dialog, counts as denied. For a contacts result with
     * [GRANTED] and shouldOpenDialPad set, the dial pad opens. Every result clears
     * runningContactRequest before fragments are told the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        callbackRequestController.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted = false;
        if (grantResults.length > 0) {
            granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            switch (requestCode) {
                case PermissionsHelper.REQUEST_CODE_CONTACTS: {
                    if (granted && shouldOpenDialPad) {
                        startActivity(DialPadActivity.class);
                    }
                    shouldOpenDialPad = false;
                }
                break;
            }
        }

        runningContactRequest = false;

        dispatchPermissionGranted(requestCode, granted);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        callbackRequestController.onSaveInstanceState(outState);
    }

    /**
     * Undoes the receiver registration from initObjects and drops the controller after letting it
     * release its own resources.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(callbackRequestController);
        callbackRequestController.onDestroy();
        callbackRequestController = null;
    }

    /**
     * Wires the toolbar menu and both action buttons, starts the offerwall SDKs and attaches the
     * pager to the tabs. The token must be set before initTapjoy and initSupersonic run.
     */
    private void setupView() {
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        mainToolbar.setTitle("");
        mainToolbar.inflateMenu(R.menu.main);
        // Handles the toolbar's own inflated menu; returning false for unknown ids leaves them
        // unconsumed.
        mainToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = true;
                switch (menuItem.getItemId()) {

                    case R.id.mn_add_contact:
                        AnalyticsHelper.sendEventTap("MainActivity", "AddContact");
                        startActivity(PhoneNumber.createIntentToAddContact(null));
                        break;
                    case R.id.mn_terms_conditions: {
                        Uri uriUrl = Uri.parse("http://www.dialer.example/en/terms");
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(urlIntent);
                    }
                    break;
                    case R.id.mn_privacy_police: {
                        Uri uriUrl = Uri.parse("http://www.dialer.example/en/privacy");
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(urlIntent);
                    }
                    break;
                    case R.id.mn_support: {
                        SettingsFragment.openEmailSender(getContext());
                    }
                    break;
                    case R.id.mn_about:
                        Uri uriUrl = Uri.parse("http://www.dialer.example");
                        final Intent urlIntent = new Intent(Intent.ACTION_VIEW, uriUrl);
                        startActivity(urlIntent);
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        });

        mainActionButton = (FloatingActionButton) findViewById(R.id.btn_dial_pad);
        mainActionButton.setOnClickListener(onClickDialPad);

        // The user's E.164 number, prefixed by a string resource, identifies the user to both
        // offerwall SDKs.
        token = getString(R.string.appnext_authorization) + ":" + UserManager.getE164Number();

        initTapjoy();
        initSupersonic();

        // The branches run in order: a US device locale uses Supersonic, no placement yet means
        // Tapjoy has not connected, ready content is shown, and anything else starts a new request
        // and warns the user. The country comes from the resource locale, not from location;
        // countryName is only logged.
        tapjoyActionButton = (FloatingActionButton) findViewById(R.id.tapjoy_action_button);
        tapjoyActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("debug_tester", "local " + countryName);
                // US users get the Supersonic offerwall, everyone else Tapjoy
                if (getResources().getConfiguration().locale.getCountry().equals("US")) {
                    if (supersonicAgent.isOfferwallAvailable()) {
                        supersonicAgent.showOfferwall();
                    } else {
                        showToast(R.string.error_message_offerwall_no_content);
                    }
                } else if (offerwallPlacement == null) {
                    showToast(R.string.message_wait_a_moment);
                } else if (Tapjoy.isConnected() && offerwallPlacement.isContentReady()) {
                    offerwallPlacement.showContent();
                } else {
                    offerwallPlacement.requestContent();
                    showToast(R.string.error_message_offerwall_no_content);
                }
            }
        });

        icon2x = (TextView) findViewById(R.id.icon2x);
        iconInvertedCallback = (TextView) findViewById(R.id.iconInvertedCallback);
        iconRoaming = (TextView) findViewById(R.id.iconRoaming);
        // The roaming badge is shown only while NO_ROAMING_ENABLED is stored as true, which
        // defaults to false.
        iconRoaming.setVisibility(Preferences.getBoolean(Key.NO_ROAMING_ENABLED, false) ? View.VISIBLE : View.GONE);

        mainAdapter = createMainAdapter();
        vwPgr = (ViewPager) findViewById(R.id.vw_pgr);
        vwPgr.setAdapter(mainAdapter);
        // A limit of 3 on each side keeps all four pages alive, so switching tabs does not
        // recreate them.
        vwPgr.setOffscreenPageLimit(3);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_lyt);
        tabLayout.setupWithViewPager(vwPgr);
    }

    /**
     * Returns the activity itself, for use inside anonymous listeners where this would refer to
     * the listener.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Connects asynchronously with this activity as the listener; a successful connect reaches
     * onConnectSuccess, which creates the offerwall placement.
     */
    private void initTapjoy() {
        Tapjoy.connect(this, getString(R.string.tapjoy_key), null, this);
        Tapjoy.setUserID(this.token);
        Tapjoy.setDebugEnabled(true);
    }

    /**
     * Uses the SDK's shared instance and sets the listener before initOfferwall, so init results
     * go to supersonicOfferwallListener.
     */
    private void initSupersonic() {
        supersonicAgent = SupersonicFactory.getInstance();
        supersonicAgent.setOfferwallListener(supersonicOfferwallListener);
        supersonicAgent.initOfferwall(this, getString(R.string.supersonic_app_key), this.token);
    }

    /**
     * Fragments are passed in the order call, notifications, partners, profile; MainAdapter
     * decides how they map to tabs.
     */
    private MainAdapter createMainAdapter() {
        CallFragment callFragment = new CallFragment();
        NotificationsFragment notificationsFragment = new NotificationsFragment();
        ProfileFragment profileFragment = new ProfileFragment();
        PartnersFragment partnersFragment = new PartnersFragment();
        return new MainAdapter(this, getSupportFragmentManager(),callFragment, notificationsFragment, partnersFragment, profileFragment);
    }

    @Override
    public void onCallClick(CharSequence number, String screen, int simSlot) {
        callbackRequestController.onCallClick(number, screen, simSlot);
    }

    /**
     * Returns true only when permission is already held, and then clears both flags. It returns
     * false both when it has just started a request and when one is already pending. In either
     * case the answer arrives later through onRequestPermissionsResult.
     */
    @Override
    public boolean requestContactPermission() {
        boolean alreadyGranted = false;
        if (!runningContactRequest) {
            runningContactRequest = true;
            alreadyGranted = PermissionsHelper.requestContactsPermissions(this);
            if (alreadyGranted) {
                shouldOpenDialPad = false;
                runningContactRequest = false;
            }
        }
        return alreadyGranted;
    }

    /**
     * Dialogs that use this activity as their click listener are handled by the call controller.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        callbackRequestController.onClick(dialog, which);
    }

    @Override
    public boolean mustShowAds() {
        return showAds;
    }

    /**
     * Called once ads are shown, so a later mustShowAds returns false until checkNewMessage sets
     * it again.
     */
    @Override
    public void adsWereShown() {
        showAds = false;
    }

    public void nativeCall(String number) {
        callbackRequestController.nativeCall(number);
    }

    /**
     * Walks the fragment manager's list rather than the adapter, so overlays such as the invite
     * fragment are reached too.
     */
    private void dispatchPermissionGranted(int requestCode, boolean granted) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof PermissionRequestHandler) {
                ((PermissionRequestHandler) fragment).permissionGranted(requestCode, granted);
            }
        }
    }

    /**
     * Runs only until an upload succeeds. Missing profile values are sent as null, and the gender
     * text is mapped to the numeric codes below.
     */
    private void updateUserIfNeeded() {
        if (Preferences.getBoolean(Key.FIRST_TIME, true)) {
            String name = Preferences.containsString(Key.NAME) ?
                    Preferences.getString(Key.NAME) :
                    null;
            String email = Preferences.containsString(Key.EMAIL) ?
                    Preferences.getString(Key.EMAIL) :
                    null;
            String birthYear = Preferences.containsString(Key.AGE) ?
                    Preferences.getString(Key.AGE) :
                    null;
            String gender = Preferences.containsString(Key.GENDER) ?
                    Preferences.getString(Key.GENDER) :
                    null;
            // API gender codes: 0 unknown, 1 male, 2 female
            if (gender == null) {
                gender = "0";
            } else if (gender.equals("male")) {
                gender = "1";
            } else if (gender.equals("female")) {
                gender = "2";
            } else {
                gender = "0";
            }
            new UserService(this).update(name, email, birthYear, gender,
                                         callbackUpdateUser);
        }
    }

    /**
     * The lookup runs only while no recommended operator is stored; consultResponseCallback stores
     * one on a name match.
     */
    private void consultRecommendedOperatorIfNeeded() {
        if (!Preferences.containsString(Key.RECOMMENDED_OPERATOR)) {
            PhoneNumberService phoneNumberService = new PhoneNumberService(this);
            phoneNumberService.consultOperatorAndCountry(phoneNumberService.getAuthUser(),
                                                         consultResponseCallback);
        }
    }

    /**
     * These getters return the views found in setupView; they are null before onCreate has run.
     */
    public FloatingActionButton getMainActionButton() {
        return mainActionButton;
    }

    public TextView getIcon2x() {
        return icon2x;
    }

    public TextView getIconInvertedCallback() {
        return iconInvertedCallback;
    }

    public TextView getIconRoaming() {
        return iconRoaming;
    }

    /**
     * Adds the invite screen over the whole content area and puts it on the back stack, so Back
     * removes it.
     */
    @Override
    public void onInvite() {
        InviteFragment inviteFragment = new InviteFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(android.R.id.content, inviteFragment)
                .addToBackStack(null).commit();

    }

    /**
     * The placement exists only after a successful connect; requesting content right away lets the
     * first button tap show it.
     */
    @Override
    public void onConnectSuccess() {
        Log.d(TAG, "onConnectSuccess() called with: ");
        offerwallPlacement = new TJPlacement(getContext(), "Offerwall", placementListener);
        offerwallPlacement.requestContent();
    }

    @Override
    public void onConnectFailure() {
        Log.d(TAG, "onConnectFailure() called with: ");
    }

    /**
     * Mirrors onStart: the location client disconnects and Tapjoy is told the activity stopped.
     */
    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
        Tapjoy.onActivityStop(this);
    }

    /**
     * Returns quietly unless fine or coarse location is granted; it never requests them. A null
     * last location leaves countryName unchanged.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            countryName = getCountryName(this, mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }

    }


    /**
     * Looks up at most one address and returns its country name in the device's default locale. It
     * returns null when no address is found or the geocoder throws an IOException.
     */
    public static String getCountryName(Context context, double latitude, double longitude) {
        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        String location = null;
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                location = addresses.get(0).getCountryName();
            }
        } catch (IOException e) {
            return location;
        }
        return location;
    }
}
