package com.pribelor.elrerix.avatar.data.local;

import android.content.Context;

import com.pribelor.elrerix.avatar.cache.FileCache;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;

import java.util.List;

/**
 * Cache of the store's categories.
 */
public class FileDbTask extends FileCache<CategoryInfo> {

    private static final String FILE_NAME = "store_categories";

    public FileDbTask(Context context) {
        super(context);
    }

    @Override
    protected String getFileName() {
        return FILE_NAME;
    }

    public void save(List<CategoryInfo> list) {
        saveList(list);
    }

    /**
     * Never null: an empty list when nothing is cached.
     */
    public List<CategoryInfo> load() {
        return readList();
    }
}
