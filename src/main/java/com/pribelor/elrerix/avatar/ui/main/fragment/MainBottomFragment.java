/*
 * Hosts the category strip and a ViewPager of ContentFragment pages, and keeps the strip's
 * highlight and the pager's page in step. initialize asks MainBottomPresenterImpl for the
 * categories of the category passed in the arguments. showCategories then rebuilds the category
 * and page lists, broadcasts each category with code 9 and installs a new pager adapter. Pages
 * dispatch back through this fragment as their FragmentCallback, which records the current pager
 * item and forwards the arguments with the selected category's note id appended. ContentFragment
 * reads getCategory and getCurrentIndex to align its category and selection.
 */
package com.pribelor.elrerix.avatar.ui.main.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.config.ParamKeys;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.entity.CategoryInfo;
import com.pribelor.elrerix.avatar.mvp.BasePresenter;
import com.pribelor.elrerix.avatar.mvp.CallbackMvpFragment;
import com.pribelor.elrerix.avatar.mvp.callback.FragmentCallback;
import com.pribelor.elrerix.avatar.ui.main.adapter.CategoryAdapter;
import com.pribelor.elrerix.avatar.ui.main.event.CleanEvent;
import com.pribelor.elrerix.avatar.ui.main.presenter.MainBottomPresenterImpl;
import com.pribelor.elrerix.avatar.ui.main.view.CategoryView;
import com.prirara.basic.activity.BaseFragment;
import com.prirara.basic.adapter.BaseRecyclerAdapter;
import com.prirara.basic.adapter.FragmentViewPagerAdapter;
import com.prirara.basic.utils.NetworkUtil;
import com.prirara.basic.utils.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MainBottomFragment extends CallbackMvpFragment implements FragmentCallback, CategoryView {
    private CategoryAdapter categoryAdapter;
    private RecyclerView categoryList;
    private ViewPager viewPager;
    /**
     * Only categories with a categoryNote get a page, but each page keeps its category's list
     * index. Page positions therefore differ from category positions once a note is null.
     */
    private List<ContentFragment> fragments = new ArrayList<>();
    //category列表
    private List<CategoryInfo> categories = new ArrayList<>();
    /**
     * Pager item that was current at the last dispatch from a page;
     * ContentFragment.setUserVisibleHint reads it.
     */
    private int currentIndex;
    //传入的category数据
    private CategoryInfo selectedCategory;
    /**
     * Set from connectivity in initialize or by a code 16 broadcast; while it is false, code 16
     * triggers one request.
     */
    private boolean requested = false;

    @Override
    public BasePresenter createPresenter() {
        return createPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, String tag) {
        return inflater.inflate(R.layout.main_fragment, container, false);
    }

    @Override
    public void findView() {
        categoryList = (RecyclerView) findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        categoryList.setLayoutManager(layoutManager);
        categoryAdapter = new CategoryAdapter(getContext());
        // A strip tap moves the pager, and onPageSelected then scrolls and highlights the strip
        // for that position.
        categoryAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClickListener(int position) {
                categoryAdapter.setSelectedPosition(position);
                viewPager.setCurrentItem(position);
            }
        });
        categoryList.setAdapter(categoryAdapter);
        ((ImageView) findViewById(R.id.iv_clean)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clean button reaches the pages through EventBus, so each ContentFragment
                // registered at that moment handles the CleanEvent.
                EventBus.getDefault().post(new CleanEvent());
            }
        });
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //滚动到当前显示区域
                categoryList.smoothScrollToPosition(position);
                // 设置为选中状态
                categoryAdapter.setSelectedPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void initialize() {
        //获取传进来的数据
        Bundle extras = getArguments();
        if (extras != null && extras.containsKey(ParamKeys.DATA)) {
            selectedCategory = extras.getParcelable(ParamKeys.DATA);
            if (selectedCategory != null) {
                ((MainBottomPresenterImpl) getPresenter()).getData(selectedCategory);
            }
        }
        // requested is computed from connectivity alone, after any request above. Without a
        // network at start, the next code 16 broadcast calls getData once more.
        requested = NetworkUtil.isNetworkAvaiable(App.getInstance()) && NetworkUtil.isNetworkConnected(App.getInstance());
    }

    public MainBottomPresenterImpl createPresenterImpl() {
        return new MainBottomPresenterImpl();
    }

    @Override
    public Context getViewContext() {
        return getContext();
    }

    @Override
    public void showCategories(List<CategoryInfo> datas) {
        // Both lists are rebuilt from scratch, so a repeated call replaces all pages rather than
        // adding to them.
        fragments.clear();
        categoryAdapter.setDataSource(datas);
        //清空旧数据
        categories.clear();
        categories.addAll(datas);
        for (int i = 0; i < datas.size(); i++) {
            // 组装放进viewpager中的fragments
            CategoryInfo category = datas.get(i);
            if (category.categoryNote != null) {
                //广播发送每个category数据
                sendCategoryBroadcast(category, i);
                ContentFragment fragment = ContentFragment.newInstance(category, i);
                // Page dispatches are routed through this fragment's dispatch method.
                fragment.setCallback(this);
                fragments.add(fragment);
            }
        }
        // A new adapter is made on every call over the shared fragments list, and the view resets
        // to the first page and the first strip item.
        viewPager.setAdapter(new CategoryPagerAdapter(getActivity().getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(0);
        categoryAdapter.setSelectedPosition(0);
    }

    /**
     * Indexes follow the order of the last showCategories data, including entries without a note;
     * an index at or past the end gives null.
     */
    public CategoryInfo getCategory(int index) {
        if (categories.size() > index) {
            return categories.get(index);
        }
        return null;
    }

    /**
     * Code 9 with VALUE and INDEX is the message that ContentFragment.onReceiveBroadcast reads.
     */
    private void sendCategoryBroadcast(CategoryInfo category, int index) {
        Bundle args = new Bundle();
        args.putParcelable(ParamKeys.VALUE, category);
        args.putInt(ParamKeys.INDEX, index);
        sendBroadcast(9, args);
    }

    @Override
    public void onReceiveBroadcast(int code, Bundle args) {
        super.onReceiveBroadcast(code, args);
        // Runs at most once while requested stays false. The flag is set even when
        // selectedCategory is null, so no later code 16 tries again.
        if (code == 16 && !requested) {
            if (selectedCategory != null) {
                ((MainBottomPresenterImpl) getPresenter()).getData(selectedCategory);
            }
            requested = true;
        }

    }

    @Override
    public void showMessage(String text) {
        // Uses the application instance as the context for the toast.
        ToastUtil.show(App.getInstance(), text);
    }

    @Override
    public void dispatch(BaseFragment caller, Object... args) {
        // Dispatches from other fragment types are dropped. ContentFragment dispatches are
        // forwarded only when this fragment has its own callback.
        if (caller instanceof ContentFragment) {
            if (callback != null) {
                currentIndex = viewPager.getCurrentItem();//用于判断切换用
                /*
                附加category parent id到args
                 */
                Object[] fargs = appendCategoryId(args);
                callback.dispatch(caller, fargs);
            }
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Copies args and adds the selected category's note id as the last element. For example (1,
     * url) becomes (1, url, id) and (2) becomes (2, id).
     */
    private Object[] appendCategoryId(Object... args) {
        Object[] fargs = new Object[args.length + 1];
        String categoryId = selectedCategory.categoryNote.id;
        for (int i = 0; i < fargs.length; i++) {
            if (i == fargs.length - 1) {
                fargs[i] = categoryId;
            } else {
                fargs[i] = args[i];
            }
        }
        return fargs;
    }

    private String getCategoryId() {
        return selectedCategory != null && selectedCategory.categoryNote != null ? selectedCategory.categoryNote.id : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the page list that CategoryPagerAdapter also reads, since both share one
        // instance.
        fragments.clear();
    }

    /**
     * Serves pages from the list it shares with the outer fragment, so getCount follows any later
     * change to that list.
     */
    private class CategoryPagerAdapter extends FragmentViewPagerAdapter {

        private List<ContentFragment> pages;

        CategoryPagerAdapter(FragmentManager fm, List<ContentFragment> pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
