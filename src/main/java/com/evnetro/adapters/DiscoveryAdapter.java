package com.evnetro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnetro.R;
import com.evnetro.models.ItemDiscovery;

import java.util.ArrayList;

/**
 * Partner ads, one row each with title and description. Reads the list it was given, so the owner
 * changes that list and calls notifyDataSetChanged. A tap reports the click to the ad's API, which
 * opens the ad.
 */
public class DiscoveryAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ItemDiscovery> items;

    public DiscoveryAdapter(Context context, ArrayList<ItemDiscovery> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemDiscovery getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_discovery, parent, false);
            view.setOnClickListener(onClickItem);
        }
        ItemDiscovery item = getItem(position);
        view.setTag(item);
        ((TextView) view.findViewById(R.id.txt_vw_discovery_title)).setText(item.getAd().getAdTitle());
        ((TextView) view.findViewById(R.id.txt_vw_discovery_description)).setText(item.getAd().getAdDescription());
        return view;
    }

    private final View.OnClickListener onClickItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemDiscovery item = (ItemDiscovery) v.getTag();
            item.getApi().adClicked(item.getAd());
        }
    };
}
