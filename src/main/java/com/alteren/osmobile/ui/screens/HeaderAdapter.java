package com.alteren.osmobile.ui.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alteren.osmobile.R;
import com.alteren.osmobile.TaskListMapAdapter.OnDataSelected;

import java.util.List;

/**
 * List adapter whose position 0 is a header row with getHeaderTitle(). Item rows start at
 * position 1, so subclasses read items.get(position - 1).
 */
public abstract class HeaderAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    protected Context context;
    protected OnDataSelected onDataSelected;
    protected List<T> items;

    public HeaderAdapter(Context context, OnDataSelected onDataSelected, List<T> items) {
        this.context = context;
        this.onDataSelected = onDataSelected;
        this.items = items;
    }

    public abstract RecyclerView.ViewHolder onCreateViewHolderItem(ViewGroup parent, int viewType);

    public abstract void onBindViewHolderItem(RecyclerView.ViewHolder holder, int position);

    public abstract String getHeaderTitle();

    public abstract T getItem(int position);

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.text_view, parent, false)) {};
        }
        return onCreateViewHolderItem(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            ((TextView) holder.itemView).setText(getHeaderTitle());
        } else {
            onBindViewHolderItem(holder, position);
        }
    }
}
