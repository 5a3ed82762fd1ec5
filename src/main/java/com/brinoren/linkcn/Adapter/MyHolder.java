package com.brinoren.linkcn.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A plain view holder that only wraps the row view, for adapters that cache no child views.
 */
public class MyHolder extends RecyclerView.ViewHolder {
    public MyHolder(View itemView) {
        super(itemView);
    }
}
