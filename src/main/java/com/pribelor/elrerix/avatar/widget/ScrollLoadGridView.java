/*
 * A GridView that asks a listener for more items once scrolling comes to rest near the end of the
 * list. An internal scroll listener, installed by every constructor, records in onScroll whether
 * the last or second-to-last item is on screen while more data is flagged. On the next idle scroll
 * state it fires the callback and moves to a loading state that blocks further requests. Callers
 * call resetLoadingState when a page has arrived and setHasMore(false) to stop requests; a
 * listener set from outside is kept and receives every scroll event.
 */
package com.pribelor.elrerix.avatar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.GridView;

public class ScrollLoadGridView extends GridView {

    private OnLastItemVisibleListener onLastItemVisibleListener;

    private TranslateAnimation outAnimation;
    private TranslateAnimation inAnimation;

    private static final int STATE_LOADING = 1;
    private static final int STATE_IDLE = 2;

    private boolean hasMore = false;

    private int state = STATE_IDLE;
    private boolean lastItemVisible = false;

    private OnScrollListener scrollListener;

    public ScrollLoadGridView(Context context) {
        super(context);
        init(context);
    }

    public ScrollLoadGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollLoadGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Goes to the superclass setter because this class overrides setOnScrollListener to only
        // store the outside listener; the override would leave the grid without the load-more
        // listener.
        super.setOnScrollListener(new LoadMoreScrollListener());
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener onLastItemVisibleListener) {
        this.onLastItemVisibleListener = onLastItemVisibleListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Returns to idle so the next rest at the end can trigger another load; until this is called,
     * no further callback fires.
     */
    public void resetLoadingState() {
        if (state != STATE_IDLE) {
            state = STATE_IDLE;
        }
    }

    public boolean isLoading() {
        return state == STATE_LOADING;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    private class LoadMoreScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // The callback runs before state becomes LOADING, so a resetLoadingState call
                    // made inside the callback is overwritten by the assignment that follows.
                    if (state == STATE_IDLE && onLastItemVisibleListener != null && lastItemVisible) {
                        onLastItemVisibleListener.onLastItemVisible(ScrollLoadGridView.this);
                        state = STATE_LOADING;
                    }
                break;
            }
            if (scrollListener != null) {
                scrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // True when the last or second-to-last item is on screen, e.g. 20 items with first
            // visible 12 and 7 visible gives 19 >= 19; it also needs hasMore and a listener, and
            // an empty grid never counts.
            lastItemVisible =
                    (totalItemCount > 0)
                    && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)
                    && hasMore && (onLastItemVisibleListener != null);
            if (scrollListener != null) {
                scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        scrollListener = l;
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible(ScrollLoadGridView scrollLoadListView);
    }
}
