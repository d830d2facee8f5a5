/*
 * Keeps an inflater made from the context and a reference to the list. setDataSource stores that
 * list itself and refreshes the view, so later edits to it show after notifyDataSetChanged.
 */
package com.prirara.basic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a typed list; subclasses write getView.
 */
public abstract class BaseAbsAdapter<T> extends BaseAdapter {
    protected LayoutInflater mInflater;
    protected List<T> mDataSource;

    public BaseAbsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setDataSource(List<T> dataSource) {
        mDataSource = dataSource;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSource == null ? 0 : mDataSource.size();
    }

    @Override
    public T getItem(int position) {
        // Assumes setDataSource has run; with no list, getCount reports 0.
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
