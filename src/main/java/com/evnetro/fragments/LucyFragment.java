/*
 * Shows two tabs, DialogFragment and NotificationsFragment, in a ViewPager fed by LucyAdapter, and
 * passes activity results on to both pages. It also hides the host's main action button while this
 * fragment is the page the user sees, and shows it again when it is not.
 */
package com.evnetro.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evnetro.R;
import com.evnetro.activities.MainActivity;
import com.evnetro.adapters.LucyAdapter;

public class LucyFragment extends Fragment {

    private LucyAdapter lucyAdapter;
    private ViewPager vwPgr;
    private FloatingActionButton floatingActionButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lucy, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        lucyAdapter = createLucyAdapter();
        vwPgr = (ViewPager) view.findViewById(R.id.vw_pgr);
        vwPgr.setAdapter(lucyAdapter);
        // A limit of 2 keeps both tabs alive while the user swipes between them.
        vwPgr.setOffscreenPageLimit(2);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_lyt);
        tabLayout.setupWithViewPager(vwPgr);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Send resultCode to all fragments.
        for (int i = 0; i < lucyAdapter.getCount(); i++) {
            Fragment fragment = lucyAdapter.getItem(i);
            // Each page gets the same result and must ignore request codes it did not start.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private LucyAdapter createLucyAdapter() {
        // Fresh page instances for each new view, handed to the adapter with the child fragment
        // manager so they are nested in this fragment.
        DialogFragment dialogFragment = new DialogFragment();
        NotificationsFragment notificationsFragment = new NotificationsFragment();
        return new LucyAdapter(getContext(), getChildFragmentManager(), dialogFragment, notificationsFragment);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The button is null until onAttach runs with a MainActivity host, so a hint that arrives
        // earlier changes nothing. Visible gives GONE and hidden gives VISIBLE.
        if (floatingActionButton != null) {
            floatingActionButton.setVisibility(isVisibleToUser ?
                    View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves the button null, and setUserVisibleHint then skips it.
        if (context instanceof MainActivity)
            floatingActionButton = ((MainActivity) context).getMainActionButton();
    }
}
