/*
 * Supplies the two pages of a tabbed pager, in order: the dialog fragment and the notifications
 * fragment, both passed in by the caller. Their titles come from the talke_to_me and notifications
 * string resources, read once in the constructor. Position order must match between getItem and
 * getPageTitle, and getCount fixes the page count at 2.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evnetro.R;
import com.evnetro.fragments.DialogFragment;
import com.evnetro.fragments.NotificationsFragment;

public class LucyAdapter extends FragmentStatePagerAdapter
{
    /**
     * Refers to the app's own com.evnetro.fragments.DialogFragment, not the support library class
     * of that name.
     */
    private final DialogFragment dialogFragment;
    private final NotificationsFragment notificationsFragment;

    private final CharSequence talkToMe;
    private final CharSequence notifications;

    public LucyAdapter(Context context, FragmentManager fm, DialogFragment dialogFragment, NotificationsFragment notificationsFragment)
    {
        super(fm);

        this.dialogFragment = dialogFragment;
        this.notificationsFragment = notificationsFragment;

        talkToMe = context.getText(R.string.talke_to_me);
        notifications = context.getText(R.string.notifications);
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;

        switch(position)
        {
            case 0:
                fragment = dialogFragment;
            break;

            case 1:
                fragment = notificationsFragment;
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
                pageTitle = talkToMe;
            break;

            case 1:
                pageTitle = notifications;
            break;

            default:
                // Fallback title for any position without its own case.
                pageTitle = "Page";
        }

        return pageTitle;
    }
}
