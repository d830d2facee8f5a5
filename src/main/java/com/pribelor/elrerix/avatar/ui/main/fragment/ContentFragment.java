/*
 * Shows one category's stores in a scrolling grid, as a page of the pager built by
 * MainBottomFragment, and turns grid taps into callback dispatches or into downloads through
 * ContentPresenterImpl. initialize reads the category and index that newInstance stored and swaps
 * in the parent's category when the note ids differ. It then wires a StoreAdapter to the shared
 * stores list and either requests data or refreshes from what is already held. The presenter
 * answers through showStores and showLoading. Broadcast code 9 and setUserVisibleHint can start a
 * new request, and CleanEvent arrives over EventBus, so findView registers and onDestroy
 * unregisters.
 */
package com.pribelor.elrerix.avatar.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.entity.StoreInfo;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.CallbackMvpFragment;
import com.pribelor.elrerix.avatar.ui.main.HomeActivity;
import com.pribelor.elrerix.avatar.ui.main.adapter.StoreAdapter;
import com.pribelor.elrerix.avatar.ui.main.event.CleanEvent;
import com.pribelor.elrerix.avatar.ui.main.presenter.ContentPresenterImpl;
import com.pribelor.elrerix.avatar.ui.main.view.StoreView;
import com.pribelor.elrerix.avatar.widget.ScrollLoadGridView;
import com.prirara.basic.utils.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ContentFragment extends CallbackMvpFragment implements StoreView {

    /**
     * Argument keys that newInstance writes and initialize reads back; the two must match.
     */
    private static final String EXTRA_CATEGORY_NOTE = "extra:categoryNote";
    private static final String EXTRA_INDEX = "extra:index";
    private StoreAdapter contentAdapter;
    /**
     * The same list instance is passed to setDataSource each time; showStores and the visibility
     * path clear and refill it rather than replacing it.
     */
    private List<StoreInfo> stores = new ArrayList<>();
    private CategoryInfo category;
    private ScrollLoadGridView gridView;
    /**
     * Position of this page in the parent's pager; it is compared with the parent's current index
     * and with the index carried by code 9 broadcasts.
     */
    private int index;
    /**
     * Last selected grid position, put back into the adapter when the page becomes visible. It is
     * reset to 0 when the parent's last dispatch came from a different page.
     */
    private int selectedPosition;

    @Override
    public BasePresenter createPresenter() {
        return createPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag) {
        return inflater.inflate(R.layout.main_content_fragment, container, false);
    }

    @Override
    public void findView() {
        // The guard avoids a second register call, which EventBus rejects with an exception when
        // the subscriber is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        gridView = (ScrollLoadGridView) findViewById(R.id.gridView);
        //贴纸点击具体逻辑
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes through the adapter, so any item that is not a StoreInfo is
                // ignored.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof StoreInfo) {
                    StoreInfo store = (StoreInfo) item;
                    // Position 0 is the empty choice: it is selected and code 2 is dispatched
                    // without looking at the store's download state.
                    if (position == 0) {
                        contentAdapter.setSelectedPosition(0);
                        selectedPosition = position;
                        //清空已选中贴纸
                        callback.dispatch(ContentFragment.this, 2);
                    } else {
                        // For other positions the download state picks the action. A local store
                        // dispatches its note source, a store not yet downloaded starts a
                        // download, and a downloaded store dispatches the presenter's effect path.
                        switch (store.downloadState) {
                            case StoreInfo.STORE_DOWNLOAD_LOCAL:
                                if (store.note != null&& callback != null) {
                                    String url = store.note.source;
                                    //点击贴纸选中效果
                                    contentAdapter.setSelectedPosition(position);
                                    selectedPosition = position;
                                    callback.dispatch(ContentFragment.this, 1, url);
                                }
                                break;
                            case StoreInfo.STATE_DOWNLOAD_NORMAL://未下载,则开始下载
                                // The store is marked running before switchDownloadState, so the
                                // presenter receives it already marked. The download then starts
                                // from the note's source and id.
                                store.downloadState = StoreInfo.STORE_DOWNLOAD_RUNING;
                                ((ContentPresenterImpl) getPresenter()).switchDownloadState(position, store);
                                ((ContentPresenterImpl) getPresenter()).startDownload(store.note.source, store.note.id);
                                break;
                            case StoreInfo.STORE_DOWNLOAD_SUCCESS://下载完成,则应用贴纸效果
                                // An empty effect path means the downloaded file was not found.
                                // The store goes back to the normal state instead of being
                                // applied, so the next tap downloads it again.
                                String mp4PathNotExist = ((ContentPresenterImpl) getPresenter()).getEffectPath(store);
                                if (TextUtils.isEmpty(mp4PathNotExist)) {
                                    store.downloadState = StoreInfo.STATE_DOWNLOAD_NORMAL;
                                    ((ContentPresenterImpl) getPresenter()).switchDownloadState(position, store);
                                    break;
                                }
                                if (callback != null&& !TextUtils.isEmpty(mp4PathNotExist)) {
                                    selectedPosition = position;
                                    contentAdapter.setSelectedPosition(position);
                                    selectedPosition = position;
                                    // Code 1 carries the path, the same code the local case sends
                                    // with its note source.
                                    callback.dispatch(ContentFragment.this, 1, mp4PathNotExist);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        });
        // Reaching the last grid item asks the presenter for the next page; showLoading then tells
        // the grid whether more remain.
        gridView.setOnLastItemVisibleListener(new ScrollLoadGridView.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible(ScrollLoadGridView scrollLoadGridView) {
                ((ContentPresenterImpl) getPresenter()).loadMore();
            }
        });

    }

    //接收清空按钮事件
    @Subscribe
    public void onCleanBtnEvent(CleanEvent event) {
        // Selection is set to -1 here, while a tap on position 0 sets it to 0; both dispatch code
        // 2.
        contentAdapter.setSelectedPosition(-1);
        //清空已选中贴纸
        callback.dispatch(ContentFragment.this, 2);
    }

    @Override
    public String getPageName() {
        // Null when either the category or its note is absent.
        return category != null && category.categoryNote != null ? category.categoryNote.name : null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // contentAdapter stays null until initialize has found a category, so visibility changes
        // before that do nothing.
        if (isVisibleToUser && contentAdapter != null) {
            MainBottomFragment mainBottomFragment = getParentMainFragment();
            // getCurrentIndex is the pager item at the parent's last dispatch from a page. If
            // another page dispatched since then, this page's highlight falls back to position 0.
            if (mainBottomFragment != null && mainBottomFragment.getCurrentIndex() != index) {
                selectedPosition = 0;
            }
            //确保网络请求成功一次后就不再请求数据(type为1时除外)
            if ((!((ContentPresenterImpl) getPresenter()).isRequestNetSucceed())
                    && (category.type != 1)) {
                // A refetch happens only when no request has succeeded yet and the type is not 1.
                // A type 1 category always takes the else branch and shows the held stores again
                // with the remembered selection.
                stores.clear();
                ((ContentPresenterImpl) getPresenter()).getData(category);
            } else {
                contentAdapter.setDataSource(stores);
                contentAdapter.setSelectedPosition(selectedPosition);
            }
        }
    }

    /**
     * Reaches the parent through HomeActivity's fragment slot 0. Returns null when the activity is
     * of another type or when that slot holds a different fragment type.
     */
    private MainBottomFragment getParentMainFragment() {
        if (getActivity() instanceof HomeActivity) {
            Fragment parentFragment = ((HomeActivity) getActivity()).getFragment(0);
            if (parentFragment instanceof MainBottomFragment) {
                return (MainBottomFragment) parentFragment;
            }
        }
        return null;
    }

    @Override
    public void initialize() {
        //获取数据
        Bundle extras = getArguments();
        // Without the category key nothing is set up and contentAdapter stays null, which
        // setUserVisibleHint checks.
        if (extras != null && extras.containsKey(EXTRA_CATEGORY_NOTE)) {
            category = extras.getParcelable(EXTRA_CATEGORY_NOTE);
            index = extras.getInt(EXTRA_INDEX);
            if (category != null) {
                // Syncing comes before the adapter setup, so the thumbnail and the request use the
                // parent's category when the ids differ.
                syncCategoryWithParent();
                contentAdapter = new StoreAdapter(getContext());
                contentAdapter.setSelectedPosition(selectedPosition);
                contentAdapter.setDefaultImagePath(category.thumbnail);
                gridView.setAdapter(contentAdapter);
                contentAdapter.setDataSource(stores);
                //确保网络请求成功一次后就不再请求数据(type为1时除外)
                if ((!((ContentPresenterImpl) getPresenter()).isRequestNetSucceed())
                        && (category.type != 1)) {
                    // Clearing here makes the emptiness check below send a request. When a request
                    // has already succeeded, or the type is 1, any stores still held are passed to
                    // refreshDataSource instead.
                    stores.clear();
                }
                //数据源为空时则向服务器请求数据
                if (CollectionUtil.isEmpty(stores)) {
                    ((ContentPresenterImpl) getPresenter()).getData(category);
                }
                //否则，刷新贴纸数据源
                else {
                    ((ContentPresenterImpl) getPresenter()).refreshDataSource(stores);
                }

            }

        }
    }

    /**
     * 比对在HomeActivity中的bottom及本地category实例，如果发现不同，则覆盖。
     */
    private void syncCategoryWithParent() {
        if (getParentMainFragment() != null && category != null) {
            CategoryInfo sharedCategory = getParentMainFragment().getCategory(index);
            // A null entry from getCategory, returned for an index at or past the end of the
            // parent's list, leaves the local category unchanged. Only the note ids are compared.
            if (sharedCategory != null) {
                if (!TextUtils.equals(category.categoryNote.id, sharedCategory.categoryNote.id)) {
                    category = sharedCategory;
                }
            }
        }
    }

    @Override
    public void onReceiveBroadcast(int code, Bundle args) {
        super.onReceiveBroadcast(code, args);
        // Code 9 carries the VALUE and INDEX keys that MainBottomFragment.sendCategoryBroadcast
        // writes. Only the page with the matching index reacts, and only when the note id changed,
        // so the same category sent again causes no request.
        if (code == 9) {
            CategoryInfo sharedCategory = args.getParcelable(ParamKeys.VALUE);
            int sharedCategoryIndex = args.getInt(ParamKeys.INDEX);
            if (sharedCategoryIndex == index && category != null && sharedCategory != null) {
                if (!TextUtils.equals(sharedCategory.categoryNote.id, category.categoryNote.id)) {
                    //category不一致时刷新数据
                    category = sharedCategory;
                    ((ContentPresenterImpl) getPresenter()).getData(category);
                }
            }
        }
    }

    /**
     * Stores the category and pager index under the keys that initialize reads.
     */
    public static ContentFragment newInstance(CategoryInfo category, int index) {
        ContentFragment fragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_CATEGORY_NOTE, category);
        bundle.putInt(EXTRA_INDEX, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Several methods cast getPresenter() to ContentPresenterImpl, so an override must return that
     * type or a subclass.
     */
    public ContentPresenterImpl createPresenterImpl() {
        return new ContentPresenterImpl();
    }


    @Override
    public Context getViewContext() {
        return getContext();
    }


    @Override
    public void showStores(List<StoreInfo> storeNotes) {
        //更新ScrollLoadGridView加载状态为默认状态
        gridView.resetLoadingState();
        // stores is cleared before the empty check, so a null or empty result leaves the list
        // empty and returns before setDataSource.
        stores.clear();
        if (CollectionUtil.isEmpty(storeNotes)) {
            return;
        }
        stores.addAll(storeNotes);
        contentAdapter.setDataSource(stores);
    }

    @Override
    public void showLoading(boolean hasMore) {
        // hasMore tells the grid whether reaching its end should trigger loadMore again.
        gridView.setHasMore(hasMore);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the guarded register call in findView.
        EventBus.getDefault().unregister(this);
    }
}
