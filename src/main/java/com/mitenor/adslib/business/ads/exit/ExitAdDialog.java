/*
 * Builds and runs a quit-confirmation dialog that offers a row of selectable app icons and
 * downloads the chosen ones when the user confirms. load() parses a built-in quit list, sends each
 * item's impression URLs and creates the dialog without showing it. pause() then shows that
 * dialog, and destroy() or resume() tear it down. The item list, the position-keyed check views
 * and selection flags, and the dialog itself are shared state that load() fills and destroy()
 * clears, so load() must run before pause() has anything to show. Progress is reported to an
 * optional AdEventListener, and every use of it checks for null.
 */
package com.mitenor.adslib.business.ads.exit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitenor.adslib.business.ads.common_ad.entities.AdError;
import com.mitenor.adslib.business.ads.listener.AdControl;
import com.mitenor.adslib.business.ads.listener.AdEventListener;
import com.mitenor.adslib.business.ads.quit.QuitListParser;
import com.mitenor.adslib.business.ads.quit.QuitListParser.QuitItem;
import com.mitenor.adslib.business.click.ClickEventHandler;
import com.mitenor.adslib.business.widget.CustomDialog;
import com.mitenor.adslib.business.install.UiColors;
import com.mitenor.adslib.image.ImageManager;
import com.mitenor.adslib.loader.ImageDisplayer;
import com.mitenor.adslib.util.BitmapUtil;
import com.mitenor.adslib.util.DensityUtils;
import com.mitenor.adslib.util.ShapeUtil;
import com.mitenor.adslib.util.StringUtils;
import com.mitenor.adslib.util.ShortToast;
import com.mitenor.adslib.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ExitAdDialog implements View.OnClickListener, ImageDisplayer, AdControl {

    /**
     * Held weakly so this object does not keep the Activity alive; load() reports error 2002 when
     * the Activity has already been collected.
     */
    private WeakReference<Activity> activityRef;
    private String appId;
    /**
     * Check-mark images are loaded once in the constructor, shared by every item cell and recycled
     * in resume().
     */
    private Bitmap unselectedBitmap;
    private Bitmap selectedBitmap;
    private String slotId;
    private CustomDialog dialog;
    /**
     * Items shown in the current dialog, indexed by the same position that serves as view tag and
     * SparseArray key; set in handleAds and cleared by destroy().
     */
    private List<QuitItem> adItems;
    private SparseArray<ImageView> imageViews;
    /**
     * Selection flag per item position, all true when the row is built; onClick flips them and
     * submitSelection reads them.
     */
    private SparseArray<Boolean> selectedStates;
    /**
     * Optional and may be set after construction; each use checks it for null.
     */
    private AdEventListener listener;

    public ExitAdDialog(Activity activity, String appId, String slotId) {
        activityRef = new WeakReference<>(activity);
        this.appId = appId;
        this.slotId = slotId;
        unselectedBitmap = BitmapUtil.loadAsset(activity, "images/ic_unselected.png");
        selectedBitmap = BitmapUtil.loadAsset(activity, "images/ic_selected.png");
    }

    /**
     * Builds one item cell: a 20dp check image that starts selected, and a 56dp icon loaded
     * through ImageManager with this object as displayer. The cell is tagged with its position so
     * onClick can find its flag and its check view. Positions are list indexes starting at 0, so
     * with fewer than 1000 items they never reach the button tags 1000 and 1001.
     */
    private LinearLayout createItemView(Activity activity, int padding, final int position, QuitItem quitItem) {
        LinearLayout container = new LinearLayout(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, padding * 2, 0);
        container.setLayoutParams(lp);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);

        ImageView checkView = new ImageView(activity);
        int checkSize = DensityUtils.dp2px(activity, 20);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(checkSize, checkSize);
        checkParams.setMargins(0, 0, padding, 0);
        checkView.setLayoutParams(checkParams);
        checkView.setScaleType(ImageView.ScaleType.FIT_XY);

        checkView.setImageBitmap(selectedBitmap);
        container.addView(checkView);
        // Registering both entries for every position is what lets onClick unbox
        // selectedStates.get(position) without hitting a missing key.
        imageViews.put(position, checkView);
        selectedStates.put(position, true);


        ImageView contentImageView = new ImageView(activity);
        int iconWidth = DensityUtils.dp2px(activity, 56);
        int iconHeight = DensityUtils.dp2px(activity, 56);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconHeight);
        contentImageView.setLayoutParams(iconParams);
        contentImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        container.addView(contentImageView);
        ImageManager.display(quitItem.icon, contentImageView, this);

        container.setTag(position);
        container.setOnClickListener(this);
        return container;
    }

    /**
     * Uses the built-in quit list below instead of a network response, then passes the parsed
     * items to handleAds.
     */
    private void showDefaultList(Activity activity, String appId, String slotId) {
        // 使用内置的广告列表数据
        String response = "{\n" +
                "    \"quit_list\": [\n" +
                "        {\n" +
                "            \"icon\": \"http://files.adcdn.example/icon/2017/05/15/mAni.png\",\n" +
                "            \"url\": \"http://apps.download.example/kbs.apk\",\n" +
                "            \"impression_log_url\": [\n" +
                "                \"http://www.baidu.com\",\n" +
                "                \"http://www.sina.com\"\n" +
                "            ],\n" +
                "            \"click_log_url\": [\n" +
                "                \"http://www.baidu.com\",\n" +
                "                \"http://www.sina.com\"\n" +
                "            ]\n" +
                "        }\n" +
                "    ]\n" +
                "}";
        List<QuitItem> items = QuitListParser.parseQuitList(response);
        handleAds(activity, items);
    }

    /**
     * A null list is reported as error 5004 and nothing is built. Otherwise onAdLoaded fires, the
     * dialog is created, and onAdClosed fires right away, before pause() ever shows the dialog.
     */
    private void handleAds(Activity activity, List<QuitItem> adItems) {
        if (adItems == null) {
            if (listener != null)
                listener.onAdFailed(new AdError(5004, "ExitAD request no ads"));
            return;
        }
        if (listener != null) {
            listener.onAdLoaded();
        }
        this.adItems = adItems;
        showDialog(activity, adItems);
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * Collects the positions whose flag is true, downloads those items through ClickEventHandler
     * and tears the dialog down. For example, {0:true, 1:false, 2:true} gives [0, 2], so items 0
     * and 2 are downloaded. With nothing selected it only shows a toast and leaves the dialog
     * open.
     */
    private void submitSelection(Context context) {
        int count = selectedStates.size();
        List<Integer> selectedItems = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Boolean selected = selectedStates.valueAt(i);
            if (selected) {
                int key = selectedStates.keyAt(i);
                selectedItems.add(key);
            }
        }
        if (selectedItems.isEmpty()) {
            ShortToast.show(context, "必须选中一个");
            return;
        }
        List<QuitItem> selectedQItems = new ArrayList<>(selectedItems.size());
        for (Integer position : selectedItems) {
            selectedQItems.add(adItems.get(position));
        }
        if (!selectedQItems.isEmpty()) {
            ClickEventHandler.startDownloads(context, selectedQItems);
        }
        destroy();
    }

    /**
     * Creates the dialog but does not show it. Width is 80% of the screen, for example (int)(1080
     * * 0.8) = 864 px on a 1080 px screen, and height is a fixed 210dp. Showing the dialog fires
     * onAdClicked, and any dismissal, including one from destroy(), fires onAdLeftApp.
     */
    private void showDialog(Activity activity, List<QuitItem> adItems) {
        View contentView = createContentView(activity, adItems);
        int percent = 80;
        int w = (int) (DensityUtils.getScreenWidth(activity) * (percent / 100.0));
        int h = DensityUtils.dp2px(activity, 210);
        dialog = new CustomDialog.DialogBuilder()
                .setContentView(contentView)
                .setGravity(Gravity.CENTER)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onAdLeftApp();
                        }
                    }
                })
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onAdClicked();
                        }
                    }
                })
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .setSize(w, h)
                .create();
        // A transparent window background leaves the rounded white drawable of the content view as
        // the visible frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    private View createContentView(Activity activity, List<QuitItem> adItems) {

        int padding = DensityUtils.dp2px(activity, 15);
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setPadding(padding, padding, padding, padding);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        int cornerRadius = DensityUtils.dp2px(activity, 8);
        Drawable drawable = ShapeUtil.createRounded(cornerRadius, Color.WHITE);
        ViewUtils.setBackground(mainLayout, drawable);

        TextView title = new TextView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, padding);
        title.setLayoutParams(lp);
        title.setGravity(Gravity.CENTER);
        title.setText("确定退出吗？");
        title.setTextSize(18);
        title.setTextColor(Color.BLACK);
        mainLayout.addView(title);


        TextView sub = new TextView(activity);
        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subParams.setMargins(0, 0, 0, padding);
        sub.setLayoutParams(lp);
        sub.setGravity(Gravity.CENTER);
        sub.setText("猜您喜欢");
        sub.setTextSize(16);
        mainLayout.addView(sub);


        LinearLayout contentLL = new LinearLayout(activity);
        contentLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        contentLL.setOrientation(LinearLayout.HORIZONTAL);
        contentLL.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.addView(contentLL);
        // The SparseArrays are recreated here if resume() set them to null and are cleared
        // otherwise, so each build starts from empty selection state.
        int adCount = adItems.size();
        if (imageViews == null) {
            imageViews = new SparseArray<>(adCount);
        }
        imageViews.clear();
        if (selectedStates == null) {
            selectedStates = new SparseArray<>(adCount);
        }
        selectedStates.clear();
        for (int i = 0; i < adCount; i++) {
            QuitItem quitItem = adItems.get(i);
            // Impression URLs are requested as each cell is built, which happens during load(),
            // before the dialog is shown.
            ClickEventHandler.sendGetRequests(quitItem.impressionLogUrls);
            LinearLayout layout = createItemView(activity, padding, i, quitItem);
            contentLL.addView(layout);
        }

        RelativeLayout lowerRL = new RelativeLayout(activity);
        LinearLayout.LayoutParams lowerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lowerParams.setMargins(0, padding, 0, 0);
        lowerRL.setLayoutParams(lowerParams);
        mainLayout.addView(lowerRL);

        LinearLayout btnLL = new LinearLayout(activity);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        btnLL.setLayoutParams(rlp);
        btnLL.setOrientation(LinearLayout.HORIZONTAL);
        lowerRL.addView(btnLL);

        int btnW = DensityUtils.dp2px(activity, 45);
        int btnH = DensityUtils.dp2px(activity, 35);

        int color = UiColors.PRIMARY_BLUE;
        TextView cancel = new TextView(activity);
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(btnW, btnH);
        cancelLp.setMargins(0, 0, padding, 0);
        cancel.setLayoutParams(cancelLp);
        cancel.setGravity(Gravity.CENTER);
        cancel.setText("取消");
        cancel.setTextColor(color);
        // Tags 1000 and 1001 mark the cancel and confirm buttons so onClick can tell them apart
        // from item cells.
        cancel.setTag(1000);
        cancel.setOnClickListener(this);
        btnLL.addView(cancel);


        TextView sure = new TextView(activity);
        LinearLayout.LayoutParams sureLp = new LinearLayout.LayoutParams(btnW, btnH);
        sure.setLayoutParams(sureLp);
        sure.setGravity(Gravity.CENTER);
        sure.setText("确定");
        sure.setTextColor(color);
        sure.setTag(1001);
        sure.setOnClickListener(this);
        btnLL.addView(sure);

        return mainLayout;
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public Bitmap cacheBitmap(String url, Bitmap bitmap) {
        return bitmap;
    }


    @Override
    public void load() {
        // Does nothing while a dialog is on screen, so repeated loads don't stack dialogs;
        // otherwise it rebuilds everything from the built-in list.
        if (!isDialogShowing()) {
            Activity activity = activityRef.get();
            if (activity == null) {
                if (listener != null) {
                    listener.onAdFailed(new AdError(2002, "activity be recycled"));
                }
                return;
            }
            showDefaultList(activity, appId, slotId);
        }
    }

    @Override
    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void report(String url, int code, String message) {
        if (listener != null) {
            listener.onAdFailed(new AdError(5008, StringUtils.join(url, message)));
        }
    }

    @Override
    public void showOn(String url, ImageView view, Bitmap bitmap) {

    }

    @Override
    public void pause() {
        // Shows only a dialog that load() has built and that is not yet visible; before load() or
        // after destroy() the dialog is null and this does nothing.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void resume() {
        // Tears down the dialog, recycles both check bitmaps and drops the SparseArrays;
        // createContentView recreates the arrays if load() runs again.
        destroy();
        BitmapUtil.recycle(unselectedBitmap);
        BitmapUtil.recycle(selectedBitmap);
        imageViews = null;
        selectedStates = null;
    }

    @Override
    public void destroy() {
        // All cleanup depends on the dialog being visible. A dialog that was built but never shown
        // keeps its state, and the next load() replaces it.
        if (isDialogShowing()) {
            imageViews.clear();
            selectedStates.clear();
            adItems.clear();
            adItems = null;
            // dismiss() triggers the onDismiss callback, so onAdLeftApp fires from here as well as
            // when the user cancels.
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            // 1000: 取消, 1001: 确定, 其余为广告的序号
            Integer position = (Integer) tag;
            if (position == 1000) {
                destroy();
            } else if (position == 1001) {
                submitSelection(v.getContext());
            } else {
                // Toggles the tapped item. For example, item 0 starts true; one tap stores false
                // and shows the unselected image, and a second tap restores the selected state.
                Boolean selected = selectedStates.get(position);
                selectedStates.put(position, !selected);
                imageViews.get(position).setImageBitmap(selectedStates.get(position)
                        ? selectedBitmap : unselectedBitmap);
            }
        }
    }
}
