/*
 * A PopupWindow configured by PopupBuilder. create() builds the popup around parentView as its
 * content and dims the host Activity by lowering its window alpha. It installs a dismiss listener
 * that restores alpha 1.0 before calling the caller's listener, and can make the back key close
 * the popup through a key listener on the content view. show() opens the popup as a drop-down
 * under the anchor view if one is set; otherwise it centres the popup on the Activity's decor
 * view. With no anchor and a context that is not an Activity, show() does nothing.
 */
package com.mitenor.adslib.business.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupPanel extends PopupWindow {

    /**
     * Kept so that show() can read the anchor and the content view's context.
     */
    private PopupBuilder builder;

    public PopupPanel(PopupBuilder builder) {
        // parentView becomes the popup's content, not the view it is shown over; the last argument
        // is the PopupWindow focusable flag.
        super(builder.parentView, builder.width, builder.height, builder.focusableInTouchMode);
        this.builder = builder;
    }

    public void show() {
        if (builder.anchorView != null) {
            this.showAsDropDown(builder.anchorView);
        } else {
            Context context = builder.parentView.getContext();
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                View decorView = activity.getWindow().getDecorView();
                this.showAtLocation(decorView, Gravity.CENTER, 0, 0);
            }
        }
    }

    public static class PopupBuilder {

        private View parentView;
        /**
         * anchorView, animationStyle and outsideTouchable have no setters here, so they stay null,
         * 0 and false.
         */
        private View anchorView;
        private int width;
        private int height;
        private int animationStyle;
        private boolean outsideTouchable;
        private boolean focusableInTouchMode;
        private boolean background;
        private float dimAmount;
        private OnDismissListener dismissListener;
        private boolean dismissOnBack;

        public PopupBuilder(View parentView) {
            this.width = WindowManager.LayoutParams.WRAP_CONTENT;
            this.height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.dimAmount = 0.7f;
            this.background = true;
            this.dismissOnBack = true;
            this.focusableInTouchMode = true;
            this.parentView = parentView;
        }

        /**
         * Changes the alpha of the whole Activity window, so 0.7 makes the host translucent.
         * Contexts that are not an Activity are left unchanged.
         */
        private void setWindowAlpha(View parent, float alpha) {
            if (parent.getContext() instanceof Activity) {
                Activity activity = (Activity) parent.getContext();
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = alpha;
                activity.getWindow().setAttributes(params);
            }
        }

        public PopupBuilder setDimAmount(float amount) {
            this.dimAmount = amount;
            return this;
        }

        public PopupBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public PopupBuilder setOnDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public PopupBuilder setBackground(boolean background) {
            this.background = background;
            return this;
        }

        public PopupPanel create() {
            // Without a background, the content view is made focusable so that it can receive the
            // back key through its key listener, and outside touches are turned off.
            if(!background){
                this.parentView.setFocusable(true);
                this.parentView.setFocusableInTouchMode(true);
                this.focusableInTouchMode = true;
                this.outsideTouchable = false;
            }
            final PopupPanel popup = new PopupPanel(this);
            // 0 keeps PopupWindow's default animation.
            if (animationStyle > 0) {
                popup.setAnimationStyle(animationStyle);
            }
            popup.setOutsideTouchable(outsideTouchable);
            if (!background) {
                popup.setBackgroundDrawable(null);
            } else {
                ColorDrawable bg = new ColorDrawable(Color.TRANSPARENT);
                popup.setBackgroundDrawable(bg);
            }
            // Alpha is restored before the caller's listener runs, and this happens on every way
            // of dismissing the popup.
            popup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    setWindowAlpha(parentView, 1.0f);
                    if (dismissListener != null) {
                        dismissListener.onDismiss();
                    }
                }
            });
            // Dimming happens here in create(), not in show(). A negative amount skips it, and 0
            // makes the host window fully transparent.
            if (dimAmount >= 0.0f) {
                setWindowAlpha(parentView, dimAmount);
            }
            if (dismissOnBack) {
                // The listener fires only while the content view has focus. It consumes both the
                // down and the up event of the back key and lets other keys pass through.
                parentView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean flag = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            //隐藏窗口
                            popup.dismiss();
                            flag = true;
                        }
                        return flag;
                    }
                });
            }

            return popup;
        }

        public PopupBuilder setDismissOnBack(boolean dismissOnBack) {
            this.dismissOnBack = dismissOnBack;
            return this;
        }
    }
}
