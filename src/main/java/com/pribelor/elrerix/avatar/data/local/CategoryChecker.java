package com.pribelor.elrerix.avatar.data.local;

import android.content.Context;

import com.pribelor.elrerix.avatar.data.task.MagicContentTask;

/**
 * Tells whether a cached category can be shown without the network: it is valid when the items
 * of that category are cached.
 */
public class CategoryChecker {

    private MagicContentTask contentTask;

    public CategoryChecker(Context context) {
        contentTask = new MagicContentTask(context);
    }

    public void setCategoryId(String categoryId) {
        contentTask.setCategoryId(categoryId);
    }

    public boolean isValid() {
        return !contentTask.loadCache().isEmpty();
    }
}
