/*
 * Draws a row of numbered adjustment steps. Position 0 shows a forbidden icon instead of a number,
 * and the selected position shows a selection ring. A dimmed mode fades the icon and number to 30%
 * alpha and never shows the ring. Items split the screen width equally. Callers drive the look
 * through setDimmed and setSelectedPosition, and each of these rebinds every item.
 */
package com.pribelor.elrerix.avatar.ui.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.utils.ScreenUtil;

public class AdjustItemAdapter extends BaseRecyclerAdapter{

    /**
     * When true, bindHolder fades the forbidden icon and the number and hides the selection icon,
     * whatever selectedPosition holds.
     */
    private boolean dimmed;
    /**
     * Starts at 1, so the first numbered step is highlighted before any call to
     * setSelectedPosition.
     */
    private int selectedPosition = 1;

    @Override
    public void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AdjustViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AdjustItemAdapter(Context context) {
        super(context);
    }

    /**
     * Holders are recycled, so each branch sets visibility and images explicitly rather than
     * trusting earlier state. For example, undimmed with selectedPosition 3, position 3 hides the
     * icon and the number and shows the ring with the second image, while position 2 shows only
     * its number.
     */
    public void bindHolder(AdjustViewHolder holder, int position) {
        if (holder != null) {
            if(dimmed) {
                holder.forbadeIcon.setAlpha(0.3f);
                holder.positionText.setAlpha(0.3f);
                // The ring is hidden before the position check, so no item looks selected while
                // dimmed.
                holder.selectedIcon.setVisibility(View.GONE);
                if(position == 0){
                    holder.positionText.setVisibility(View.GONE);
                    holder.forbadeIcon.setVisibility(View.VISIBLE);
                    holder.selectedIcon.setVisibility(View.GONE);

                }else{
                    holder.positionText.setVisibility(View.VISIBLE);
                    holder.forbadeIcon.setVisibility(View.GONE);

                }
            }else {
                holder.forbadeIcon.setAlpha(1.f);
                holder.positionText.setAlpha(1f);
                // This is the default ring image; non-zero positions overwrite it below, so only
                // position 0 keeps this one.
                holder.selectedIcon.setImageResource(R.mipmap.home_round_selected_ic1);
                if (position == 0) {
                    holder.forbadeIcon.setVisibility(View.VISIBLE);
                    holder.positionText.setVisibility(View.GONE);
                    holder.selectedIcon.setVisibility(View.GONE);
                    // Resets to the white image first, so a recycled holder that was showing the
                    // green selected image does not keep it.
                    holder.forbadeIcon.setImageResource(R.mipmap.white_forbade_ic);
                    if(selectedPosition == position){
                        holder.forbadeIcon.setImageResource(R.mipmap.green_forbade_ic);
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.selectedIcon.setImageResource(R.mipmap.home_round_selected_ic2);
                    holder.forbadeIcon.setVisibility(View.GONE);
                    holder.positionText.setVisibility(View.VISIBLE);
                    holder.forbadeIcon.setImageResource(R.mipmap.white_forbade_ic);
                    if(selectedPosition == position){
                        holder.forbadeIcon.setVisibility(View.GONE);
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                        holder.positionText.setVisibility(View.GONE);
                    }else{
                        holder.selectedIcon.setVisibility(View.GONE);
                    }
                }
            }
            // The number text is set even when hidden, so it always matches the position, for
            // example "3" at position 3.
            holder.positionText.setText(String.valueOf(position));
        }
    }

    public AdjustViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.home_adjust_item, parent, false);
        // Each item gets the screen width divided by the item count, for example 1080 px over 6
        // items gives 180 px each; integer division drops any remainder pixels.
        int itemWidth = ScreenUtil.getInstance(App.getInstance()).getScreenWidth()/mDataSource.size();
        view.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
        return new AdjustViewHolder(view);
    }


    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
        notifyDataSetChanged();
    }

    public boolean isDimmed() {
        return dimmed;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    class AdjustViewHolder extends RecyclerView.ViewHolder {
        private ImageView forbadeIcon;
        private TextView positionText;
        private ImageView selectedIcon;

        AdjustViewHolder(View itemView) {
            super(itemView);
            forbadeIcon = (ImageView) itemView.findViewById(R.id.forbade_iv);
            positionText = (TextView) itemView.findViewById(R.id.pos_tv);
            selectedIcon = (ImageView)itemView.findViewById(R.id.selected_iv);
        }
    }
}
