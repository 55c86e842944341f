/*
 * Builds the plan-purchase list from Plan objects, choosing one of four row layouts by the plan's
 * name: a title, a terms-of-purchase link, a feature slider, or a purchasable plan. Plan rows
 * fetch their price asynchronously through PremiumController and report every tap to the
 * ListAdapterListener with the plan's store product id, so the purchase itself is left to the
 * listener. The slider's position lives in the count field, which its two arrow listeners change
 * and getView resets whenever it builds the slider row. getView ignores the recycled view, so each
 * call inflates a new row.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.billing.IabHelper;
import com.evnetro.billing.SkuDetails;
import com.evnetro.controllers.PremiumController;
import com.evnetro.fragments.PlansFragment;
import com.evnetro.models.Plan;
import com.evnetro.models.SlideBuyMinutes;

import java.util.ArrayList;

public class PlansAdapter extends BaseAdapter {

    private ArrayList<Plan> plans;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Receives every tap on a plan row with that plan's store product id.
     */
    private ListAdapterListener mListener;
    /**
     * One controller per adapter, used for every price lookup.
     */
    private PremiumController premiumController;
    /**
     * Slider position, held on the adapter rather than per row. A rebuilt slider row resets it to
     * 0; it goes negative when stepping back.
     */
    int count = 0;

    public PlansAdapter(Context context, ArrayList<Plan> plans, ListAdapterListener listener) {
        this.plans = plans;
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        premiumController = new PremiumController(context);

        mListener = listener;
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    @Override
    public Plan getItem(int position) {
        return plans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // A null name, or one matching none of the three PlansFragment markers, falls through to
        // type 3, a plan row.
        if(plans.get(position).getName() != null) {
            if (plans.get(position).getName().equals(PlansFragment.PLAN_TITLE))
                return 0;
            else if (plans.get(position).getName().equals(PlansFragment.TERMS_OF_PURCHASE))
                return 1;
            else if (plans.get(position).getName().equals(PlansFragment.IMAGE))
                return 2;
        }

        return 3;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 to 3, which is four types.
        return 4;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final Plan planObject = plans.get(position);
        int type = getItemViewType(position);

        final View result;

        switch (type){
            case 0:
                // Inflating with a null parent means the layout's root size attributes are not
                // applied.
                result = mInflater.inflate(R.layout.item_buy_minutes_title, null);
                TextView title = (TextView) result.findViewById(R.id.title_buy_minutes);
                // Title rows show the plan's status, since the name holds the marker that picked
                // this layout.
                title.setText(planObject.getStatus());
                break;
            case 1:
                result = mInflater.inflate(R.layout.item_buy_minutes_purchase, null);
                TextView purchase = (TextView) result.findViewById(R.id.txt_vw_terms_of_purchase);
                purchase.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens a fixed web page in whatever app handles ACTION_VIEW for it.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/en/purchase"));
                        context.startActivity(i);
                    }
                });
                break;
            case 2:
                result = mInflater.inflate(R.layout.item_why_buy_minutes, null);

                //INICIO SLIDE
                final SlideBuyMinutes[] slider;

                //CRIA SLIDES
                SlideBuyMinutes  anonymous = new SlideBuyMinutes();
                anonymous.setImage(R.drawable.products_anonymous_2x);
                anonymous.setTitle(R.string.products_anonymous_calls_title);
                anonymous.setDescription(R.string.products_anonymous_calls_message);

                SlideBuyMinutes invertedCallback = new SlideBuyMinutes();
                invertedCallback.setImage(R.drawable.products_inverted_callback_2x);
                invertedCallback.setTitle(R.string.products_inverted_callback_title);
                invertedCallback.setDescription(R.string.products_inverted_callback_message);

                SlideBuyMinutes landlineCall = new SlideBuyMinutes();
                landlineCall.setImage(R.drawable.products_landline_2x);
                landlineCall.setTitle(R.string.products_landline_calls_title);
                landlineCall.setDescription(R.string.products_landline_calls_message);

                SlideBuyMinutes multiplyMinutes = new SlideBuyMinutes();
                multiplyMinutes.setImage(R.drawable.products_multiply_2x);
                multiplyMinutes.setTitle(R.string.products_multiply_minutes_title);
                multiplyMinutes.setDescription(R.string.products_multiply_minutes_message);

                SlideBuyMinutes neverExpiringMinutes = new SlideBuyMinutes();
                neverExpiringMinutes.setImage(R.drawable.products_never_expire_2x);
                neverExpiringMinutes.setTitle(R.string.products_never_expiring_minutes_title);
                neverExpiringMinutes.setDescription(R.string.products_never_expiring_minutes_message);

                SlideBuyMinutes noRoaming = new SlideBuyMinutes();
                noRoaming.setImage(R.drawable.products_no_roaming_2x);
                noRoaming.setTitle(R.string.products_no_roaming_title);
                noRoaming.setDescription(R.string.products_no_roaming_message);

                SlideBuyMinutes worldCallQuality = new SlideBuyMinutes();
                worldCallQuality.setImage(R.drawable.products_world_2x);
                worldCallQuality.setTitle(R.string.products_high_quality_calls_title);
                worldCallQuality.setDescription(R.string.products_high_quality_calls_message);

                //ADICIONA SLIDES
                slider = new SlideBuyMinutes[] {
                        anonymous,
                        invertedCallback,
                        landlineCall,
                        multiplyMinutes,
                        neverExpiringMinutes,
                        noRoaming,
                        worldCallQuality
                };

                // Seven slides; the modulo 7 in both arrow listeners must equal slider.length, or
                // indexes will skip slides or go out of range.
                final ImageView setaInverted = (ImageView) result.findViewById(R.id.seta_inverted);
                final ImageView image = (ImageView) result.findViewById(R.id.image);
                final ImageView seta = (ImageView) result.findViewById(R.id.seta);
                final TextView txtVwTitle = (TextView) result.findViewById(R.id.title);
                final TextView txtVwDescription = (TextView) result.findViewById(R.id.description);

                // The slider starts on the first slide, and count starts there again.
                count = 0;
                image.setImageResource(anonymous.getImage());
                txtVwTitle.setText(anonymous.getTitle());
                txtVwDescription.setText(anonymous.getDescription());

                seta.setVisibility(View.VISIBLE);

                seta.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forward arrow. For non-negative count the slide is count % 7, so count 8
                        // shows slide 1.
                        count++;

                        int i;

                        // Negative counts are mapped into 1 to 7: count -1 gives 7 - 1 = 6, the
                        // last slide; count -7 gives 7 - 0 = 7, which % 7 turns into slide 0.
                        if(count < 0)
                            i = 7 - (-count % 7);
                        else
                            i = count;

                        image.setImageResource(slider[i%7].getImage());
                        txtVwTitle.setText(slider[i%7].getTitle());
                        txtVwDescription.setText(slider[i%7].getDescription());
                    }
                });

                setaInverted.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back arrow; from the first slide count becomes -1 and the view wraps to
                        // the last slide, worldCallQuality.
                        count--;

                        int i;

                        if(count < 0)
                            i = 7 - (-count % 7);
                        else
                            i = count;

                        image.setImageResource(slider[i%7].getImage());
                        txtVwTitle.setText(slider[i%7].getTitle());
                        txtVwDescription.setText(slider[i%7].getDescription());
                    }
                });
                break;
            case 3:
                result = mInflater.inflate(R.layout.item_buy_minutes, null);

                LinearLayout contentBuyMinutes = (LinearLayout) result.findViewById(R.id.content_buy_minutes);

                contentBuyMinutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the row buys the same product as the button, price and
                        // description.
                        mListener.onClickAtPlan(planObject.getStoreProductId());
                    }
                });

                Button buttonBuyMinute = (Button) result.findViewById(R.id.buttonBuyMinute);
                // The button shows only the minute count, turned into text by concatenation with
                // an empty string.
                buttonBuyMinute.setText(planObject.getMinutes()+"");

                buttonBuyMinute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClickAtPlan(planObject.getStoreProductId());
                    }
                });

                final TextView txtVwPrice = (TextView) result.findViewById(R.id.txt_vw_price);

                // The price arrives later through the callback; when details is null the price
                // view keeps its layout text. Because rows are never reused here, the callback
                // writes only into this row's price view.
                premiumController.queryPlanDetails(
                        new IabHelper.OnSkuDetailsLoadedListener() {
                            @Override
                            public void onSkuDetailsLoaded(SkuDetails details) {
                                if (details != null) {
                                    txtVwPrice.setText(details.getPrice());
                                }
                            }
                        },
                        planObject.getStoreProductId());

                txtVwPrice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClickAtPlan(planObject.getStoreProductId());
                    }
                });

                TextView txtVwMinutes = (TextView) result.findViewById(R.id.txt_vw_product_description);
                // The minute count is passed as a string argument to the
                // buy_minutes_products_description format.
                txtVwMinutes.setText(context.getString(R.string.buy_minutes_products_description, Integer.toString(planObject.getMinutes())));

                txtVwMinutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onClickAtPlan(planObject.getStoreProductId());
                    }
                });
                break;
            default:
                // Not reached, since getItemViewType returns only 0 to 3.
                result = null;
                break;
        }

        return result;
    }

    /**
     * Advances the slider position by one without updating any slide view.
     */
    private void iterateCount() {
        count++;
    }

    /**
     * Implemented by the adapter's owner; it gets the store product id of the tapped plan.
     */
    public interface ListAdapterListener {
        void onClickAtPlan(String planId);
    }
}
