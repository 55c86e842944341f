/*
 * Shows a list of partner rows for earning minutes, one row per enabled partner, in the order the
 * partners were switched on. The setShow methods add or remove a partner's type constant in
 * availableHeaders and refresh the list; getItemCount and getItemViewType read that list, so the
 * view type at a position is the constant stored there. onCreateViewHolder pairs each type with
 * the click listener given to the constructor, and onBindViewHolder sets the logo, text and color
 * for that type.
 */
package com.evnetro.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evnetro.R;
import com.evnetro.adapters.holders.PartnerItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the Win minutes options
 */
public class WinMinutesAdapter extends RecyclerView.Adapter {

    /**
     * The negative constants serve both as view types and as the entries stored in
     * availableHeaders, so they must stay distinct for the switch statements to tell rows apart.
     */
    public static final int ITEM_TYPE_SURVEY = -1;
    public static final int ITEM_TYPE_TAPJOY = -3;
    public static final int ITEM_TYPE_FYBER = -4;
    public static final int ITEM_TYPE_SUPERSONIC = -5;

    /**
     * Each listener is attached when a holder is created for its type, so a holder's listener
     * always matches its view type.
     */
    private final View.OnClickListener onClickStartSurvey;
    private final View.OnClickListener onClickTapjoy;
    private final View.OnClickListener onClickFyber;
    private final View.OnClickListener onClickSupersonic;

    /**
     * Holds the item types for the elements that are shown
     */
    private final List<Integer> availableHeaders;

    public WinMinutesAdapter(View.OnClickListener onClickStartSurvey,
                             View.OnClickListener onClickTapjoy,
                             View.OnClickListener onClickFyber,
                             View.OnClickListener onClickSupersonic){
        this.onClickStartSurvey = onClickStartSurvey;
        this.onClickTapjoy = onClickTapjoy;
        this.onClickFyber = onClickFyber;
        this.onClickSupersonic = onClickSupersonic;
        // Starts empty, so no row shows until a setShow method is called with true.
        availableHeaders = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the list fall back to the base type, which matches none of the partner
        // constants, so onBindViewHolder leaves such a holder unbound.
        return position < availableHeaders.size() ? availableHeaders.get(position) : super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case ITEM_TYPE_SURVEY:
                return new PartnerItemViewHolder(parent, onClickStartSurvey);
            case ITEM_TYPE_TAPJOY:
                return new PartnerItemViewHolder(parent, onClickTapjoy);
            case ITEM_TYPE_FYBER:
                return new PartnerItemViewHolder(parent, onClickFyber);
            case ITEM_TYPE_SUPERSONIC:
                return new PartnerItemViewHolder(parent, onClickSupersonic);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Strings are resolved through the holder's view context, because the adapter keeps no
        // context of its own.
        final Context context = holder.itemView.getContext();

        switch (getItemViewType(position)) {
            case ITEM_TYPE_SURVEY:
                ((PartnerItemViewHolder)holder).bind(R.drawable.logo_pollfish,
                        context.getString(R.string.title_minutes_earn_survey), R.color.blue);
                break;

            // The partner rows insert the partner's name into the shared partner_message format,
            // while the survey row uses its own title string.
            case ITEM_TYPE_TAPJOY:
                ((PartnerItemViewHolder)holder).bind(R.drawable.tapjoy_logo,
                        context.getString(R.string.partner_message, "Tapjoy"), R.color.red);
                break;
            case ITEM_TYPE_FYBER:
                ((PartnerItemViewHolder)holder).bind(R.drawable.fyber_logo,
                        context.getString(R.string.partner_message, "Fyber"), R.color.light_blue);
                break;
            case ITEM_TYPE_SUPERSONIC:
                ((PartnerItemViewHolder)holder).bind(R.drawable.supersonic_logo,
                        context.getString(R.string.partner_message, "Supersonic"), R.color.light_gray);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return availableHeaders.size();
    }

    /**
     * Show the Pollfish start survey button
     * @param shouldShow true to show
     */
    public void setShowSurvey(boolean shouldShow){
        toggleItemType(shouldShow, ITEM_TYPE_SURVEY);
    }

    public void setShowTapjoy(boolean shouldShow){
        toggleItemType(shouldShow, ITEM_TYPE_TAPJOY);
    }

    public void setShowFyber(boolean shouldShow){
        toggleItemType(shouldShow, ITEM_TYPE_FYBER);
    }

    public void setShowSupersonic(boolean shouldShow){
        toggleItemType(shouldShow, ITEM_TYPE_SUPERSONIC);
    }

    /**
     * Add or remove an element in the list of header
     * @param shouldShow true to add, false to remove
     * @param itemType the type of element to add or remove
     */
    private void toggleItemType(boolean shouldShow, Integer itemType){
        // The contains check keeps each type at most once, so calling a setShow method twice with
        // true does not add a second row.
        if(shouldShow && !availableHeaders.contains(itemType)){
            Log.d("debug_sam", itemType + " : " + shouldShow);
            availableHeaders.add(itemType);
        }else if(!shouldShow){
            // itemType is an Integer, so this calls List.remove(Object) and removes the matching
            // value; an int here would pick remove(int) and treat -3 as an index. Removing a type
            // that is absent changes nothing.
            availableHeaders.remove(itemType);
        }
        // Refreshes the whole list on every call, even when the list did not change.
        notifyDataSetChanged();
    }

}
