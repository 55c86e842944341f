/*
 * Shows two tabs, WinMinutesFragment and PartnersFragment, in a ViewPager fed by
 * DiscoveryTabAdapter on the child fragment manager, with a TabLayout bound to the pager. Activity
 * results that reach this fragment are passed on to every page.
 */
package com.evnetro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnetro.R;
import com.evnetro.adapters.DiscoveryTabAdapter;

/**
 * A simple {@link Fragment} subclass.
 */
public class DiscoveryTabFragment extends Fragment {

    private ViewPager vwPgr;
    private DiscoveryTabAdapter discoveryTabAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_discovery_tab, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        discoveryTabAdapter = createDiscoveryTabAdapter();
        vwPgr = (ViewPager) view.findViewById(R.id.vw_pgr);
        vwPgr.setAdapter(discoveryTabAdapter);
        // With a limit of 2, the pager keeps up to two pages on each side alive, so both tabs stay
        // created while switching.
        vwPgr.setOffscreenPageLimit(2);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_lyt);
        tabLayout.setupWithViewPager(vwPgr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Send resultCode to all fragments.
        for (int i = 0; i < discoveryTabAdapter.getCount(); i++) {
            Fragment fragment = discoveryTabAdapter.getItem(i);
            // Every page gets the same request code, result code and intent, so each page must
            // ignore codes it did not start.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private DiscoveryTabAdapter createDiscoveryTabAdapter() {
        // New page fragments each time the view is created; they are handed to the adapter
        // together with the child fragment manager.
        WinMinutesFragment winMinutesFragment = new WinMinutesFragment();
        PartnersFragment partnersFragment = new PartnersFragment();
        return new DiscoveryTabAdapter(getContext(), getChildFragmentManager(), winMinutesFragment, partnersFragment);
    }
}
