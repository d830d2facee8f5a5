package com.prirara.basic.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseRecyclerAdapterTest {

    @Test
    public void showsItsDataAndReportsTheTappedPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        TextAdapter adapter = new TextAdapter(activity);
        list.setAdapter(adapter);
        final List<Integer> taps = new ArrayList<>();
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                taps.add(position);
            }
        });

        adapter.setDataSource(Arrays.asList("a", "b", "c"));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);

        assertEquals(3, list.getChildCount());
        assertEquals("b", ((TextView) list.getChildAt(1)).getText().toString());
        list.getChildAt(2).performClick();
        assertEquals(Arrays.asList(2), taps);
        assertEquals("c", adapter.getItem(2));
    }

    static class TextAdapter extends BaseRecyclerAdapter {
        TextAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(mContext)) {
            };
        }

        @Override
        public void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText((String) mDataSource.get(position));
        }
    }
}
