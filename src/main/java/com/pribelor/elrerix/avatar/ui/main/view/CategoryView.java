/*
 * MVP view contract for showing a list of categories and a text message.
 */
package com.pribelor.elrerix.avatar.ui.main.view;

import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.mvp.MvpView;

import java.util.List;

public interface CategoryView extends MvpView
{
    void showCategories(List<CategoryInfo> infos);
    void showMessage(String message);
}
