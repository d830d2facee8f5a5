/*
 * Lists category names taken from each CategoryInfo's note. The item at selectedPosition is marked
 * through the TextView's selected state. setSelectedPosition stores the index and rebinds every
 * item.
 */
package com.pribelor.elrerix.avatar.ui.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.prirara.basic.adapter.BaseRecyclerAdapter;

public class CategoryAdapter extends BaseRecyclerAdapter {

    /**
     * Defaults to 0, so the first category is selected until a caller changes it.
     */
    private int selectedPosition;

    @Override
    public void onBindViewHolderEx(RecyclerView.ViewHolder holder, int position) {
        bindHolder((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public CategoryAdapter(Context context) {
        super(context);
    }

    public void bindHolder(CategoryViewHolder holder, int position) {
        if (holder != null) {
            CategoryInfo info = (CategoryInfo) mDataSource.get(position);
            // With a null note the text is left unchanged, so a recycled view can still show the
            // name from its previous item.
            if (info.categoryNote != null){
                holder.nameText.setText(info.categoryNote.name);
            }
            // Marks only the item at the selected index; every other item is reset to unselected.
            holder.nameText.setSelected(selectedPosition == position);
        }
    }

    public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.main_fragment_category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    protected class CategoryViewHolder extends RecyclerView.ViewHolder{

        private TextView nameText;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.category_tv);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
