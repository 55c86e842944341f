/*
 * Supplies the three pages of a tabbed pager, in order: contacts, recents and resume. Each page is
 * the fragment instance handed to the constructor, and its title is a string resource read once
 * there. getItem and getPageTitle must keep the same position order, and getCount must equal the
 * number of handled positions.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evnetro.R;
import com.evnetro.fragments.ContactsFragment;
import com.evnetro.fragments.RecentFragment;
import com.evnetro.fragments.ResumeFragment;

public class CallsAdapter extends FragmentStatePagerAdapter
{
    private final ContactsFragment contactsFragment;
    private final RecentFragment mRecentFragment;
    private final ResumeFragment mResumeFragment;

    private final CharSequence contacts;
    private final CharSequence recents;
    private final CharSequence resume;

    public CallsAdapter(Context context, FragmentManager fm, ContactsFragment contactsFragment, RecentFragment recentFragment, ResumeFragment resumeFragment)
    {
        super(fm);

        this.contactsFragment = contactsFragment;
        mRecentFragment = recentFragment;
        mResumeFragment = resumeFragment;

        // Titles are resolved once, so they follow the locale active when the adapter is built.
        contacts = context.getText(R.string.contacts);
        recents = context.getText(R.string.recents);
        resume = context.getText(R.string.resume);
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;

        switch(position)
        {
            case 0:
                // The same instance is returned on every call, so any state it holds persists
                // across page switches.
                fragment = contactsFragment;
            break;

            case 1:
                fragment = mRecentFragment;
            break;

            case 2:
                fragment = mResumeFragment;
            break;

            default:
                // Positions outside 0 to 2 get an empty fragment, which the pager does not request
                // while getCount returns 3.
                fragment = new Fragment();
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        // Raise this together with new cases in both switches when adding a page.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        CharSequence pageTitle;

        switch(position)
        {
            case 0:
                pageTitle = contacts;
            break;

            case 1:
                pageTitle = recents;
            break;

            case 2:
                pageTitle = resume;
            break;

            default:
                // Fallback title for any position without its own case.
                pageTitle = "Page";
        }

        return pageTitle;
    }
}
