/*
 * Shows a list with a Tapjoy row and a Supersonic row and opens the matching offerwall when a row
 * is tapped. The Tapjoy placement is created and asked for content as the view is built, and its
 * listener asks again after each dismissal, so content is normally ready before a tap. The
 * Supersonic row checks the factory's shared instance at each tap. When an offerwall has nothing
 * to show, the tap shows a toast instead.
 */
package com.evnetro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.ilhasoft.support.view.BaseFragment;

import com.evnetro.R;
import com.evnetro.adapters.WinMinutesAdapter;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

/**
 * Tapjoy and Supersonic rows; a tap opens that offerwall, as the main screen's button does.
 */
public class WinMinutesFragment extends BaseFragment {

    private static final String TAG = "WinMinutesFragment";

    /**
     * Replaced each time onViewCreated runs; both the Tapjoy click listener and
     * placementListener's requests go through it.
     */
    private TJPlacement offerwallPlacement;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_win_minutes, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prefetched so the first tap can find the content ready.
        offerwallPlacement = new TJPlacement(getContext(), "Offerwall", placementListener);
        offerwallPlacement.requestContent();

        // The adapter receives only the two click listeners used here, and both rows are switched
        // on explicitly.
        WinMinutesAdapter winMinutesAdapter = new WinMinutesAdapter(null, onClickTapjoy, null, onClickSupersonic);
        winMinutesAdapter.setShowTapjoy(true);
        winMinutesAdapter.setShowSupersonic(true);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rcy_vw_win_minutes);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(winMinutesAdapter);
    }

    private final View.OnClickListener onClickTapjoy = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows only when the SDK is connected and the prefetched content has arrived;
            // otherwise the tap turns into a new request.
            if (Tapjoy.isConnected() && offerwallPlacement.isContentReady()) {
                offerwallPlacement.showContent();
            } else {
                // Ask for content again so a later tap can show it.
                offerwallPlacement.requestContent();
                showToast(R.string.error_message_offerwall_no_content);
            }
        }
    };

    /**
     * Fresh content is fetched after each dismissal; the other events need nothing here.
     */
    private final TJPlacementListener placementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            // Failures are only logged; the next tap on the Tapjoy row requests again.
            Log.d(TAG, "onRequestFailure: " + tjError);
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            // Asks for new content so the next tap on the row can find some ready.
            tjPlacement.requestContent();
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {
        }

        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {
        }
    };

    private final View.OnClickListener onClickSupersonic = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Availability is read fresh at each tap, so the toast appears only when nothing can
            // be offered at that moment.
            Supersonic supersonicAgent = SupersonicFactory.getInstance();
            if (supersonicAgent.isOfferwallAvailable()) {
                supersonicAgent.showOfferwall();
            } else {
                showToast(R.string.error_message_offerwall_no_content);
            }
        }
    };
}
