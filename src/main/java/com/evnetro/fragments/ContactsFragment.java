/*
 * Shows the phone's contact numbers sorted by name in a ListView whose adapter is an
 * AppNextAdapter wrapped around a ContactsListAdapter; the wrapper also loads Appnext ads.
 * onAttach builds the contacts adapter and checks the host, and onViewCreated wraps it and binds
 * the list. onStart asks the host for contacts permission and loads at once, or waits for
 * permissionGranted. Each loaded cursor goes through an AdjustContactListTask, and its result is
 * swapped into the contacts adapter. Row clicks and ad clicks are handed back to the host activity
 * or to AdsManager.
 */
package com.evnetro.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import br.com.ilhasoft.support.view.BaseFragment;

import com.appnext.appnextsdk.API.AppnextAd;
import com.evnetro.R;
import com.evnetro.activities.DialPadActivity;
import com.evnetro.activities.MainActivity;
import com.evnetro.adapters.AppNextAdapter;
import com.evnetro.adapters.ContactsListAdapter;
import com.evnetro.adapters.holders.ContactListViewHolder;
import com.evnetro.controllers.AdsManager;
import com.evnetro.controllers.CallbackRequestController;
import com.evnetro.fragments.dialogs.RewardedVideoDialog;
import com.evnetro.helpers.AnalyticsHelper;
import com.evnetro.helpers.PermissionsHelper;
import com.evnetro.helpers.numbers.PhoneNumberFormatter;
import com.evnetro.interfaces.ContactsPermissionRequest;
import com.evnetro.interfaces.PermissionRequestHandler;
import com.evnetro.interfaces.SubscriptionCheckable;
import com.evnetro.models.Contact;
import com.evnetro.tasks.AdjustContactListTask;

public class ContactsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
    PermissionRequestHandler, SubscriptionCheckable {

    /**
     * Bundle key for the value given to newInstance; loadContacts reuses that value as the loader
     * id.
     */
    private static final String ARG_POSITION = "position";
    /**
     * The adjust task for the latest cursor, kept so that a newer load can cancel it.
     */
    private AdjustContactListTask adjustContactListTask;
    private ContactsListAdapter contactsListAdapter;
    private AppNextAdapter appNextAdapter;
    private AdsManager adsManager;

    /**
     * Use instead of constructor.
     */
    public static ContactsFragment newInstance(int position) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so the value survives when the system
        // recreates the fragment.
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Built before any view exists, with no cursor; it gets cursors only through
        // onAdjustFinished and is emptied in onLoaderReset.
        contactsListAdapter = new ContactsListAdapter(context, null, 0,
                onContactClickCall, onContactClickCollectCall);
        // Both click listeners and getContactsPermissionRequest cast getContext() to these host
        // types, so a host missing any of them fails here at attach with a RuntimeException
        // instead of on a later click.
        if (!(context instanceof ContactsPermissionRequest))
            throw new RuntimeException(context + " must implements ContactsPermissionRequest.");
        if (!(context instanceof DialPadFragment.OnCallClickListener))
            throw new RuntimeException(context +
                    " must implements DialPadFragment.OnCallClickListener.");
        if (!(context instanceof MainActivity)) {
            throw new RuntimeException(context + " must be MainActivity.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.lvw_contacts);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);

        adsManager = new AdsManager(getContext());
        String appnextPlacementId = getString(R.string.appnext_placement_id);
        // contactsListAdapter sits inside this wrapper, so any change to its cursor is announced
        // through appNextAdapter.notifyDataSetChanged, as both cursor callbacks do.
        appNextAdapter = new AppNextAdapter(getContext(), appnextPlacementId,
                contactsListAdapter, onAppNextAdSelectedListener);
        listView.setAdapter(appNextAdapter);

        //MENU
        getBaseActivity().setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
        getBaseActivity().getSupportActionBar();

        view.findViewById(R.id.txt_vw_search_contacts).setOnClickListener(onClickSearchContacts);
        view.findViewById(R.id.button_search_contacts).setOnClickListener(onClickSearchContacts);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads at once only when requestContactPermission returns true; otherwise loading waits
        // for permissionGranted with REQUEST_CODE_CONTACTS.
        if (getContactsPermissionRequest().requestContactPermission())
            loadContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        onSubscriptionLoaded();

    }



    @Override
    public void onDestroy() {
        super.onDestroy();



    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // One row per phone-number entry, so a contact with two numbers gives two rows; no
        // selection filter, sorted by display name ignoring case.
        return new CursorLoader(getContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI, Contact.PROJECTION,
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME +
                " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cancels any earlier adjust task before starting one for the new cursor, so the fragment
        // runs at most one at a time.
        if (adjustContactListTask != null)
            adjustContactListTask.cancel(true);
        adjustContactListTask = new AdjustContactListTask(adjustContactList);
        adjustContactListTask.execute(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's cursor is about to become invalid, so the adapter lets go of it and the
        // list redraws empty.
        if (contactsListAdapter != null) {
            contactsListAdapter.changeCursor(null);
            appNextAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void permissionGranted(int requestCode, boolean granted) {
        // A denial or any other request code leaves the list unloaded.
        if (requestCode == PermissionsHelper.REQUEST_CODE_CONTACTS && granted) {
            loadContacts();
        }
    }

    private final View.OnClickListener onClickSearchContacts = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsHelper.sendEventTap("MainActivity", "SearchWidget");
            getBaseActivity().startActivity(DialPadActivity.class);
        }
    };

    private void loadContacts() {
        // restartLoader throws away any earlier load and queries again, so every onStart with
        // permission and every grant re-reads the contacts and reloads the ads.
        getLoaderManager().restartLoader(getArguments().getInt(ARG_POSITION),
                null, this);
        appNextAdapter.loadAds();
    }

    /**
     * Regular call: hands the number to the host with source "ContactList" and INVALID_SIM_SLOT.
     */
    private final ContactListViewHolder.OnContactClickListener onContactClickCall =
            new ContactListViewHolder.OnContactClickListener() {
                @Override
                public void onContactClick(Contact contact) {
                    ((DialPadFragment.OnCallClickListener) getContext()).
                            onCallClick(contact.getNumber(), "ContactList", CallbackRequestController.INVALID_SIM_SLOT);
                }
            };

    /**
     * Collect call: the number is rewritten by PhoneNumberFormatter.collectedNumber and dialled
     * through MainActivity.nativeCall, bypassing OnCallClickListener.
     */
    private final ContactListViewHolder.OnContactClickListener onContactClickCollectCall =
            new ContactListViewHolder.OnContactClickListener() {
                @Override
                public void onContactClick(Contact contact) {
                    ((MainActivity)getContext()).nativeCall(PhoneNumberFormatter.getInstance()
                            .collectedNumber(contact.getNumber()));
                }
            };

    private final AdjustContactListTask.AdjustContactListListener adjustContactList =
            new AdjustContactListTask.AdjustContactListListener() {
                @Override
                public void onAdjustFinished(Cursor cursor) {
                    // Receives the cursor that AdjustContactListTask produced from the loader's
                    // cursor.
                    if (contactsListAdapter != null) {
                        contactsListAdapter.changeCursor(cursor);
                        appNextAdapter.notifyDataSetChanged();
                    }
                }
            };

    private ContactsPermissionRequest getContactsPermissionRequest() {
        return (ContactsPermissionRequest) getContext();
    }

    /**
     * Picking an ad opens AdsManager's install option; choosing install starts the install flow
     * with the ad picked here, not the adObject passed to onInstall, together with the adapter's
     * Appnext API.
     */
    private AppNextAdapter.OnAppNextAdSelectedListener onAppNextAdSelectedListener =
            new AppNextAdapter.OnAppNextAdSelectedListener() {
                @Override
                public void onAppNextAdSelected(final AppnextAd appnextAd) {
                    adsManager.showInstallOption((AppCompatActivity) getActivity(), appnextAd,
                            new RewardedVideoDialog.OnAppAdClickListener() {
                                @Override
                                public void onInstall(AppnextAd adObject) {
                                    adsManager.startInstallFlow(appnextAd,
                                            appNextAdapter.getAppnextAPI());
                                }
                            });
                }
            };

    /**
     * Required by SubscriptionCheckable but empty, so the call in onResume has no effect.
     */
    @Override
    public void onSubscriptionLoaded() {
    }
}
