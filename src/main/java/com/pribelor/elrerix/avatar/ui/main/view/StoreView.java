/*
 * MVP view contract that shows or hides a loading indicator and displays a list of store entries.
 */
package com.pribelor.elrerix.avatar.ui.main.view;

import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.mvp.MvpView;

import java.util.List;

public interface StoreView extends MvpView
{
    void showLoading(boolean show);
    void showStores(List<StoreInfo> infos);
}
