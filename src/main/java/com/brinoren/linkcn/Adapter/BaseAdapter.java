/*
 * Holds the row items in one private list and leaves views to subclasses. onCreateViewHolder
 * forwards to createHolder, and onBindViewHolder forwards to bindHolder with the item at the bound
 * position.
 */
package com.brinoren.linkcn.Adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of T; subclasses make and fill the rows.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owned by the adapter. addAll copies the elements in, so later changes to the caller's list
     * do not show here.
     */
    private final List<T> list = new ArrayList<>();

    public void addData(List<T> data) {
        list.addAll(data);
        // Redraws every row, not only the appended range.
        notifyDataSetChanged();
    }

    public void refreshList(List<T> data) {
        // Clearing first turns this into a replacement. addData then notifies once for both steps.
        list.clear();
        addData(data);
    }

    public abstract RecyclerView.ViewHolder createHolder(ViewGroup parent, int viewType);

    public abstract void bindHolder(RecyclerView.ViewHolder holder, int position, T item);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position must be below getItemCount, which is the size of this list.
        bindHolder(holder, position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
