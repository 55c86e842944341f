/*
 * Wraps ContactsListAdapter and splices AppNext ads into its positions, so one ListView shows
 * both. Ads arrive asynchronously: loadAds asks for them, the listener replaces the list and calls
 * notifyDataSetChanged, and an error empties the list. Each position method first asks getAdIndex
 * whether an ad sits there; otherwise it maps the position to a contact position and delegates, so
 * counts, ids, view types and views agree.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.evnetro.R;

import java.util.ArrayList;

/**
 * Shows the contacts adapter's rows with the loaded AppNext ads among them: an ad heads each block
 * of AD_INTERVAL contacts while ads last. Without ads it shows the contacts only.
 */
public class AppNextAdapter extends BaseAdapter {

    private static final String TAG = "AppNextAdapter";
    /**
     * Each block is one ad followed by AD_INTERVAL contacts, so a block spans AD_INTERVAL + 1
     * positions.
     */
    private static final int AD_INTERVAL = 5;
    private static final int ADS_COUNT = 5;

    private final ContactsListAdapter contactsListAdapter;
    private final OnAppNextAdSelectedListener onAppNextAdSelectedListener;
    private final AppnextAPI appnextAPI;
    private final ArrayList<AppnextAd> ads = new ArrayList<>();

    public AppNextAdapter(Context context, String placementId, ContactsListAdapter contactsListAdapter,
                          OnAppNextAdSelectedListener onAppNextAdSelectedListener) {
        this.contactsListAdapter = contactsListAdapter;
        this.onAppNextAdSelectedListener = onAppNextAdSelectedListener;
        appnextAPI = new AppnextAPI(context, placementId);
        appnextAPI.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> appnextAds) {
                // The list is replaced rather than appended, so ads from earlier loads do not
                // accumulate.
                ads.clear();
                ads.addAll(appnextAds);
                notifyDataSetChanged();
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "ads not loaded: " + error);
                ads.clear();
                notifyDataSetChanged();
            }
        });
    }

    public void loadAds() {
        appnextAPI.loadAds(new AppnextAdRequest().setCount(ADS_COUNT));
    }

    public AppnextAPI getAppnextAPI() {
        return appnextAPI;
    }

    /**
     * One ad per started block of AD_INTERVAL contacts, as long as there are ads.
     */
    private int getShownAdsCount() {
        // Ceiling division gives the number of blocks the contacts fill. For example, 12 contacts
        // and 5 loaded ads give min(5, 16 / 5 = 3) = 3 ads; with no contacts, no ad is shown.
        return Math.min(ads.size(), (contactsListAdapter.getCount() + AD_INTERVAL - 1) / AD_INTERVAL);
    }

    /**
     * Index of the ad at the position, or -1 when a contact is there.
     */
    private int getAdIndex(int position) {
        int block = position / (AD_INTERVAL + 1);
        // Ads sit at positions 0, 6, 12 and so on, but only in blocks that have one. With 3 ads
        // shown, position 12 gives block 2 and ad 2, while position 18 gives -1.
        return block < getShownAdsCount() && position % (AD_INTERVAL + 1) == 0 ? block : -1;
    }

    /**
     * Inside the ad blocks, each earlier ad and the block's own ad are skipped: with 3 ads shown,
     * position 13 maps to 13 - 2 - 1 = 10. Past those blocks only the shown ads are subtracted:
     * with 20 contacts and 2 ads, position 12 maps to 10.
     */
    private int getContactPosition(int position) {
        int shownAds = getShownAdsCount();
        if (position / (AD_INTERVAL + 1) < shownAds)
            return position - position / (AD_INTERVAL + 1) - 1;
        return position - shownAds;
    }

    @Override
    public int getCount() {
        return contactsListAdapter.getCount() + getShownAdsCount();
    }

    @Override
    public Object getItem(int position) {
        int adIndex = getAdIndex(position);
        return adIndex >= 0 ? ads.get(adIndex) : contactsListAdapter.getItem(getContactPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // Ads get negative ids so they never clash with contact row ids.
        int adIndex = getAdIndex(position);
        return adIndex >= 0 ? -1 - adIndex : contactsListAdapter.getItemId(getContactPosition(position));
    }

    @Override
    public int getViewTypeCount() {
        // Adds one type for ad rows, numbered right after the contact types, so a recycled view
        // passed to getView always matches the kind of its row.
        return contactsListAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int adIndex = getAdIndex(position);
        return adIndex >= 0 ? contactsListAdapter.getViewTypeCount()
                : contactsListAdapter.getItemViewType(getContactPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int adIndex = getAdIndex(position);
        if (adIndex < 0)
            return contactsListAdapter.getView(getContactPosition(position), convertView, parent);

        View view = convertView;
        // Inflation and the click listener happen only for new views. The tag is reset on every
        // bind, so a click reports the ad the row shows now.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appnext_ad, parent, false);
            view.setOnClickListener(onClickAd);
        }
        AppnextAd ad = ads.get(adIndex);
        view.setTag(ad);
        ((TextView) view.findViewById(R.id.txt_vw_ad_title)).setText(ad.getAdTitle());
        ((TextView) view.findViewById(R.id.txt_vw_ad_description)).setText(ad.getAdDescription());
        return view;
    }

    private final View.OnClickListener onClickAd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAppNextAdSelectedListener.onAppNextAdSelected((AppnextAd) v.getTag());
        }
    };

    public interface OnAppNextAdSelectedListener {
        void onAppNextAdSelected(AppnextAd appnextAd);
    }
}
