/*
 * Presenter for the bottom menu bar that reads category lists from the app's config repository and
 * builds one Fragment per top-level category by instantiating its className reflectively. Each
 * built Fragment receives its CategoryInfo as a Parcelable argument under ParamKeys.DATA, and the
 * no-argument generateFragment simply feeds in the level-one categories.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.common.log.LogUtil;
import com.prirara.basic.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 只关注功能菜单
 */
public class MainBottomBarImpl  extends BasePresenter {

    public List<CategoryInfo> getTopLevel(){
        return App.getInstance().getConfigRepository().getLevelOneCategories();
    }
    /**
     * Child lookup keys on the parent's class name string, and the result comes straight from the
     * repository.
     */
    public List<CategoryInfo> getChildNote(String className){

        return App.getInstance().getConfigRepository().getCategoriesByParent(className);
    }

    public List<Fragment> generateFragment(){
        return generateFragment(App.getInstance().getConfigRepository().getLevelOneCategories());
    }
    /**
     * 为每个一级菜单创建对应的Fragment，并把分类数据作为参数传入；className为空的菜单对应null。
     * @param data  一级菜单
     * @return 创建的Fragment列表
     */
    public List<Fragment> generateFragment(List<CategoryInfo> data){
        // Guarded because data.get(0) would throw on an empty list; null or empty input also skips
        // the loop below and returns an empty list.
        if(!CollectionUtil.isEmpty(data)){
            LogUtil.debug("data:1:"+data.get(0).className);
        }
        List<Fragment> items = new ArrayList<>();
        if(!CollectionUtil.isEmpty(data)){
            LogUtil.debug("data:11");
            int count = data.size();
            for(int i = 0 ;i < count;i++){
                try{
                    CategoryInfo info = data.get(i);
                    LogUtil.debug("data:12");
                    if(!TextUtils.isEmpty(info.className)){
                        LogUtil.debug("data:13:");
                        // Needs a fully qualified class name and a public no-argument constructor;
                        // a missing class or failed construction throws into the catch below.
                        Class cls = Class.forName(info.className);
                        LogUtil.debug("data=====>"+info.className);
                        Object o = cls.newInstance();
                        if(o instanceof  Fragment) {
                            LogUtil.debug("data:16");
                            Fragment item = (Fragment) o;
                            Bundle bundle = new Bundle();
                            // The fragment reads its category back from its own arguments under
                            // ParamKeys.DATA.
                            bundle.putParcelable(ParamKeys.DATA, info);
                            item.setArguments(bundle);
                            items.add(item);
                        }
                    }else{
                        LogUtil.debug("data:14");
                        // Keeps a slot for a menu with no class name so the fragments after it
                        // don't shift forward.
                        items.add(null);
                    }
                }catch (Exception e){
                    LogUtil.debug("data:15");
                    e.printStackTrace();
                    // A menu whose class can't be made gets the null placeholder too.
                    items.add(null);
                }
            }
        }

        LogUtil.debug("data:1=>"+items.size());
        return items;
    }
    @Override
    public void detachView() {
        super.detachView();
    }
}
