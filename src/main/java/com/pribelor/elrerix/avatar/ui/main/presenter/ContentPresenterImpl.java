/*
 * Presenter that fills a store view with a list of StoreInfo entries for one category and keeps
 * each entry's download state current. Type 1 categories show the category's own magicNote entries
 * with no network call. Other categories page through StoreApiLogic, and the replies come back in
 * onResponse, which converts them off the main thread, saves them to the cache and appends them to
 * mDataSource; if the first page fails, cached entries are shown instead. Downloads go through
 * DownloadLogic, and its success callback unzips each archive and stores the unzip path as JSON,
 * which getEffectPath reads back to check that the files still exist.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.text.TextUtils;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.ui.main.view.StoreView;
import com.pribelor.elrerix.avatar.data.task.MagicContentTask;
import com.prirara.basic.utils.CollectionUtil;
import com.prirara.basic.utils.FilePathUtil;
import com.prirara.basic.utils.ToastUtil;
import com.prirara.basic.utils.ZipUtil;
import com.prirara.http.listener.OnHttpListener;
import com.prirara.http.model.Request;
import com.prirara.http.model.Response;
import com.prirara.store.bean.StoreNote;
import com.prirara.store.bean.StoreNotePage;
import com.prirara.store.download.DownloadService;
import com.prirara.store.sdk.DownloadLogic;
import com.prirara.store.sdk.StoreApiLogic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ContentPresenterImpl extends BasePresenter<StoreView> implements OnHttpListener {

    /**
     * Category from the last getData call; while it is null or lacks categoryNote, getData and
     * loadMore return without doing anything.
     */
    private CategoryInfo mCategory;
    /**
     * Id of the current category; loadMore asks for further pages with it.
     */
    private String mLastRequestID;
    /**
     * Page number, counted from 1; onResponse treats the value 1 as the cue to reset the list and,
     * on failure, to fall back to the cache.
     */
    private int mPageNo = 1;
    /**
     * List handed to the view; getData for type 1 and the first-page response both put an empty
     * StoreInfo at index 0 before the real entries.
     */
    private List<StoreInfo> mDataSource = new ArrayList<>();
    private static final int PAGE_SIZE = 20;
    private StoreApiLogic mStoreApiLogic;
    private DownloadLogic mDownloadLogic;
    /**
     * True only once a page has been converted from a network reply; type 1 categories and cache
     * loads set it back to false.
     */
    private boolean mIsRequestNetSucceed = false;
    private MagicContentTask mMagicContentTask;

    @Override
    public void detachView() {
        // The download observer is removed here, so download results that arrive after detach no
        // longer reach this presenter.
        super.detachView();
        if (mDownloadLogic != null) {
            mDownloadLogic.unObserver(mDwnloadDelegate);
        }
    }

    public boolean isRequestNetSucceed() {
        return mIsRequestNetSucceed;
    }

    /**
     * StoreApiLogic replies arrive in onResponse and download results in mDwnloadDelegate. The
     * delegate field's initializer runs before this constructor body, so the observer added here
     * is never null.
     */
    public ContentPresenterImpl() {
        mStoreApiLogic = new StoreApiLogic();
        mStoreApiLogic.setRequestListener(this);

        mDownloadLogic = new DownloadLogic();
        mDownloadLogic.addObserver(mDwnloadDelegate);

        mMagicContentTask = new MagicContentTask(App.getInstance());
    }

    private DownloadService.OnDownloadDelegate mDwnloadDelegate = new DownloadService.OnDownloadDelegate() {
        @Override
        public void onSuccess(final List<String> source, final List<String> localPath) {
            // Matched on the worker thread against a copy, as the main thread may refill the list.
            final List<StoreInfo> dataSource = new ArrayList<>(mDataSource);
            Observable.create(new Observable.OnSubscribe<Object>() {
                @Override
                public void call(Subscriber<? super Object> subscriber) {
                    // The two lists are paired by index; if their sizes differ, nothing is
                    // unzipped and the view is not refreshed.
                    if (source.size() == localPath.size()) {
                        for (int i = 0; i < source.size(); i++) {
                            int size = dataSource.size();
                            for (int j = 0; j < size; j++) {
                                StoreInfo info = dataSource.get(j);
                                // Each downloaded source is checked against every entry, so
                                // several entries with the same source are each unzipped and
                                // updated.
                                if (info.note != null && source.get(i).equals(info.note.source)) {
                                    try {
                                        String element = source.get(i);
                                        File srcFile = new File(localPath.get(i));
                                        // The target folder is named after the part of the source
                                        // before its first dot, so "abc.zip" unzips into
                                        // completeDir/abc, and a source with no dot uses its whole
                                        // name.
                                        String outputDir = App.getInstance().getCompleteDir() + File.separator + element.split("\\.")[0];
                                        if (!new File(outputDir).getParentFile().exists()) {
                                            new File(outputDir).getParentFile().mkdirs();
                                        }
                                        ZipUtil.unZipFolder(srcFile.getPath(), outputDir);
                                        // If the archive unpacked into a subfolder, the first
                                        // child directory becomes the recorded path instead of the
                                        // top folder.
                                        List<String> outputs = FilePathUtil.getChildDirectory(outputDir);
                                        if (!CollectionUtil.isEmpty(outputs)) {
                                            outputDir = outputs.get(0);
                                        }
                                        // The path is stored as JSON under UNZIP_PATH_KEY;
                                        // getEffectPath parses it back from
                                        // localRecord.jsonContent.
                                        JSONObject object = new JSONObject();
                                        object.put(StoreInfo.UNZIP_PATH_KEY, outputDir);
                                        mDownloadLogic.updateJsonContent(element, object.toString());
                                        // The copy is a new list of the same StoreInfo objects, so
                                        // this state change also shows in mDataSource.
                                        info.downloadState = StoreInfo.STORE_DOWNLOAD_SUCCESS;
                                        info.localRecord = mDownloadLogic.getRecord(source.get(i));
                                        // One emission for each unzipped entry, and each one shows
                                        // the list again on the main thread.
                                        subscriber.onNext(subscriber);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            // The view may already be detached by the time the background work
                            // finishes.
                            if (getIView() != null) {
                                getIView().showStores(mDataSource);
                            }
                        }
                    });
        }

        @Override
        public void onError(String... source) {
            ToastUtil.show(getContext(), "下载失败");
        }
    };

    private boolean checkCategory() {
        // Returns true when there is nothing to request, which tells the callers to return early.
        return mCategory == null || mCategory.categoryNote == null;
    }

    public void getData(CategoryInfo category) {
        mCategory = category;
        if (checkCategory()) return;

        mLastRequestID = mCategory.categoryNote.id;
        mMagicContentTask.setCategoryId(mLastRequestID);

        // Type 1 builds the list from local data: the placeholder followed by magicNote, shown at
        // once.
        if (mCategory.type == 1) {
            mDataSource.clear();//每次都要清空
            mDataSource.add(new StoreInfo());
            mDataSource.addAll(mCategory.magicNote);
            mIsRequestNetSucceed = false;
            getIView().showStores(mDataSource);
        } else {
            // Starts from the first page again; loadMore asks for the pages after it.
            mPageNo = 1;
            mStoreApiLogic.getCategoryNote(mCategory.categoryNote.id, mPageNo, PAGE_SIZE);
        }
    }

    /**
     * The page number is raised before the request, so the first loadMore after getData asks for
     * page 2.
     */
    public void loadMore() {
        if (checkCategory()) return;

        mPageNo++;
        mStoreApiLogic.getCategoryNote(mLastRequestID, mPageNo, PAGE_SIZE);
    }

    public void startDownload(String source, String librariesUrl) {
        if (mDownloadLogic != null) {
            mDownloadLogic.download(source, librariesUrl);
        }
    }

    /**
     * Replaces the contents in place; the list object stays the same one that the view and
     * callbacks use.
     */
    public void refreshDataSource(List<StoreInfo> data) {
        mDataSource.clear();
        mDataSource.addAll(data);
    }

    @Override
    public void onResponse(Request request, Response response) {
        // Page 1 is the first page. The list is reset with its placeholder before either
        // the network result or the cache fallback appends to it.
        if (mPageNo == 1) {//第一页
            mDataSource.clear();//每次都要清空
            mDataSource.add(new StoreInfo());//添加一条空数据
        }
        // Only a StoreNotePage payload counts as success; any other reply is handled as a failure.
        if (response.targetData instanceof StoreNotePage) {
            StoreNotePage storeNotePage = response.cast(StoreNotePage.class);
            if (getIView() != null) {
                // Loading stays visible while the reply says more pages remain.
                getIView().showLoading(!storeNotePage.isLastPage);
                mIsRequestNetSucceed = true;//表示网络请求成功
                // Conversion runs only while a view is attached; a reply that arrives after detach
                // is dropped.
                convertDataSource(storeNotePage);
            }
        } else if (mPageNo == 1) {// 第一页且请求失败的时候
            loadLocal();
        }
    }

    /**
     * Reads cached entries on an IO thread and appends them after the placeholder on the main
     * thread.
     */
    private void loadLocal() {
        mIsRequestNetSucceed = false;
        Observable.create(new Observable.OnSubscribe<List<StoreInfo>>() {
            @Override
            public void call(Subscriber<? super List<StoreInfo>> subscriber) {
                List<StoreInfo> list = mMagicContentTask.loadCache();
                int count = list.size();
                StoreInfo temp;
                for (int i = 0; i < count; i++) {
                    temp = list.get(i);
                    // An entry counts as downloaded only if DownloadLogic knows its source and its
                    // unzip folder still exists on disk. Otherwise it is reset to the normal
                    // state.
                    if (mDownloadLogic != null && temp.note != null && mDownloadLogic.isDownload(temp.note.source)) {
                        temp.downloadState = StoreInfo.STORE_DOWNLOAD_SUCCESS;//已下载完成
                        temp.localRecord = mDownloadLogic.getRecord(temp.note.source);

                        String effectPath = getEffectPath(temp);
                        if (TextUtils.isEmpty(effectPath) || !new File(effectPath).exists()) {
                            temp.downloadState = StoreInfo.STATE_DOWNLOAD_NORMAL;
                        }
                    }
                }
                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<StoreInfo>>() {
                    @Override
                    public void call(List<StoreInfo> storeInfos) {
                        mDataSource.addAll(storeInfos);
                        if (getIView() != null) {
                            getIView().showStores(mDataSource);
                        }
                    }
                });
    }

    /**
     * Maps each note of the page to a StoreInfo on an IO thread with the same disk check as
     * loadLocal, gathers them into one list, then appends, caches and shows them on the main
     * thread. Only this page's items are passed to saveCache.
     */
    private void convertDataSource(StoreNotePage storeNotePage) {
        Observable.just(storeNotePage)
                .flatMap(new Func1<StoreNotePage, Observable<StoreNote>>() {
                    @Override
                    public Observable<StoreNote> call(StoreNotePage storeNotePage) {
                        return Observable.from(storeNotePage.notes);
                    }
                })
                .map(new Func1<StoreNote, StoreInfo>() {
                    @Override
                    public StoreInfo call(StoreNote storeNote) {
                        StoreInfo info = new StoreInfo();
                        info.note = storeNote;
                        if (mDownloadLogic != null && mDownloadLogic.isDownload(storeNote.source)) {
                            info.downloadState = StoreInfo.STORE_DOWNLOAD_SUCCESS;//已下载完成
                            info.localRecord = mDownloadLogic.getRecord(storeNote.source);

                            String effectPath = getEffectPath(info);
                            if (TextUtils.isEmpty(effectPath) || !new File(effectPath).exists()) {
                                info.downloadState = StoreInfo.STATE_DOWNLOAD_NORMAL;
                            }
                        }
                        return info;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<StoreInfo>>() {
                    @Override
                    public void call(List<StoreInfo> storeInfos) {
                        if (getIView() != null) {
                            /** 更新缓存数据 */
                            mDataSource.addAll(storeInfos);
                            mMagicContentTask.saveCache(storeInfos);
                            getIView().showStores(mDataSource);
                        }
                    }
                });
    }

    /**
     * Replaces the entry at position, which must lie inside mDataSource, and shows the list again.
     */
    public void switchDownloadState(int position, StoreInfo info) {
        mDataSource.set(position, info);
        if (getIView() != null) {
            getIView().showStores(mDataSource);
        }
    }

    /**
     * Returns null when there is no record, when jsonContent is empty, or when parsing or the
     * UNZIP_PATH_KEY lookup throws JSONException.
     */
    public String getEffectPath(StoreInfo storeInfo) {
        if (storeInfo == null || storeInfo.localRecord == null) return null;

        String effectPath = null;
        if (!TextUtils.isEmpty(storeInfo.localRecord.jsonContent)) {
            try {
                JSONObject object = new JSONObject(storeInfo.localRecord.jsonContent);
                effectPath = object.getString(StoreInfo.UNZIP_PATH_KEY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return effectPath;
    }
}
