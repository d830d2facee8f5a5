/*
 * Turns JSON response text into the store beans: a top-level array of category objects into a list
 * of StoreCategory, and an array whose first element describes a page into a StoreNotePage with
 * its StoreNote items. Both methods catch JSONException, print it and return whatever was built so
 * far instead of throwing.
 */
package com.prirara.store.parser;

import com.prirara.store.bean.StoreCategory;
import com.prirara.store.bean.StoreNote;
import com.prirara.store.bean.StoreNotePage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 素材分类、分页数据 JSON -> bean
 *
 */
public class StoreJsonParser {

    /**
     * Returns an empty list when the response is not a JSON array; a missing id or name becomes an
     * empty string and a missing number becomes 0.
     */
    public static List<StoreCategory> parseCategories(String response) {
        List<StoreCategory> dataList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            StoreCategory category;
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                category = new StoreCategory();
                category.id = object.optString("id");
                category.name = object.optString("name");
                category.number = object.optInt("number");
                dataList.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataList;
    }

    public static StoreNotePage parseNotePage(String response) {
        StoreNotePage page = new StoreNotePage();
        try {
            JSONArray array = new JSONArray(response);
            // An empty array leaves every page field at its default and notes null.
            if (array.length() > 0) {
                JSONObject object = array.getJSONObject(0);
                page.currentPage = object.optInt("currentPage");
                page.totalPage = object.optInt("totalPage");
                page.pageSize = object.optInt("pageSize");
                page.isFirstPage = object.optBoolean("isFirstPage");
                page.isLastPage = object.optBoolean("isLastPage");
                page.notes = new ArrayList<>();
                // getJSONArray throws when "list" is missing or not an array, so the paging fields
                // above are kept but notes stays an empty list.
                JSONArray jsonArray = object.getJSONArray("list");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject item;
                    StoreNote note;
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        item = jsonArray.optJSONObject(i);
                        note = new StoreNote();
                        note.id = item.optString("id");
                        note.source = item.optString("source");
                        note.cover = item.optString("cover");
                        note.ownerUid = item.optString("ownerUid");
                        note.ownerName = item.optString("ownerName");
                        note.ownerAvatar = item.optString("ownerAvatar");
                        note.categoryID = item.optString("categoryID");
                        note.categoryName = item.optString("categoryName");
                        // isNull also covers an explicit JSON null, mapping it to 0 for the
                        // counter and the timestamp.
                        note.downloadNum = item.isNull("downloadNum") ? 0 : item.optInt("downloadNum");
                        note.ctime = item.isNull("ctime") ? 0 : item.optLong("ctime");
                        // Unlike the other fields, score is required: a missing or non-numeric
                        // value throws, ends the loop and leaves only the notes added before this
                        // item.
                        note.score = (float) item.getDouble("score");
                        note.mark = item.optString("mark");
                        note.cutime = item.optString("cutime");
                        note.sutime = item.optString("sutime");
                        page.notes.add(note);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return page;
    }
}
