/*
 * Builds feed ad list rows entirely in code and fills them from AdItem entries. buildHolder calls
 * createItemViews, which returns the new views in a SparseArray under fixed integer keys.
 * buildHolder copies those views into a FeedAdViewHolder, and bindItem later writes one item's
 * data into the holder. The adapter also serves as the ImageDisplayer for each row image, so a
 * failed image load comes back through report and reaches the FeedAdListener as an AdError. Image
 * errors are delivered only if setListener has been called before the failure.
 */
package com.mitenor.adslib.business.ads.feed.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.feed.listener.FeedAdListener;
import com.mitenor.adslib.business.ads.feed.model.AdItem;
import com.mitenor.adslib.business.install.ButtonBackgroundFactory;
import com.mitenor.adslib.business.install.UiColors;
import com.mitenor.adslib.business.widget.adapter.BaseListAdapter;
import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.util.ViewUtils;

import java.util.List;

public class FeedAdAdapter extends BaseListAdapter<FeedAdAdapter.FeedAdViewHolder> implements ImageDisplayer {

    /**
     * Read only by report; while it is null, image load failures are dropped silently.
     */
    private FeedAdListener listener;

    public FeedAdAdapter(List<AdItem> items) {
        super(items);
    }

    public FeedAdAdapter(AdItem[] items) {
        super(items);
    }

    // keys: 99 item root, 100 image, 101 title, 102 description, 103 action button
    private SparseArray<View> createItemViews(Context context) {
        // Capacity 5 matches the five keys stored below, so the array does not need to grow.
        SparseArray<View> viewSparseArray = new SparseArray<>(5);
        int padding_v_px = DensityUtils.dp2px(context, 20);


        // A LinearLayout's default orientation is horizontal, so the image, the text column and
        // the button sit side by side.
        LinearLayout listItem = new LinearLayout(context);
        // The row is the view handed to the list, so it carries AbsListView.LayoutParams; its
        // children use LinearLayout.LayoutParams because their parent is this LinearLayout.
        AbsListView.LayoutParams rlParam = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listItem.setLayoutParams(rlParam);
        listItem.setPadding(0, padding_v_px, 0, padding_v_px);
        viewSparseArray.put(99, listItem);


        int img_margin_px = DensityUtils.dp2px(context, 10);
        int imgViewSideLength = DensityUtils.dp2px(context, 50);

        ImageView image = new ImageView(context);
        // Gives a square 50dp image with a 10dp gap on its right before the text column.
        LinearLayout.LayoutParams iParam = new LinearLayout.LayoutParams(imgViewSideLength, imgViewSideLength);
        iParam.setMargins(0, 0, img_margin_px, 0);
        image.setLayoutParams(iParam);
        // FIT_XY stretches images of any aspect ratio to fill the square, so rows keep the same
        // height.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        listItem.addView(image);
        viewSparseArray.put(100, image);

        LinearLayout desContainer = new LinearLayout(context);
        // Width 0 with weight 1 gives the text column all the width left after the image and the
        // fixed-size button, so long text is ellipsized instead of pushing the button out of the
        // row.
        LinearLayout.LayoutParams desContainerParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        desContainerParam.weight = 1;
        desContainer.setLayoutParams(desContainerParam);
        desContainer.setOrientation(LinearLayout.VERTICAL);
        listItem.addView(desContainer);

        TextView title = new TextView(context);
        LinearLayout.LayoutParams tParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(tParam);
        title.setTextSize(15);
        // Together with END ellipsizing, a long title is cut to one line ending in an ellipsis.
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.parseColor("#282828"));

        desContainer.addView(title);
        viewSparseArray.put(101, title);

        TextView des = new TextView(context);
        LinearLayout.LayoutParams dParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        des.setLayoutParams(dParam);
        // Descriptions longer than three lines are truncated with an ellipsis at the end.
        des.setMaxLines(3);
        des.setEllipsize(TextUtils.TruncateAt.END);
        des.setTextSize(12);
        desContainer.addView(des);
        viewSparseArray.put(102, des);

        int action_width = DensityUtils.dp2px(context, 50);
        int action_height = DensityUtils.dp2px(context, 25);

        TextView action = new TextView(context);
        LinearLayout.LayoutParams actionLayoutParam = new LinearLayout.LayoutParams(action_width, action_height);
        // The button has a fixed 50x25dp size and is centred vertically within the row, whatever
        // the height of the text column.
        actionLayoutParam.gravity = Gravity.CENTER_VERTICAL;
        action.setLayoutParams(actionLayoutParam);
        action.setGravity(Gravity.CENTER);
        action.setTextColor(UiColors.PRIMARY_BLUE);
        ViewUtils.setBackground(action, ButtonBackgroundFactory.createBackground(context));
        listItem.addView(action);
        viewSparseArray.put(103, action);
        return viewSparseArray;
    }

    @Override
    public Bitmap cacheBitmap(String url, Bitmap bitmap) {
        return bitmap;
    }


    /**
     * Holds the four child views so bindItem can reach them without searching the view tree;
     * buildHolder sets these fields after construction, not the constructor.
     */
    static class FeedAdViewHolder extends BaseListAdapter.ViewHolder {

        private ImageView image;
        private TextView title;
        private TextView description;
        private TextView action;


        public FeedAdViewHolder(View itemView) {
            super(itemView);
        }
    }


    @Override
    protected FeedAdViewHolder buildHolder(LayoutInflater inflater, int viewType, ViewGroup parent) {
        // Each holder gets a fresh set of views, created with the parent's context.
        SparseArray<View> viewSparseArray = createItemViews(parent.getContext());

        // These keys must match those used in createItemViews; a mismatched key yields null, and
        // bindItem then fails with a NullPointerException.
        View listItem = viewSparseArray.get(99);

        ImageView image = (ImageView) viewSparseArray.get(100);

        TextView title = (TextView) viewSparseArray.get(101);

        TextView description = (TextView) viewSparseArray.get(102);

        TextView action = (TextView) viewSparseArray.get(103);
        FeedAdViewHolder holder = new FeedAdViewHolder(listItem);
        holder.image = image;
        holder.title = title;
        holder.description = description;
        holder.action = action;
        return holder;
    }

    @Override
    protected void bindItem(FeedAdViewHolder holder, int position, ViewGroup parent) {
        // position indexes items directly; a null entry skips binding and leaves the views as they
        // were.
        AdItem item = items.get(position);
        if (item != null) {
            // Passing this adapter as the displayer routes load failures to report below.
            ImageManager.display(item.imageUrl, holder.image, this);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The label gets the row's list index appended; for position 2, the text is the label
            // followed by "2".
            holder.action.setText("下载" + position);
        }
    }

    /**
     * Can be set or replaced at any time, because report reads the field when each failure
     * arrives.
     */
    public void setListener(FeedAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void showOn(String url, ImageView imageView, Bitmap bitmap) {
    }

    @Override
    public void report(String url, int errorCode, String msg) {
        // The loader's errorCode is discarded: every failure becomes code 5008, with the url and
        // msg combined into the message.
        if (listener != null) {
            listener.onError(new AdError(5008, StringUtils.buildErrorMessage(url, msg)));
        }
    }

}
