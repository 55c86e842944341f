package com.evnetro.adapters.holders;

import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetro.R;

/**
 * Row of a win-minutes partner: logo framed in the partner's colour and its message. A tap on the
 * row calls the listener given at creation.
 */
public class PartnerItemViewHolder extends RecyclerView.ViewHolder {

    private final ImageView imgVwLogo;
    private final TextView txtVwPartner;

    public PartnerItemViewHolder(ViewGroup parent, View.OnClickListener onClickListener) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_partner, parent, false));
        imgVwLogo = (ImageView) itemView.findViewById(R.id.img_vw_partner_logo);
        txtVwPartner = (TextView) itemView.findViewById(R.id.txt_vw_partner);
        itemView.setOnClickListener(onClickListener);
    }

    public void bind(@DrawableRes int logo, String text, @ColorRes int color) {
        imgVwLogo.setImageResource(logo);
        imgVwLogo.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), color));
        txtVwPartner.setText(text);
    }
}
