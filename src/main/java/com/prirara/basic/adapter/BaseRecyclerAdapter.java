/*
 * The RecyclerView counterpart of BaseAbsAdapter, over an untyped list. onBindViewHolder attaches
 * a new click listener to the item view on every bind and then delegates to onBindViewHolderEx, so
 * subclasses bind data without handling taps. A null list counts as zero items.
 */
package com.prirara.basic.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/**
 * RecyclerView adapter over a raw list. Subclasses create the holders and bind them in
 * onBindViewHolderEx; a tap on an item view reports its position to the ItemClickListener.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List mDataSource;
    private ItemClickListener mItemClickListener;

    public BaseRecyclerAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public abstract void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position);

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The listener field is read at tap time, so a listener set after binding still fires.
        // getAdapterPosition gives the current position rather than the one at bind time, and
        // returns RecyclerView.NO_POSITION when the holder no longer has one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClickListener(holder.getAdapterPosition());
                }
            }
        });
        onBindViewHolderEx(holder, position);
    }

    @Override
    public int getItemCount() {
        return mDataSource == null ? 0 : mDataSource.size();
    }

    public void setDataSource(List dataSource) {
        mDataSource = dataSource;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClickListener(int position);
    }
}
