/*
 * Draws a row of filter thumbnails, five per screen width. Position 0 is the original-image item,
 * with a fixed label and a built-in drawable. Other positions read their name and thumbnail file
 * from the item's thumbnailList at index position - 1 when its download state is local. Otherwise
 * they fall back to defaultImagePath or the circular placeholder. A selection icon marks the
 * chosen item.
 */
package com.pribelor.elrerix.avatar.ui.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.widget.OvalView;
import com.bumptech.glide.Glide;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.basic.utils.DisplayUtil;
import com.prirara.basic.utils.ScreenUtil;

import java.io.File;

public class FilterAdapter extends BaseRecyclerAdapter{

    /**
     * Defaults to 0, so the original-image item starts selected.
     */
    private int selectedPosition = 0;
    /**
     * A file path stored as given and used when an item has no usable thumbnail.
     */
    private String defaultImagePath;

    @Override
    public void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position) {
        bindHolder((FilterViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FilterAdapter(Context context) {
        super(context);
    }

    public void bindHolder(FilterViewHolder holder, int position) {
        if (holder != null) {
            // Each bind first hides the name, and only the original item and a found local
            // thumbnail show it again. This keeps recycled holders from showing stale names.
            holder.nameText.setVisibility(View.INVISIBLE);
            holder.ovalView.setVisibility(View.VISIBLE);
            StoreInfo storeInfo = (StoreInfo) mDataSource.get(position);
            if(position == 0){
                DisplayUtil.dip2px(mContext, 3);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText("原图");
                // No real source is given; the view relies on the built-in placeholder drawable.
                Glide.with(App.getInstance())
                        .load("")
                        .centerCrop()
                        .placeholder(R.drawable.yuantu)
                        .into(holder.contentIcon);
                holder.selectedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            }else{
                holder.contentIcon.setPadding(0,0,0,0);
                switch (storeInfo.downloadState){
                    case StoreInfo.STORE_DOWNLOAD_LOCAL:
                        // The thumbnail index is position - 1 because position 0 is the original.
                        // A size of at least position keeps that index in range; for example,
                        // position 3 needs at least 3 entries and reads index 2.
                        if(!CollectionUtil.isEmpty(storeInfo.thumbnailList) && storeInfo.thumbnailList.size() >= position) {
                            File file = new File(storeInfo.thumbnailList.get(position -1).path);
                                   holder.nameText.setVisibility(View.VISIBLE);
                                   holder.nameText.setText(storeInfo.thumbnailList.get(position -1).name);
                            Glide.with(App.getInstance())
                                    .load(file)
                                    .placeholder(R.mipmap.default_circle_ic)
                                    .centerCrop()
                                    .into(holder.contentIcon);
                        }
                        else {
                            // This fallback image is shown without a name, since the name stays
                            // hidden.
                            if(!TextUtils.isEmpty(defaultImagePath)) {
                                File file = new File(defaultImagePath);
                                Glide.with(App.getInstance())
                                        .load(file)
                                        .placeholder(R.mipmap.default_circle_ic)
                                        .centerCrop()
                                        .into(holder.contentIcon);
                            }else{
                                Glide.with(App.getInstance())
                                        .load("")
                                        .placeholder(R.mipmap.default_circle_ic)
                                        .centerCrop()
                                        .into(holder.contentIcon);
                            }
                        }
                        break;

                    // Any other download state gets only the placeholder, with the name hidden.
                    default:
                        Glide.with(App.getInstance())
                                     .load("")
                                     .placeholder(R.mipmap.default_circle_ic)
                                     .centerCrop()
                                     .into(holder.contentIcon);
                }
                holder.selectedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            }
        }
    }

    public FilterViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.main_filter_fragment_item, parent, false);
        // A fixed fifth of the screen width, for example 1080 px / 5 gives 216 px, whatever the
        // item count.
        int width = ScreenUtil.getInstance(App.getInstance()).getScreenWidth()/5;
        view.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT));
        return new FilterViewHolder(view);
    }

    /**
     * This does not notify the adapter, so the new path takes effect only on the next bind.
     */
    public void setDefaultImagePath(String imagePath){
        this.defaultImagePath = imagePath;
    }

    protected class FilterViewHolder extends RecyclerView.ViewHolder{

        private OvalView ovalView;
        private ImageView contentIcon;
        private ImageView selectedIcon;
        private TextView nameText;

        public FilterViewHolder(View itemView) {
            super(itemView);
            ovalView = (OvalView) itemView.findViewById(R.id.ovalView);
            contentIcon = (ImageView) itemView.findViewById(R.id.main_bottom_btn);
            selectedIcon = (ImageView) itemView.findViewById(R.id.selected_iv);
            nameText = (TextView) itemView.findViewById(R.id.name_tv);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
