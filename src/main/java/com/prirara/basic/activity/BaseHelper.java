/*
 * Holds the setup an activity or fragment page shares. It finds the loading views, styles the
 * status bar from the application and an optional StatusBarInfo, then calls the page's findView
 * and initialize. It registers a local receiver for the action "<package>.broadcast". The int
 * extra "intent" selects what happens: 36864 shows or hides the loading views, 36866 finishes the
 * activity, and any other value goes to onReceiveBroadcast. An activity helper adds its activity
 * to BaseApplication when built and removes it in onDestory, which also unregisters the receiver.
 */
package com.prirara.basic.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prirara.basic.R;
import com.prirara.basic.app.BaseApplication;
import com.prirara.basic.status.StatusBarHelper;
import com.prirara.basic.status.StatusBarInfo;
import com.prirara.basic.status.StatusBarUtil;
import com.prirara.basic.utils.LogUtil;
import com.prirara.basic.widget.GifView;

public class BaseHelper {
	// 加载动画
	private ProgressBar mProgressBar;
	/**
	 * Any of the four loading views may be null when the layout lacks its id, and BaseUtils skips
	 * null entries when showing or hiding.
	 */
	private ImageView mProgressImage;
	private GifView mProgressGifView;
	private View mProgressView;

	/**
	 * Stays null unless setStatusBarInfo is called, and only init reads it, so it must be set
	 * before init.
	 */
	private StatusBarInfo mStatusBarInfo;
	private IBaseExtend iBaseExtend;

	/**
	 * Each constructor sets just one of these two fields, and getActivity and findViewById branch
	 * on which one it is.
	 */
	private Activity mAct;
	private Fragment mFragment;

	/**
	 * A fragment helper is not added to BaseApplication's list, and its init needs the fragment's
	 * view to exist already.
	 */
	public BaseHelper(Fragment fragment, IBaseExtend iBaseExtend) {
		mFragment = fragment;
		this.iBaseExtend = iBaseExtend;
	}

	/**
	 * The activity stays in BaseApplication's list until onDestory removes it.
	 */
	public BaseHelper(Activity act, IBaseExtend iBaseExtend) {
		mAct = act;
		this.iBaseExtend = iBaseExtend;
		if (act.getApplication() instanceof BaseApplication) {
			((BaseApplication) act.getApplication()).pushActivity(act);
		}
	}

	/**
	 * On an activity this must run after the content view is set, or every lookup returns null.
	 */
	public void init() {
		// 加载动画
		mProgressBar = (ProgressBar) findViewById(R.id.base_progress_bar);
		mProgressImage = (ImageView) findViewById(R.id.base_progress_iv);
		mProgressGifView = (GifView) findViewById(R.id.base_progress_gv);
		mProgressView = findViewById(R.id.base_progress_view);

		// 状态栏修改
		if (mAct != null && mAct.getApplication() instanceof BaseApplication) {
			BaseApplication app = (BaseApplication) mAct.getApplication();
			if (app.isTranslucentStatus()
					&& Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				WindowManager.LayoutParams lp = getActivity().getWindow()
						.getAttributes();
				lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				// The first match wins: image translucency, then a non-zero custom colour, then
				// the application colour. For example, an info with isTranslucentForImage false
				// and statusBarColor 0 falls through to app.getStatusBarColor().
				if (mStatusBarInfo != null && mStatusBarInfo.isTranslucentForImage) {
					// 全透明状态栏
					StatusBarUtil.setTranslucentForImageView(getActivity(),
							mStatusBarInfo.translucentForImageAlpha, null);

				} else if (mStatusBarInfo != null && mStatusBarInfo.statusBarColor != 0) {
					// 指定状态栏颜色
					StatusBarUtil.setColor(getActivity(), mStatusBarInfo.statusBarColor, 0);
				} else {
					StatusBarUtil.setColor(getActivity(), app.getStatusBarColor());
				}

				if (mStatusBarInfo != null && mStatusBarInfo.isModifyStatusBarTextColor) {
					// 动态修改状态栏文字颜色
					StatusBarHelper.setStatus(getActivity(), true, app.getStatusBarTextColor());
				}
			}
		}

		// Views are found before initialize runs, and the receiver is registered last, so no
		// broadcast reaches the page before its setup ends.
		this.iBaseExtend.findView();
		this.iBaseExtend.initialize();
		registerReceiver();
	}

	/**
	 * Failures are only logged, so the page then gets no broadcasts. A registration from an earlier
	 * init (a fragment's view made again, another content view) is replaced, not added to.
	 */
	private void registerReceiver() {
		try {
			// The action string is built the same way as in the BaseUtils senders, so both sides
			// meet on "<package>.broadcast".
			PackageInfo info = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					broadcastReceiver, new IntentFilter(info.packageName + ".broadcast"));
		} catch (Exception ex) {
			LogUtil.error(getClass(), ex.getMessage());
		}
	}

	public void setStatusBarInfo(StatusBarInfo info) {
		mStatusBarInfo = info;
	}

	/**
	 * 广播
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A fragment that has left its activity returns null here, and the broadcast is
				// then ignored.
				if (getActivity() != null) {
					PackageInfo info = getActivity().getPackageManager()
							.getPackageInfo(getActivity().getPackageName(), 0);
					if (intent.getAction().equals(info.packageName + ".broadcast")) {
						Bundle extras = intent.getExtras();
						// A missing "intent" key reads as 0, which takes the default branch and
						// reaches onReceiveBroadcast with type 0.
						switch (extras.getInt("intent")) {
							case 36864:
								// A missing "state" key reads as false, which hides the views.
								if (extras.getBoolean("state")) {
									showLoadingProgress();// 显示圆圈加载条
								} else {
									dismissLoadingProgress();// 不显示圆圈加载条
								}
								break;
							case 36866:
								getActivity().finish();
								break;
							default:
								int type = extras.getInt("intent");
								// The whole extras bundle is passed on, including the "intent" key
								// itself.
								iBaseExtend.onReceiveBroadcast(type, intent.getExtras());
								break;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException ex) {
				LogUtil.error(getClass(), ex.getMessage());
			}
		}
	};

	/**
	 * Shows all four loading views that init found or that the add methods set.
	 */
	public void showLoadingProgress() {
		showProgress(mProgressBar, mProgressImage, mProgressGifView, mProgressView);
	}

	protected void showProgress(View... view) {
		BaseUtils.showProgress(getActivity(), view);
	}

	public void dismissLoadingProgress() {
		dismissProgress(mProgressBar, mProgressImage, mProgressGifView, mProgressView);
	}

	protected void dismissProgress(View... view) {
		BaseUtils.dismissProgress(view);
	}

	/**
	 * Init assigns this field from the layout, so a view added before init is overwritten by the
	 * lookup.
	 */
	public void addProgressView(final View view) {
		mProgressView = view;
	}

	public void addProgressImage(final ImageView view) {
		mProgressImage = view;
	}

	private View findViewById(int id) {
		if (mAct != null) {
			return mAct.findViewById(id);
		} else {
			// This throws if the fragment has no view yet.
			return mFragment.getView().findViewById(id);
		}
	}

	public Activity getActivity() {
		if (mFragment != null) {
			return mFragment.getActivity();
		} else {
			return mAct;
		}
	}

	/**
	 * A value of 0 finishes at once. Otherwise the timer ticks every second and finishes when it
	 * runs out, e.g. 3000 finishes about 3 s later, unless a fragment has left its activity by then.
	 */
	public void finish(long ms) {
		if (ms == 0) {
			getActivity().finish();
		} else {
			// Onfinish ends the page and onTick does nothing, so the 1000 ms interval has no
			// visible effect.
			new CountDownTimer(ms, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					if (getActivity() != null) {
						finish(0);
					}
				}
			}.start();
		}
	}

	/**
	 * The field is nulled in finally, so a second call does nothing even if unregistering threw.
	 */
	public void onDestory() {
		if (mAct != null && mAct.getApplication() instanceof BaseApplication) {
			((BaseApplication) mAct.getApplication()).removeActivity(mAct);
		}

		if (broadcastReceiver != null) {
			try {
				LocalBroadcastManager.getInstance(getActivity())
						.unregisterReceiver(broadcastReceiver);
			} catch (Exception ex) {
				LogUtil.error(getClass(), ex.getMessage());
			} finally {
				broadcastReceiver = null;
			}
		}
	}
}
