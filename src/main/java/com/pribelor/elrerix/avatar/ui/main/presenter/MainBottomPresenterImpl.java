/*
 * Loads the category entries under a selected top-level category and pushes them to the
 * CategoryView through one shared list. The config load type chooses the built-in child
 * categories, a store request, or a store request together with a read of the cached categories.
 * Store results reach onResponse, are wrapped and cached through FileDbTask on an io thread, then
 * shown on the main thread. A failed response instead runs loadLocal, which reads that cache,
 * validates each entry and falls back to the built-in categories when the cache is empty.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.config.ConfigRepository;
import com.pribelor.elrerix.avatar.data.local.CategoryChecker;
import com.pribelor.elrerix.avatar.data.local.FileDbTask;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.ui.main.view.CategoryView;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.Response;
import com.prirara.store.bean.StoreCategory;
import com.prirara.store.sdk.StoreApiLogic;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 加载数据来源两种：
 * 1、本地数据,
 * 2、远程商店数据.
 * <br/>
 * 加载策略：
 * 加载远程分类时，先尝试从本地数据库加载，然后显示到界面，同时继续从服务器获取数据。
 */
public class MainBottomPresenterImpl  extends BasePresenter<CategoryView> implements OnHttpListener {

    /**
     * The same list object is handed to showCategories on every update and returned by
     * getDataSource, so each refresh clears and refills it in place rather than replacing it.
     */
    private List<CategoryInfo> mDataSource = new ArrayList<>();
    /**
     * Guards the clear, refill and show sequence in both asynchronous subscribers.
     */
    private final Object mLock = new Object();
    private StoreApiLogic mStoreApiLogic;
    private FileDbTask mFileDbTask;

    public MainBottomPresenterImpl(){
        mStoreApiLogic = new StoreApiLogic();
        // Registered before any request is sent, so store results come back through onResponse on
        // this object.
        mStoreApiLogic.setRequestListener(this);

        mFileDbTask = new FileDbTask(App.getInstance());
    }

    /**
     * A null category does nothing and leaves the current list; a load type other than 1 to 3
     * clears the list without showing anything.
     */
    public void getData(CategoryInfo data) {
        if(data != null){//根目录，动态加载
            mDataSource.clear();
            switch (App.getInstance().getConfigRepository().getLoadType()){
                case 1://加载本地内置分类
                    //1、内置分类根据父目录获取，无需通网络
                    mDataSource.addAll(data.childNote);
                    getIView().showCategories(mDataSource);
                    break;
                // The list has just been cleared, but the view isn't told until onResponse or
                // loadLocal delivers.
                case 2://加载商店分类
                    //2、商店分类直接从网络获取，无需额外的处理
                    mStoreApiLogic.getPublicRootNote();
                    break;
                // The child categories are staged without being shown; both the network request
                // and loadLocal run, and each result replaces the list on the main thread, so
                // whichever arrives last stays on screen.
                case 3:
                    //3、先加载本地,然后加载网络数据
                    mDataSource.addAll(data.childNote);
                    mStoreApiLogic.getPublicRootNote();

                    loadLocal();
                    break;
            }
        }
    }

    @Override
    public void onResponse(Request request, Response response) {
        switch (request.requestCode){
            case StoreApiLogic.HTTP_CODE_FULL_ROOT_CATEGORY:
            case StoreApiLogic.HTTP_CODE_PUBLIC_ROOT_CATEGORY:
            case 10823:
                // An OK response whose targetData isn't a List changes nothing; only a failed
                // response falls back to the local cache.
                if(response.isResponseOK()){
                    if(response.targetData instanceof  List) {
                        List<StoreCategory> data = (List<StoreCategory>) response.targetData;

                        // The mapping and the cache write run on the io thread before the view
                        // check, so the cache is written even when the view has detached by
                        // delivery time.
                        Observable.just(data)
                                .map(new Func1<List<StoreCategory>, List<CategoryInfo>>() {
                                    @Override
                                    public List<CategoryInfo> call(List<StoreCategory> categories) {
                                        List<CategoryInfo> result = new ArrayList<>();
                                        int count = categories.size();
                                        for (int i = 0; i < count; i++) {
                                            CategoryInfo item = new CategoryInfo();
                                            // Each store category is wrapped one-to-one, so three
                                            // StoreCategory items yield three CategoryInfo entries
                                            // of type 2.
                                            item.type = 2;
                                            item.categoryNote = categories.get(i);
                                            result.add(item);
                                        }
                                        //远程商店的数据首先缓存
                                        mFileDbTask.save(result);
                                        return result;
                                    }
                                })
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<List<CategoryInfo>>() {
                                    @Override
                                    public void call(List<CategoryInfo> datas) {
                                        synchronized (mLock) {
                                            if (getIView() != null) {
                                                mDataSource.clear();
                                                mDataSource.addAll(datas);
                                                getIView().showCategories(mDataSource);
                                            }
                                        }
                                    }
                                });
                    }
                }else{//加载失败
                    loadLocal();
                }
                break;
        }
    }

    /**
     * 获取本地加载数据项
     */
    private void loadLocal() {
        // The emitted false is ignored; it only triggers map so that the cache read and the
        // validity checks run on the io thread.
        Observable.just(false)
                .map(new Func1<Boolean, List<CategoryInfo>>() {
                    @Override
                    public List<CategoryInfo> call(Boolean aBoolean) {
                        List<CategoryInfo> result ;

                        List<CategoryInfo> datas = mFileDbTask.load();
                        // An empty or absent cache falls back to the built-in categories from
                        // ConfigRepository.
                        if(CollectionUtil.isEmpty(datas)){
                            result = ConfigRepository.loadLocalCategories();
                        }else{//逐个检查缓存的分类是否有效
                            result = new ArrayList<>();

                            CategoryChecker checker = new CategoryChecker(App.getInstance());
                            int count = datas.size();
                            for(int i = 0;i < count;i++){
                                CategoryInfo item = datas.get(i);
                                // Null entries and ones without a categoryNote are dropped, and
                                // the rest are kept only if CategoryChecker accepts their id. With
                                // five cached and two rejected, three are shown; if all are
                                // rejected, an empty list is shown rather than the built-in
                                // fallback.
                                if(item != null && item.categoryNote != null){
                                    checker.setCategoryId(item.categoryNote.id);
                                    if(checker.isValid()){
                                        result.add(item);
                                    }
                                }
                            }
                        }
                        return result;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<CategoryInfo>>() {
                    @Override
                    public void call(List<CategoryInfo> datas) {
                        if(getIView() != null) {
                            synchronized (mLock) {
                                mDataSource.clear();
                                mDataSource.addAll(datas);
                                getIView().showCategories(mDataSource);
                            }
                        }
                    }
                });
    }

    /**
     * Returns the live list, so a caller sees every later clear and refill.
     */
    public List<CategoryInfo> getDataSource() {
        return mDataSource;
    }
}
