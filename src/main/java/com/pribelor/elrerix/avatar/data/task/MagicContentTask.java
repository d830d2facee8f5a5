package com.pribelor.elrerix.avatar.data.task;

import android.content.Context;

import com.pribelor.elrerix.avatar.cache.FileCache;
import com.pribelor.elrerix.avatar.entity.StoreInfo;

import java.util.List;

/**
 * Cache of the store items of one category, one file per category id.
 */
public class MagicContentTask extends FileCache<StoreInfo> {

    private static final String FILE_NAME_PREFIX = "magic_content_";

    private String categoryId;

    public MagicContentTask(Context context) {
        super(context);
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    protected String getFileName() {
        return FILE_NAME_PREFIX + categoryId;
    }

    /**
     * Never null: an empty list when nothing is cached.
     */
    public List<StoreInfo> loadCache() {
        return readList();
    }

    public void saveCache(List<StoreInfo> list) {
        saveList(list);
    }
}
