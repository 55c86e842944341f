/*
 * Builds the calls page as a tabbed pager of three child fragments and relays activity results and
 * permission outcomes to them. Both relays do nothing until onViewCreated has created the adapter.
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
import com.evnetro.adapters.CallsAdapter;
import com.evnetro.interfaces.PermissionRequestHandler;

/**
 * Calls page: contacts, recents and resume tabs.
 */
public class CallFragment extends Fragment implements PermissionRequestHandler {

    private CallsAdapter callsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Uses the child fragment manager because the pages live inside this fragment.
        callsAdapter = new CallsAdapter(getContext(), getChildFragmentManager(),
                ContactsFragment.newInstance(0), new RecentFragment(), new ResumeFragment());
        ViewPager vwPgr = (ViewPager) view.findViewById(R.id.vw_pgr);
        vwPgr.setAdapter(callsAdapter);
        // With three pages, a limit of 2 keeps every page alive from any position, so swiping
        // destroys none of them.
        vwPgr.setOffscreenPageLimit(2);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_lyt);
        tabLayout.setupWithViewPager(vwPgr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Send resultCode to all fragments, once the pages exist.
        for (int i = 0; callsAdapter != null && i < callsAdapter.getCount(); i++) {
            // Each page receives every result, so each must filter on the request code it used
            // itself.
            callsAdapter.getItem(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The host only tells its own fragments, so the results are passed on to the pages.
     */
    @Override
    public void permissionGranted(int requestCode, boolean granted) {
        // Each handling page gets every request code and must check whether the request was its
        // own.
        for (int i = 0; callsAdapter != null && i < callsAdapter.getCount(); i++) {
            Fragment fragment = callsAdapter.getItem(i);
            if (fragment instanceof PermissionRequestHandler) {
                ((PermissionRequestHandler) fragment).permissionGranted(requestCode, granted);
            }
        }
    }
}
