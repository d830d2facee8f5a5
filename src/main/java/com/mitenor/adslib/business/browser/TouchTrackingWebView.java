/*
 * A BrowserWebView that records where the last touch went down and came up, both screen-relative
 * (raw) and view-relative, in one reused ClickLocation read through getClickLoc(). Each new
 * gesture overwrites the earlier values, and every event is still passed on to the WebView's own
 * handling.
 */
package com.mitenor.adslib.business.browser;

import android.content.Context;
import android.view.MotionEvent;

import com.mitenor.adslib.business.widget.ClickTrackingImageView;

public class TouchTrackingWebView extends BrowserWebView {

    private ClickTrackingImageView.ClickLocation clickLoc;

    public TouchTrackingWebView(Context context) {
        super(context);
        this.setClickable(true);
        clickLoc = new ClickTrackingImageView.ClickLocation();
    }

    public ClickTrackingImageView.ClickLocation getClickLoc() {
        return clickLoc;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            clickLoc.upRawX = (int) event.getRawX();
            clickLoc.upRawY = (int) event.getRawY();
            clickLoc.upX = (int) event.getX();
            clickLoc.upY = (int) event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            clickLoc.downRawX = (int) event.getRawX();
            clickLoc.downRawY = (int) event.getRawY();
            clickLoc.downX = (int) event.getX();
            clickLoc.downY = (int) event.getY();
        }
        return super.onTouchEvent(event);
    }

}
