/*
 * Supplies the two pages of a tabbed pager, in order: the win-minutes fragment and the partners
 * fragment. Both are instances passed in by the caller, and their titles are read from string
 * resources once in the constructor. Position order must match between getItem and getPageTitle,
 * and getCount fixes the page count at 2.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evnetro.R;
import com.evnetro.fragments.PartnersFragment;
import com.evnetro.fragments.WinMinutesFragment;

public class DiscoveryTabAdapter extends FragmentStatePagerAdapter
{
    private final WinMinutesFragment mWinMinutesFragment;
    private final PartnersFragment partnersFragment;

    private final CharSequence winMinutes;
    private final CharSequence partners;

    public DiscoveryTabAdapter(Context context, FragmentManager fm, WinMinutesFragment winMinutesFragment, PartnersFragment partnersFragment)
    {
        super(fm);

        mWinMinutesFragment = winMinutesFragment;
        this.partnersFragment = partnersFragment;

        winMinutes = context.getText(R.string.win_minutes);
        partners = context.getText(R.string.partners);
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;

        switch(position)
        {
            case 0:
                // The same instance is returned on every call, so no new fragment is created here.
                fragment = mWinMinutesFragment;
            break;

            case 1:
                fragment = partnersFragment;
            break;

            default:
                // Positions outside 0 to 1 get an empty fragment, which the pager does not request
                // while getCount returns 2.
                fragment = new Fragment();
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        // Must equal the number of positions handled in both switches.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        CharSequence pageTitle;

        switch(position)
        {
            case 0:
                pageTitle = winMinutes;
            break;

            case 1:
                pageTitle = partners;
            break;

            default:
                // Fallback title for any position without its own case.
                pageTitle = "Page";
        }

        return pageTitle;
    }
}
