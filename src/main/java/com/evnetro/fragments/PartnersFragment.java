/*
 * Lists Appnext native ads. For each new view, it creates an empty list and a DiscoveryAdapter,
 * then a NativeAds client that asks for up to 20 ads. When ads arrive, the list contents are
 * replaced with one ItemDiscovery per ad. Any client left from an earlier view is finished before
 * a new one is made, and the current one is finished in onDestroy.
 */
package com.evnetro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.appnextsdk.API.NativeAds;
import com.evnetro.R;
import com.evnetro.adapters.DiscoveryAdapter;
import com.evnetro.models.ItemDiscovery;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class PartnersFragment extends Fragment {

    protected ListView listViewAdsList;
    protected DiscoveryAdapter discoveryAdapterAdsList;
    protected ArrayList<ItemDiscovery> adsList;
    private NativeAds api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_partners, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // A fresh list for each view; the ad listener below refills this list, which is the one
        // the adapter shows.
        adsList = new ArrayList<>();
        listViewAdsList = (ListView) view.findViewById(R.id.lvAdslist);
        discoveryAdapterAdsList = new DiscoveryAdapter(getContext(), adsList);
        listViewAdsList.setAdapter(discoveryAdapterAdsList);

        // A recreated view releases the client of the view before it.
        if (api != null) {
            api.finish();
        }
        api = new NativeAds(getContext(), "YOUR_APPNEXT_PLACEMENT_ID");
        api.setAdListener(new AppnextAPI.AppnextAdListener() {
            @Override
            public void onError(String error) {
                Log.v("api", "error: " + error);
            }

            @Override
            public void onAdsLoaded(ArrayList<AppnextAd> appnextAds) {
                // An empty result leaves the current items as they are.
                if (appnextAds.size() != 0) {
                    // adsList is always set in onViewCreated before loadAds, so the clear branch
                    // is the normal one.
                    if (adsList == null) {
                        adsList = new ArrayList<>();
                    } else {
                        adsList.clear();
                    }

                    for (AppnextAd ad : appnextAds) {
                        // Each item keeps the client that loaded it, which stays valid until
                        // finish is called.
                        ItemDiscovery item = new ItemDiscovery(ad, api);
                        adsList.add(item);
                        discoveryAdapterAdsList.notifyDataSetChanged();
                    }
                }
            }

        });
        api.setWillShowLoadingAnimation(true);
        // Asks for at most 20 ads.
        api.loadAds(new AppnextAdRequest().setCount(20));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes the client made by the last onViewCreated.
        api.finish();
    }
}
