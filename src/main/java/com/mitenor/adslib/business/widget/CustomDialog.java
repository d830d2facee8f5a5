/*
 * A Dialog whose window is configured from a builder. DialogBuilder collects the content view,
 * theme, gravity, offsets, size, cancel flags and listeners. create() builds the dialog with the
 * content view's context, removes the title bar, sets the content, writes gravity, offsets and
 * size into the window attributes, and then applies the flags and any listeners that were set. A
 * content view must be set before create, because the constructor reads its context from that
 * view.
 */
package com.mitenor.adslib.business.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The dialog takes its context from the content view, so contentView must be non-null at this
     * point.
     */
    public CustomDialog(DialogBuilder builder) {
        this(builder.contentView.getContext(), builder.theme);
    }

    /**
     * The fields are package-private. theme, the offsets, cancelListener and keyListener have no
     * setters here, so outside this package they keep their defaults: 0 for the numbers and null
     * for the listeners.
     */
    public static class DialogBuilder {

        int theme;
        View contentView;
        int gravity;
        int offsetX;
        int offsetY;
        int width;
        int height;
        boolean cancelable;
        boolean canceledOnTouchOutside;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnDismissListener dismissListener;
        DialogInterface.OnShowListener showListener;
        DialogInterface.OnKeyListener keyListener;

        /**
         * Defaults: centred, wrap_content in both directions, and closable by both the back key
         * and an outside touch.
         */
        public DialogBuilder() {
            gravity = Gravity.CENTER;
            offsetX = 0;
            offsetY = 0;
            width = WindowManager.LayoutParams.WRAP_CONTENT;
            height = WindowManager.LayoutParams.WRAP_CONTENT;
            canceledOnTouchOutside = true;
            cancelable = true;
        }

        public DialogBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public DialogBuilder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            dismissListener = listener;
            return this;
        }

        public DialogBuilder setOnShowListener(DialogInterface.OnShowListener listener) {
            showListener = listener;
            return this;
        }

        public DialogBuilder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(this);
            // Android requires window features to be requested before content is added, so this
            // must stay ahead of setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(contentView);
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(gravity);
            // x and y are offsets from the position chosen by gravity. The edited attributes only
            // take effect once setAttributes is called.
            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.x = offsetX;
            params.y = offsetY;
            params.width = width;
            params.height = height;
            dialogWindow.setAttributes(params);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // setCancelable runs after the outside-touch flag, so a builder with cancelable set to
            // false produces a dialog that cannot be cancelled.
            dialog.setCancelable(cancelable);
            // Listeners that were never set are skipped, leaving the dialog with no listener of
            // that kind.
            if (cancelListener != null) {
                dialog.setOnCancelListener(cancelListener);
            }
            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            if (showListener != null) {
                dialog.setOnShowListener(showListener);
            }
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }

            return dialog;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
    }
}
