package com.evnetro.adapters.holders;

import android.view.View;

/**
 * Base for holders of ListView rows: keeps the row view, as RecyclerView.ViewHolder does.
 */
public class ListViewHolder {

    public final View itemView;

    public ListViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
