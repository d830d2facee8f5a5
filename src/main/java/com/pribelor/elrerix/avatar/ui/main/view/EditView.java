/*
 * MVP view contract for an editor screen: per-layer scale, offset and value updates, item
 * selection, a category list, showing a photo or video by path, and a full refresh.
 */
package com.pribelor.elrerix.avatar.ui.main.view;

import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.mvp.MvpView;

import java.util.List;

public interface EditView extends MvpView {
    void setItemScale(int layer, float scale);
    void setItemOffset(int layer,float offset);
    void setItemValue(int layer,float value);
    void selectItem(int index);
    void showCategories(List<CategoryInfo> categories);
    void showPhoto(String path);
    void showVideo(String path);
    void refresh();
}
