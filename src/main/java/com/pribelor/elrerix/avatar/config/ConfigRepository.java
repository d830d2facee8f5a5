/*
 * Parses the magic_cfg.json asset into a flat list of CategoryInfo entries, each with its store
 * category, parent id, level and one StoreInfo per listed source marked as a local download. The
 * constructor starts an asynchronous parse whose result is kept behind a SoftReference.
 * getCategories returns that cache or, if it is unset or reclaimed, parses synchronously.
 * findCategory, getCategoriesByParent and getLevelOneCategories build the tree on demand by
 * matching parent ids against category ids. Thumbnail paths come from App.findResource, so they
 * depend on whether App has published its search paths yet.
 */
package com.pribelor.elrerix.avatar.config;

import android.text.TextUtils;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.entity.ThumbnailInfo;
import com.pribelor.elrerix.avatar.util.AssetUtil;
import com.common.log.LogUtil;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.store.bean.StoreCategory;
import com.prirara.store.bean.StoreNote;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 加载配置文件
 */
public class ConfigRepository {
    private static final String CONFIG_FILE_NAME = "magic_cfg.json";
    /**
     * Soft so the parsed list can be reclaimed under memory pressure; getCategories reparses when
     * that happens.
     */
    private SoftReference<List<CategoryInfo>> categoryCache;
    /**
     * Returned until a parse reads "loadType". A missing key makes getInt throw, which ends the
     * parse with an empty list and leaves this value unchanged.
     */
    private int loadType = 3;

    public ConfigRepository() {
        loadConfig();
    }

    /**
     * Reads and parses on an IO thread and stores the result on the main thread. Callers that ask
     * before it lands parse the file themselves in getCategories. Unlike getCategories, this path
     * caches even an empty list.
     */
    private void loadConfig() {
        Observable.just(CONFIG_FILE_NAME)
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        return AssetUtil.readAssetText(App.getInstance(), s);
                    }
                })
                .map(new Func1<String, List<CategoryInfo>>() {
                    @Override
                    public List<CategoryInfo> call(String s) {
                        return parseCategories(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<CategoryInfo>>() {
                    @Override
                    public void call(List<CategoryInfo> s) {
                        categoryCache = new SoftReference<List<CategoryInfo>>(s);
                    }
                });

    }

    /**
     * Any exception stops the loop and returns the entries added so far, so a bad entry at index 3
     * yields only entries 0 to 2. The keys "loadType", "cfg", "name" and "id" must be present,
     * while the rest fall back to defaults or stay unset.
     */
    private List<CategoryInfo> parseCategories(String data) {
        List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
        try {
            JSONObject object = new JSONObject(data);

            loadType = object.getInt("loadType");
            JSONArray primaryArray = object.optJSONArray("cfg");
            int primaryLength = primaryArray.length();
            for (int i = 0; i < primaryLength; i++) {
                CategoryInfo categoryNote = new CategoryInfo();
                JSONObject cfg = primaryArray.getJSONObject(i);
                if (!cfg.isNull("action")) {
                    JSONArray action = cfg.optJSONArray("action");
                    int index = action.length();
                    List<String> list = new ArrayList<String>();
                    for (int j = 0; j < index; j++) {
                        list.add(action.optString(j));
                    }
                    categoryNote.actions = list;
                }
                categoryNote.icon = cfg.optString("icon");
                categoryNote.level = cfg.optInt("level");
                if (!cfg.isNull("parent_note")) {
                    categoryNote.parent_level = cfg.getString("parent_note");
                }
                if (!cfg.isNull("className")) {
                    categoryNote.className = cfg.getString("className");
                }
                // Only the value 1 counts as a slider. A missing key reads as 0 and gives false,
                // as does 2.
                categoryNote.isSlider = cfg.optInt("isSlider") ==
                        1 ? true : false;
                if (!cfg.isNull("thumbnail")) {
                    // Resolved at parse time, so the stored path reflects the search paths App had
                    // at that moment. It is null when a search path list exists but none holds the
                    // file.
                    categoryNote.thumbnail = App.getInstance().findResource(cfg.optString("thumbnail"));
                }

                // One list per config entry, shared by every StoreInfo built from that entry
                // below.
                List<ThumbnailInfo> thumbnailList = new ArrayList<ThumbnailInfo>();
                if (!cfg.isNull("thumbnail_list")) {
                    JSONArray thumbs = cfg.getJSONArray("thumbnail_list");
                    int thumbsLen = thumbs.length();
                    for (int m = 0; m < thumbsLen; m++) {
                        JSONObject obj = thumbs.getJSONObject(m);
                        ThumbnailInfo thumbnail = new ThumbnailInfo();
                        thumbnail.name = obj.optString("name");
                        thumbnail.path = App.getInstance().findResource(obj.optString("path"));
                        thumbnailList.add(thumbnail);
                    }
                }

                String name = cfg.getString("name");
                StoreCategory note = new StoreCategory();
                note.name = name;
                note.id = cfg.getString("id");
                // Each string in "value" becomes its own StoreInfo. For "value": ["a", "b"] the
                // entry gets two items with sources "a" and "b", the same category id and name,
                // and the same thumbnail list. A missing "value" leaves an empty list.
                JSONArray childArray = cfg.optJSONArray("value");

                categoryNote.magicNote = new ArrayList<>();

                if(childArray != null) {
                    int childLen = childArray.length();
                    for (int j = 0; j < childLen; j++) {
                        StoreInfo storeInfo = new StoreInfo();
                        storeInfo.note = new StoreNote();
                        storeInfo.note.categoryID = note.id;
                        storeInfo.note.categoryName = name;
                        storeInfo.note.source = childArray.getString(j);
                        storeInfo.downloadState = StoreInfo.STORE_DOWNLOAD_LOCAL;
                        storeInfo.thumbnailList = thumbnailList;
                        categoryNote.magicNote.add(storeInfo);
                    }
                }
                categoryNote.categoryNote = note;
                categories.add(categoryNote);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }

    public int getLoadType() {
        return loadType;

    }

    /**
     * Never returns null, because a failed parse yields an empty list. That empty list is not
     * cached, so the next call tries again.
     */
    public List<CategoryInfo> getCategories() {
        List<CategoryInfo> categories;
        if (categoryCache != null && categoryCache.get() != null) {
            categories = categoryCache.get();
        } else {
            String data = AssetUtil.readAssetText(App.getInstance(), CONFIG_FILE_NAME);
            categories = parseCategories(data);
            if (!CollectionUtil.isEmpty(categories)) {
                categoryCache = new SoftReference<>(categories);
            }
        }
        return categories;
    }

    /**
     * Returns the first entry whose id matches, or null. With hasChild it also sets that cached
     * entry's childNote to clones of every entry whose parent id equals id. For entries A (id
     * "1"), B (parent "1") and C (parent "2"), findCategory("1", true) returns A with childNote
     * holding a copy of B. Because the assignment changes the shared cached object, later callers
     * see those children too.
     */
    public CategoryInfo findCategory(String id, boolean hasChild) {
        try {
            List<CategoryInfo> categories = getCategories();
            if (CollectionUtil.isEmpty(categories)) {
                return null;
            }
            List<CategoryInfo> temp = new ArrayList<>();
            int size = categories.size();
            for (int i = 0; i < size; i++) {
                CategoryInfo categoryInfo = categories.get(i);
                if (TextUtils.equals(categoryInfo.categoryNote.id, id)) {
                    if (hasChild) {
                        for (int j = 0; j < size; j++) {
                            CategoryInfo child = categories.get(j);
                            if (TextUtils.equals(child.parent_level, id)) {
                                temp.add((CategoryInfo) child.clone());
                            }
                        }
                        categoryInfo.childNote = temp;
                    }

                    return categoryInfo;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取指定父级下的分类列表
     */
    public List<CategoryInfo> getCategoriesByParent(String id) {
        // When the full list is empty it is returned unchanged.
        List<CategoryInfo> categories = getCategories();
        if (!CollectionUtil.isEmpty(categories)) {
            List<CategoryInfo> temp = new ArrayList<>();
            int size = categories.size();
            for (int i = 0; i < size; i++) {
                CategoryInfo categoryInfo = categories.get(i);
                // TextUtils.equals treats two nulls as equal, so passing null selects the entries
                // that have no parent note.
                if (TextUtils.equals(categoryInfo.parent_level, id)) {
                    temp.add(categoryInfo);
                }
            }
            categories = temp;
        }
        return categories;
    }

    /**
     * 获取包含全部子项的一级列表
     */
    public List<CategoryInfo> getLevelOneCategories() {
        // The level-one entries returned are the cached objects, so their childNote is replaced on
        // every call.
        List<CategoryInfo> categories = getCategories();
        LogUtil.log("data8:" + categories.size());
        if (!CollectionUtil.isEmpty(categories)) {
            List<CategoryInfo> temp = new ArrayList<>();
            int size = categories.size();
            try {
                for (int i = 0; i < size; i++) {
                    // Entries without a "level" key parse as 0 and are never chosen as top level.
                    int level = categories.get(i).level;

                    if (level == 1) {
                        temp.add(categories.get(i));
                    }
                }

                size = temp.size();
                for (int i = 0; i < size; i++) {
                    CategoryInfo categoryInfo = temp.get(i);

                    List<CategoryInfo> childNote = new ArrayList<>();
                    for (int j = 0; j < categories.size(); j++) {
                        CategoryInfo child = categories.get(j);
                        // Children are cloned, so a parent's childNote holds copies rather than
                        // the cached entries. If clone throws, the remaining parents keep their
                        // old childNote, but temp is still returned.
                        if (categoryInfo.categoryNote != null && TextUtils.equals(child.parent_level, categoryInfo.categoryNote.id)) {
                            childNote.add((CategoryInfo) child.clone());
                        }
                    }
                    categoryInfo.childNote = childNote;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            categories = temp;

            LogUtil.log("data22===>" + categories.size());
        }
        return categories;
    }

    /**
     * Static variant for magic_local_cfg.json. The single top-level "id" is given to every entry's
     * category, and each item of "data" becomes one CategoryInfo with the same thumbnail and
     * source handling as parseCategories. Level, parent, icon and actions are not read here. A
     * parse failure returns the entries built so far.
     */
    public static List<CategoryInfo> loadLocalCategories() {
        String data = AssetUtil.readAssetText(App.getInstance(), "magic_local_cfg.json");
        List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
        try {
            JSONObject object = new JSONObject(data);
            JSONArray childArray = object.optJSONArray("data");
            String id = object.optString("id");
            int childLen = childArray.length();
            for (int i = 0; i < childLen; i++) {
                CategoryInfo categoryNote = new CategoryInfo();
                JSONObject cfg = childArray.getJSONObject(i);
                if (!cfg.isNull("className")) {
                    categoryNote.className = cfg.getString("className");
                }
                List<ThumbnailInfo> thumbnailList = new ArrayList<ThumbnailInfo>();
                if (!cfg.isNull("thumbnail_list")) {
                    JSONArray thumbs = cfg.getJSONArray("thumbnail_list");
                    int thumbsLen = thumbs.length();
                    for (int m = 0; m < thumbsLen; m++) {
                        JSONObject obj = thumbs.getJSONObject(m);
                        ThumbnailInfo thumbnail = new ThumbnailInfo();
                        thumbnail.name = obj.optString("name");
                        thumbnail.path = App.getInstance().findResource(obj.optString("path"));
                        thumbnailList.add(thumbnail);
                    }
                }
                String name = cfg.getString("name");
                StoreCategory storeCategory = new StoreCategory();
                storeCategory.name = name;
                storeCategory.id = id;
                JSONArray childPath = cfg.optJSONArray("value");
                categoryNote.magicNote = new ArrayList<StoreInfo>();

                if(childPath != null) {
                    int pathLen = childPath.length();
                    for (int j = 0; j < pathLen; j++) {
                        StoreInfo storeInfo = new StoreInfo();
                        storeInfo.note = new StoreNote();
                        storeInfo.note.categoryID = storeCategory.id;
                        storeInfo.note.categoryName = name;
                        storeInfo.note.source = childPath.getString(j);
                        storeInfo.downloadState = StoreInfo.STORE_DOWNLOAD_LOCAL;
                        storeInfo.thumbnailList = thumbnailList;
                        categoryNote.magicNote.add(storeInfo);
                    }
                }
                categoryNote.categoryNote = storeCategory;
                categories.add(categoryNote);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return categories;
    }
}
