/*
 * Builds a two-page tabbed pager of purchase fragments. It relays every activity result to each
 * page, so a purchase started from either page reaches the fragment that asked for it.
 */
package com.evnetro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.evnetro.R;
import com.evnetro.adapters.BuyMinutesAdapter;
import com.evnetro.fragments.PlansFragment;
import com.evnetro.fragments.PrepaidFragment;

import br.com.ilhasoft.support.view.BaseActivity;

/**
 * Prepaid packs and plans in two tabs. Purchase results come back to this activity and are
 * handed to both pages, each filtering on its own request code.
 */
public class BuyMinutesActivity extends BaseActivity {

    private BuyMinutesAdapter buyMinutesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_minutes);

        // The adapter is kept in a field because onActivityResult walks its pages; both page
        // fragments are created here and handed to it.
        buyMinutesAdapter = new BuyMinutesAdapter(this, getSupportFragmentManager(),
                new PrepaidFragment(), new PlansFragment());
        ViewPager viewPager = (ViewPager) findViewById(R.id.vw_pgr);
        viewPager.setAdapter(buyMinutesAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_lyt);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every page sees every result, including results for the other page, so each page must
        // ignore request codes it did not start.
        for (int i = 0; i < buyMinutesAdapter.getCount(); i++) {
            buyMinutesAdapter.getItem(i).onActivityResult(requestCode, resultCode, data);
        }
    }
}
