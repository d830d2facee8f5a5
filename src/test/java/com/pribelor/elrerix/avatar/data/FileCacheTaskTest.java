/*
 * Exercises the file-backed caches on the Robolectric application context. MagicContentTask keeps
 * an item list per category id and a single saved item, FileDbTask keeps the category list, and
 * CategoryChecker judges a category by what MagicContentTask saved for it. Most checks write
 * through one instance and read through a fresh one, so each value must come from storage rather
 * than from a field.
 */
package com.pribelor.elrerix.avatar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pribelor.elrerix.avatar.data.local.CategoryChecker;
import com.pribelor.elrerix.avatar.data.local.FileDbTask;
import com.pribelor.elrerix.avatar.data.task.MagicContentTask;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.prirara.store.bean.StoreCategory;
import com.prirara.store.bean.StoreNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void contentTaskKeepsEachCategorysItemsAcrossInstances() {
        MagicContentTask task = new MagicContentTask(context);
        task.setCategoryId("7");
        // The items carry downloadState 1 from item(), so reading back 1 shows that the state is
        // stored along with the source.
        task.saveCache(Arrays.asList(item("a.zip"), item("b.zip")));

        MagicContentTask again = new MagicContentTask(context);
        again.setCategoryId("7");
        List<StoreInfo> loaded = again.loadCache();
        assertEquals(2, loaded.size());
        assertEquals("b.zip", loaded.get(1).note.source);
        assertEquals(1, loaded.get(1).downloadState);
        // The list read back can be added to.
        loaded.add(item("c.zip"));

        // Id 8, under which nothing was saved, must give an empty list, neither null nor category
        // 7's items.
        again.setCategoryId("8");
        assertTrue(again.loadCache().isEmpty());
    }

    @Test
    public void categoryTaskKeepsTheCategoriesAcrossInstances() {
        CategoryInfo category = new CategoryInfo();
        // The type is set to the network kind so the load shows that the type field survives, not
        // only the store category's id and name.
        category.type = CategoryInfo.CATEGORY_TYPE_NET;
        category.categoryNote = new StoreCategory();
        category.categoryNote.id = "12";
        category.categoryNote.name = "cats";
        List<CategoryInfo> list = new ArrayList<>();
        list.add(category);
        new FileDbTask(context).save(list);

        List<CategoryInfo> loaded = new FileDbTask(context).load();
        assertEquals(1, loaded.size());
        assertEquals("12", loaded.get(0).categoryNote.id);
        assertEquals("cats", loaded.get(0).categoryNote.name);
        assertEquals(CategoryInfo.CATEGORY_TYPE_NET, loaded.get(0).type);
    }

    @Test
    public void checkerAcceptsOnlyCategoriesWithCachedItems() {
        MagicContentTask task = new MagicContentTask(context);
        task.setCategoryId("21");
        task.saveCache(Arrays.asList(item("x.zip")));
        task.setCategoryId("22");
        task.saveCache(new ArrayList<StoreInfo>());

        CategoryChecker checker = new CategoryChecker(context);
        // Category 21 has one cached item, 22 has a saved but empty list and 23 has nothing saved:
        // only the first counts as valid.
        checker.setCategoryId("21");
        assertTrue(checker.isValid());
        checker.setCategoryId("22");
        assertFalse(checker.isValid());
        checker.setCategoryId("23");
        assertFalse(checker.isValid());
    }

    @Test
    public void aSavedItemReplacesTheOneSavedBefore() {
        MagicContentTask task = new MagicContentTask(context);
        task.setCategoryId("31");
        task.saveItem(item("a.zip"));
        task.saveItem(item("b.zip"));
        // readItem returns the last saveItem, so a second save overwrites the first instead of
        // adding to it.
        assertEquals("b.zip", task.readItem().note.source);
    }

    /**
     * Builds a minimal item: a note holding only its source, marked with download state 1.
     */
    private static StoreInfo item(String source) {
        StoreInfo info = new StoreInfo();
        info.note = new StoreNote();
        info.note.source = source;
        info.downloadState = 1;
        return info;
    }
}
