/*
 * Supplies ViewPager pages, one per entry of the labels array. Each page is a newly created,
 * centered white TextView with text size 50, added to the container and returned as its own key
 * object. Removed pages are detached from the container, and isViewFromObject matches by identity
 * because the view is the key.
 */
package com.pribelor.elrerix.avatar.ui.main.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FilterLabelPagerAdapter extends PagerAdapter {

    /**
     * The page count comes from this array's length, which is 17 including the empty first entry.
     */
    private String[] labels = {"","糖纸","lomo","胶片","栗子","吐司","浅樱","波子汽水","月光","秋霏","薄桃","暖杏","琉璃","奶茶","妃色","穆赫兰道","冰菓"};
    private Context context;

    public FilterLabelPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * A new TextView is built on every call rather than reused; destroyItem removes it again.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(50);
        textView.setTextColor(Color.WHITE);
        container.addView(textView);
        return textView;
    }
}
