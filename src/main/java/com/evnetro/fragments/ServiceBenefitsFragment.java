/*
 * Presents the premium subscription offer and, when PremiumManager allows the plan, its store
 * price and a subscribe action through PremiumController. The view is set up first so that
 * subscriptionPrice exists before loadData asks for plan details, whose listener writes the
 * formatted price into it. When the plan is not allowed, the title and price are hidden, the
 * button shows an interest label and tapping it does nothing. Activity results are forwarded to
 * the controller, which is created in onViewCreated.
 */
package com.evnetro.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import br.com.ilhasoft.support.view.BaseFragment;

import com.evnetro.R;
import com.evnetro.billing.IabHelper;
import com.evnetro.billing.SkuDetails;
import com.evnetro.controllers.PremiumController;
import com.evnetro.controllers.PremiumManager;

public class ServiceBenefitsFragment extends BaseFragment {

    private PremiumController premiumController;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_benefits, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupView(view);
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        premiumController.handleActivityResult(requestCode, resultCode, data);
    }

    private TextView subscriptionPrice;

    private void loadData() {
        // The controller is created even when the plan is not allowed, so onActivityResult can
        // still forward results to it.
        premiumController = new PremiumController(getActivity());
        if (PremiumManager.isPremiumPlanAllowed()) {
            premiumController.queryPlanDetails(onSkuDetailsLoadedListener, getString(R.string.premium_plan_store_id));
        }
    }

    private void setupView(View view) {

        final int premiumPlanAllowedVisibility = PremiumManager.isPremiumPlanAllowed() ? View.VISIBLE : View.GONE;

        final TextView subscriptionInfoTitle = (TextView) view.findViewById(R.id.subscriptionInfoTitle);
        subscriptionInfoTitle.setVisibility(premiumPlanAllowedVisibility);

        subscriptionPrice = (TextView) view.findViewById(R.id.subscriptionPrice);
        subscriptionPrice.setVisibility(premiumPlanAllowedVisibility);

        final Button subscribe = (Button) view.findViewById(R.id.subscribe);
        // The button stays visible in both cases; only its label changes with plan availability.
        subscribe.setText(PremiumManager.isPremiumPlanAllowed() ? R.string.subscribe_now : R.string.subscription_interest);
        subscribe.setOnClickListener(onSubscribeClickListener);
    }

    private View.OnClickListener onSubscribeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (PremiumManager.isPremiumPlanAllowed()) {
                premiumController.subscribePlan(getString(R.string.premium_plan_store_id), getBaseActivity());
            }
        }
    };

    private IabHelper.OnSkuDetailsLoadedListener onSkuDetailsLoadedListener = new IabHelper.OnSkuDetailsLoadedListener() {
        @Override
        public void onSkuDetailsLoaded(SkuDetails skuDetails) {
            // A null result leaves the price label with its layout text; otherwise the store price
            // is inserted into the monthly price string.
            if (skuDetails != null) {
                subscriptionPrice.setText(getString(R.string.month, skuDetails.getPrice()));
            }
        }
    };
}
