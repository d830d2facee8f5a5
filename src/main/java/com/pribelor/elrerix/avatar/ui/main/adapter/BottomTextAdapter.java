/*
 * Draws a bottom bar of text labels. Position 0 gets one fixed label and every other position gets
 * a second fixed label. A selected position is stored and exposed, and setting it rebinds every
 * item.
 */
package com.pribelor.elrerix.avatar.ui.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.prirara.basic.adapter.BaseRecyclerAdapter;

public class BottomTextAdapter extends BaseRecyclerAdapter {

    /**
     * Starts at 0, the first label.
     */
    private int selectedPosition = 0;

    @Override
    public void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BottomTextViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BottomTextAdapter(Context context) {
        super(context);
    }

    /**
     * The label depends only on the position, not on the data source items; any position past 0
     * gets the second label.
     */
    public void bindHolder(BottomTextViewHolder holder, int position) {
        if (holder != null) {
            if(position == 0){
                holder.labelText.setText("美肤");
            }else{
                holder.labelText.setText("美颜");
            }
        }
    }

    public BottomTextViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflates the same item layout as the icon bar and reads its tv_modify_face TextView.
        View view = mInflater.inflate(R.layout.main_bottom_bar_item, parent, false);
        return new BottomTextViewHolder(view);
    }

    class BottomTextViewHolder extends RecyclerView.ViewHolder {

        private TextView labelText;

        BottomTextViewHolder(View itemView) {
            super(itemView);
            labelText = (TextView) itemView.findViewById(R.id.tv_modify_face);
        }
    }


    public int getSelectedPosition() {
        return selectedPosition;
    }


    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
