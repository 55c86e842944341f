/*
 * Supplies the two pages of a tabbed pager: the prepaid and plans fragments passed in by the
 * caller, titled with strings read once in the constructor. getItem and getPageTitle use the same
 * position order, and getCount fixes the page count at 2.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evnetro.R;
import com.evnetro.fragments.PlansFragment;
import com.evnetro.fragments.PrepaidFragment;

public class BuyMinutesAdapter extends FragmentStatePagerAdapter
{
    private final PrepaidFragment prepaidFragment;
    private final PlansFragment plansFragment;

    private final CharSequence prepaid;
    private final CharSequence plans;

    public BuyMinutesAdapter(Context context, FragmentManager fm, PrepaidFragment prepaidFragment, PlansFragment plansFragment)
    {
        super(fm);

        this.prepaidFragment = prepaidFragment;
        this.plansFragment = plansFragment;

        prepaid = context.getText(R.string.prepaid);
        plans = context.getText(R.string.plans);
    }

    @Override
    public Fragment getItem(int position)
    {
        Fragment fragment;

        switch(position)
        {
            case 0:
                // Returns the instance given to the constructor each time rather than creating a
                // new one.
                fragment = prepaidFragment;
            break;

            case 1:
                fragment = plansFragment;
            break;

            default:
                // Positions outside 0 to 1 get a blank fragment, which the pager does not request
                // while getCount returns 2.
                fragment = new Fragment();
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        // Must equal the number of positions handled in getItem and getPageTitle.
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        CharSequence pageTitle;

        switch(position)
        {
            case 0:
                pageTitle = prepaid;
            break;

            case 1:
                pageTitle = plans;
            break;

            default:
                // Fallback title for positions beyond the two pages.
                pageTitle = "Page";
        }

        return pageTitle;
    }
}
