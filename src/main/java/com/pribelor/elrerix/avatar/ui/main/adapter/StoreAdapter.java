/*
 * Backs an adapter view of store items, reusing row views through a holder kept in each view's
 * tag. Position 0 always shows the placeholder, centered. Other positions choose their preview
 * from the item's download state. A local state uses the thumbnail file at thumbnailList[position
 * - 1] or the default image. Normal, running and success states load the note's thumbnail, with a
 * download icon for normal and a loading bar for running. The item at selectedPosition shows a
 * selection icon.
 */
package com.pribelor.elrerix.avatar.ui.main.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.bumptech.glide.Glide;
import com.prirara.basic.adapter.BaseAbsAdapter;
import com.prirara.basic.utils.CollectionUtil;

import java.io.File;

public class StoreAdapter extends BaseAbsAdapter<StoreInfo>{

    /**
     * Defaults to 0, so the first item starts selected.
     */
    private int selectedPosition;
    private String defaultImagePath;

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    public void setDefaultImagePath(String imagePath){
        // The given path is passed through App.findResource before storing, and the result is
        // later used as a file path. No rebind is triggered.
        this.defaultImagePath = App.getInstance().findResource(imagePath);
    }

    public StoreAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StoreViewHolder holder;
        // On first use the views are looked up once and stored in the tag; recycled rows read them
        // back from the tag instead.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.main_content_fragment_item, null);
            holder = new StoreViewHolder();
            holder.previewImage = (ImageView) convertView.findViewById(R.id.content_image);
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_iv);
            holder.downloadIcon = (ImageView) convertView.findViewById(R.id.download_iv);
            holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.loading_progressBar);
            convertView.setTag(holder);
        }else{
            holder = (StoreViewHolder) convertView.getTag();
        }
        StoreInfo storeInfo = mDataSource.get(position);
        // Both indicators are hidden on every call. Only the normal and running states turn one
        // back on, so recycled rows do not keep stale indicators.
        holder.loadingBar.setVisibility(View.GONE);
        holder.downloadIcon.setVisibility(View.GONE);
        if(position == 0){
            // Position 0 uses CENTER scaling for its placeholder, while other items use
            // CENTER_CROP.
            holder.previewImage.setScaleType(ImageView.ScaleType.CENTER);
            Glide.with(App.getInstance())
                    .load("")
                    .centerCrop()
                    .placeholder(R.mipmap.default_circle_ic)
                    .into(holder.previewImage);
        }else{
            holder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if(storeInfo.note != null) {
                // A state not listed here skips every load, so a recycled row keeps its previous
                // image.
                switch (storeInfo.downloadState) {
                    case StoreInfo.STORE_DOWNLOAD_LOCAL:
                        // The index is position - 1 because position 0 is the placeholder item. A
                        // size of at least position keeps it in range; for example, position 2
                        // needs two entries and reads index 1.
                        if(!CollectionUtil.isEmpty(storeInfo.thumbnailList) && storeInfo.thumbnailList.size() >= position) {
                            File file = new File(storeInfo.thumbnailList.get(position -1).path);
                            Glide.with(App.getInstance())
                                    .load(file)
                                    .placeholder(R.mipmap.default_circle_ic)
                                    .centerCrop()
                                    .into(holder.previewImage);
                        }else {
                            if(!TextUtils.isEmpty(defaultImagePath)) {
                                File file = new File(defaultImagePath);
                                Glide.with(App.getInstance())
                                        .load(file)
                                        .placeholder(R.mipmap.default_circle_ic)
                                        .centerCrop()
                                        .into(holder.previewImage);
                            }else{
                                Glide.with(App.getInstance())
                                        .load("")
                                        .placeholder(R.mipmap.default_circle_ic)
                                        .centerCrop()
                                        .into(holder.previewImage);
                            }
                        }
                        break;
                    // The item is not yet downloaded: its thumbnail is shown with the download
                    // icon.
                    case StoreInfo.STATE_DOWNLOAD_NORMAL:
                        Glide.with(App.getInstance())
                                .load(storeInfo.note.getThumbnail())
                                .placeholder(R.mipmap.default_circle_ic)
                                .centerCrop()
                                .into(holder.previewImage);
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        break;
                    case StoreInfo.STORE_DOWNLOAD_SUCCESS:
                        Glide.with(App.getInstance())
                                .load(storeInfo.note.getThumbnail())
                                .placeholder(R.mipmap.default_circle_ic)
                                .centerCrop()
                                .into(holder.previewImage);
                        break;
                    // A download in progress shows the thumbnail with the loading bar over it.
                    case StoreInfo.STORE_DOWNLOAD_RUNING:
                        Glide.with(App.getInstance())
                                .load(storeInfo.note.getThumbnail())
                                .placeholder(R.mipmap.default_circle_ic)
                                .centerCrop()
                                .into(holder.previewImage);
                        holder.loadingBar.setVisibility(View.VISIBLE);
                        break;
                }
            }else{
                // Items without a note get only the placeholder, whatever their download state.
                Glide.with(App.getInstance())
                        .load("")
                        .placeholder(R.mipmap.default_circle_ic)
                        .centerCrop()
                        .into(holder.previewImage);
            }
        }

        // Applied to every position, including 0, and reset on recycled rows.
        holder.selectedIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Holds the row's views so getView looks them up once per inflated row.
     */
    private class StoreViewHolder{
        private ImageView previewImage;
        private ImageView selectedIcon;
        private ProgressBar loadingBar;
        private ImageView downloadIcon;
    }
}
