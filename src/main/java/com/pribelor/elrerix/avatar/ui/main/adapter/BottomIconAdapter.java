/*
 * Draws a bottom bar of category icons. Each icon's drawable is looked up by the name stored in
 * its CategoryInfo. Every item is one seventh of the screen width, whatever the item count. The
 * selected item is marked through the ImageView's selected state. setSelectedPosition ignores
 * position 0.
 */
package com.pribelor.elrerix.avatar.ui.main.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.util.ResourceUtil;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.utils.ScreenUtil;

public class BottomIconAdapter extends BaseRecyclerAdapter {

    /**
     * Starts at 1, so the second item is selected at first.
     */
    private int selectedPosition = 1;
    private int itemWidth;

    @Override
    public void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BottomIconViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BottomIconAdapter(Context context) {
        super(context);
        // Computed once at construction, for example 1080 px / 7 gives 154 px, so seven items span
        // the screen.
        itemWidth = ScreenUtil.getInstance(App.getInstance()).getScreenWidth() / 7;
    }

    public void bindHolder(BottomIconViewHolder holder, int position) {
        if (holder != null) {
            CategoryInfo info = (CategoryInfo) mDataSource.get(position);
            // Toggles the view's selected state, letting state-dependent drawables show the
            // highlight.
            holder.iconView.setSelected(selectedPosition == position);
            int iconResId = ResourceUtil.getDrawableId(mContext, info.icon);
            // A zero id means no drawable was resolved. The image is then left as is, so a
            // recycled view keeps its last icon.
            if (iconResId != 0) {
                Drawable drawable = mContext.getResources().getDrawable(iconResId);
                holder.iconView.setImageDrawable(drawable);

            }
        }
    }

    public BottomIconViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.main_bottom_bar_item, parent, false);
        // -1 is MATCH_PARENT, so the item fills the bar's height.
        view.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, -1));
        return new BottomIconViewHolder(view);
    }

    class BottomIconViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;

        BottomIconViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.main_bottom_btn);
        }
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setSelectedPosition(int selectedPosition) {
        // A request for position 0 is ignored without a rebind, so selection can never move to the
        // first item through this method.
        if (selectedPosition != 0) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }
    }
}
