/*
 * Builds a Dialog whose window position, size, cancel behaviour and listeners are all set up front
 * through a fluent Builder. The Builder collects settings, and create makes the dialog with the
 * builder's theme and the content view's context, installs the content view, then writes gravity,
 * offsets and size into the window's layout attributes before it applies the cancel flags and any
 * listeners that were given. With no theme argument the Builder uses
 * R.style.ActionSheetDialogStyle, and with no other settings it gives a centred, wrap-content
 * dialog that cancels on back press and on outside touch.
 */
package com.pribelor.elrerix.avatar.ui.main.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pribelor.elrerix.avatar.R;

public class ActionSheetDialog extends Dialog
{
    public ActionSheetDialog(Context context)
    {
        super(context);
    }

    public ActionSheetDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * setContentView must be called on the builder before create, because the dialog takes its
     * context from that view.
     */
    public ActionSheetDialog(Builder builder)
    {
        this(builder.contentView.getContext(), builder.themeResId);
    }

    public static class Builder
    {
        int themeResId;
        View contentView;
        int gravity = Gravity.CENTER;
        /**
         * Offsets go into WindowManager.LayoutParams x and y, which Android measures from the
         * gravity edge, e.g. gravity BOTTOM with offsetY 20 lifts the dialog 20 pixels off the
         * bottom.
         */
        int offsetX = 0;
        int offsetY = 0;
        /**
         * LinearLayout's WRAP_CONTENT has the same value as the window's, since both come from
         * ViewGroup.LayoutParams, so it can go straight into the window attributes.
         */
        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
        boolean canceledOnTouchOutside = true;
        boolean cancelable = true;
        DialogInterface.OnCancelListener cancelListener;
        DialogInterface.OnDismissListener dismissListener;
        DialogInterface.OnShowListener showListener;
        DialogInterface.OnKeyListener keyListener;

        public Builder(int themeResId)
        {
            this.themeResId = themeResId;
        }

        public Builder()
        {
            // The no-argument builder always uses the action sheet style.
            this(R.style.ActionSheetDialogStyle);
        }

        /**
         * Specify dialog UI
         */
        public Builder setContentView(View view)
        {
            this.contentView = view;
            return this;
        }

        /**
         * Place of dialog content
         *
         * Gravity of Dialog relative to its parent
         *
         * @param gravity Android Gravity
         * @return Builder
         */
        public Builder setGravity(int gravity)
        {
            this.gravity = gravity;
            return this;
        }

        /**
         * Width and height of the content
         *
         * @param width Width in pixel
         * @param height Height in pixel
         * @return Builder
         */
        public Builder setSize(int width, int height)
        {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Whether dismisses dialog when touches on outside
         *
         * @param canceled True to dismiss. Otherwise not
         * @return Builder
         */
        public Builder setCanceledOnTouchOutside(boolean canceled)
        {
            canceledOnTouchOutside = canceled;
            return this;
        }

        /**
         * Whether this dialog response to back-press
         *
         * @param cancelable True for responding. Other not
         * @return Builder
         */
        public Builder setCancelable(boolean cancelable)
        {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Offset of dialog relative to the default position
         *
         * @param x X offset
         * @param y Y offset
         * @return Builder
         */
        public Builder setOffset(int x, int y)
        {
            this.offsetX = x;
            this.offsetY = y;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener cancelListener)
        {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener dismissListener)
        {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener keyListener)
        {
            this.keyListener = keyListener;
            return this;
        }

        public Builder setOnShowListener(DialogInterface.OnShowListener showListener)
        {
            this.showListener = showListener;
            return this;
        }
        /**
         * Create dialog instance
         */
        public ActionSheetDialog create()
        {
            ActionSheetDialog dialog = new ActionSheetDialog(this);
            dialog.setContentView(contentView);

            Window window = dialog.getWindow();
            window.setGravity(gravity);

            // The attributes are read, edited and written back as a whole; the edits reach the
            // window only through setAttributes.
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = offsetX;
            params.y = offsetY;
            params.width = width;
            params.height = height;
            window.setAttributes(params);

            // Order matters: setCanceledOnTouchOutside(true) can turn cancelable on, so
            // setCancelable comes after it and has the last word.
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.setCancelable(cancelable);

            // Only the listeners that were given are installed, and a null one leaves the dialog
            // as it was built.
            if (cancelListener != null) dialog.setOnCancelListener(cancelListener);
            if (dismissListener != null) dialog.setOnDismissListener(dismissListener);
            if (showListener != null) dialog.setOnShowListener(showListener);
            if (keyListener != null) dialog.setOnKeyListener(keyListener);
            return dialog;
        }
    }
}
