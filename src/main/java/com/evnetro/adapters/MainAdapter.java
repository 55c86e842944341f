/*
 * Supplies the four main pages of a tabbed pager, in order: calls, notifications, partners and
 * profile. Each page is the fragment instance passed to the constructor, and its title is a string
 * resource read once there. The page at position 1 is the notifications fragment but takes its
 * title from the lucy string. getItem and getPageTitle must keep the same position order, and
 * getCount fixes the page count at 4.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evnetro.R;
import com.evnetro.fragments.CallFragment;
import com.evnetro.fragments.NotificationsFragment;
import com.evnetro.fragments.PartnersFragment;
import com.evnetro.fragments.ProfileFragment;

public class MainAdapter extends FragmentStatePagerAdapter
{
    private final CallFragment callFragment;
    private final NotificationsFragment notificationsFragment;
    private final PartnersFragment partnersFragment;
    private final ProfileFragment profileFragment;

    private final CharSequence calls;
    private final CharSequence lucy;
    private final CharSequence partners;
    private final CharSequence profile;

    public MainAdapter(Context context, FragmentManager fm, CallFragment callFragment, NotificationsFragment notificationsFragment, PartnersFragment partnersFragment, ProfileFragment profileFragment)
    {
        super(fm);

        this.callFragment = callFragment;
        this.notificationsFragment = notificationsFragment;
        this.partnersFragment = partnersFragment;
        this.profileFragment = profileFragment;

        // Titles are resolved once, so they follow the locale active when the adapter is built.
        calls = context.getText(R.string.calls_tab);
        lucy = context.getText(R.string.lucy);
        partners = context.getText(R.string.partners);
        profile = context.getText(R.string.profile);
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;

        switch(position)
        {
            case 0:
                // The same instance is returned on every call, so any state it holds persists
                // while the adapter lives.
                fragment = callFragment;
            break;

            case 1:
               // The page shown under the lucy title.
               fragment = notificationsFragment;
            break;

            case 2:
                fragment = partnersFragment;
            break;

            case 3:
                fragment = profileFragment;
            break;

            default:
                // Positions outside 0 to 3 get an empty fragment, which the pager does not request
                // while getCount returns 4.
                fragment = new Fragment();
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        // Must equal the number of positions handled in both switches. Adding a page means a new
        // case in each switch and a higher count here.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        CharSequence pageTitle;

        switch(position)
        {
            case 0:
                pageTitle = calls;
            break;

            case 1:
                // Position 1 pairs the lucy title with the notifications fragment returned by
                // getItem.
                pageTitle = lucy;
            break;

            case 2:
                pageTitle = partners;
            break;

            case 3:
                pageTitle = profile;
            break;

            default:
                // Fallback title for any position without its own case.
                pageTitle = "Page";
        }

        return pageTitle;
    }
}
