package com.mitenor.adslib.business.widget.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mitenor.adslib.business.ads.feed.model.AdItem;

import java.util.Arrays;
import java.util.List;

/**
 * List adapter over AdItem rows that keeps each row's holder in the row view's tag.
 */
public abstract class BaseListAdapter<VH extends BaseListAdapter.ViewHolder> extends BaseAdapter {

    protected List<AdItem> items;

    public BaseListAdapter(List<AdItem> items) {
        this.items = items;
    }

    public BaseListAdapter(AdItem[] items) {
        this(Arrays.asList(items));
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    protected abstract VH buildHolder(LayoutInflater inflater, int viewType, ViewGroup parent);

    protected abstract void bindItem(VH holder, int position, ViewGroup parent);

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public AdItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        VH holder;
        if (convertView == null) {
            holder = buildHolder(LayoutInflater.from(parent.getContext()), getItemViewType(position), parent);
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (VH) convertView.getTag();
        }
        bindItem(holder, position, parent);
        return convertView;
    }
}
