/*
 * Draws a row of numbered beauty steps. Position 0 shows a forbidden icon, and the other positions
 * show their index as text. A selected numbered item shows the selection icon and keeps its number
 * visible, tinted with a color resource instead of white. Items split the screen width equally,
 * and setSelectedPosition rebinds every item.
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

public class BeautifyItemAdapter extends BaseRecyclerAdapter{

    /**
     * Starts at 1, so the first numbered step is highlighted before any call to
     * setSelectedPosition.
     */
    private int selectedPosition = 1;

    @Override
    public void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BeautifyViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BeautifyItemAdapter(Context context) {
        super(context);
    }

    /**
     * Visibility, image and text color are all set on every bind, because a recycled holder may
     * carry the state of a previously selected item.
     */
    public void bindHolder(BeautifyViewHolder holder, int position) {
        if (holder != null) {

                if (position == 0) {
                    holder.forbadeIcon.setVisibility(View.VISIBLE);
                    holder.positionText.setVisibility(View.GONE);
                    holder.selectedIcon.setVisibility(View.GONE);
                    // Resets to the white image so a recycled holder does not keep the green
                    // selected image.
                    holder.forbadeIcon.setImageResource(R.mipmap.white_forbade_ic);
                    if(selectedPosition == position){
                        holder.forbadeIcon.setImageResource(R.mipmap.green_forbade_ic);
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.forbadeIcon.setVisibility(View.GONE);
                    holder.positionText.setVisibility(View.VISIBLE);
                    holder.forbadeIcon.setImageResource(R.mipmap.white_forbade_ic);
                    if(selectedPosition == position){
                        holder.forbadeIcon.setVisibility(View.GONE);
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                        // Unlike the forbidden item, a selected numbered item keeps its number
                        // shown and only changes its color.
                        holder.positionText.setTextColor(mContext.getResources().getColor(R.color.color_1cbbb4));
                    }else{
                        holder.selectedIcon.setVisibility(View.GONE);
                        // The white color must be restored here, or a recycled holder would keep
                        // the selected tint.
                        holder.positionText.setTextColor(mContext.getResources().getColor(R.color.white));
                    }
                }

            holder.positionText.setText(String.valueOf(position));
        }
    }

    public BeautifyViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.home_adjust_face_beautify_item, parent, false);
        // Item width is the screen width over the item count, for example 1080 px over 6 items
        // gives 180 px.
        int itemWidth = ScreenUtil.getInstance(App.getInstance()).getScreenWidth()/mDataSource.size();
        view.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
        return new BeautifyViewHolder(view);
    }


    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    class BeautifyViewHolder extends RecyclerView.ViewHolder {
        private ImageView forbadeIcon;
        private TextView positionText;
        private ImageView selectedIcon;

        BeautifyViewHolder(View itemView) {
            super(itemView);
            forbadeIcon = (ImageView) itemView.findViewById(R.id.forbade_iv);
            positionText = (TextView) itemView.findViewById(R.id.pos_tv);
            selectedIcon = (ImageView)itemView.findViewById(R.id.selected_iv);
        }
    }
}
