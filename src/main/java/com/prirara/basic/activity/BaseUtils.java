/*
 * Static helpers for the base pages. The senders build an Intent with the action
 * "<package>.broadcast" and an int "intent" code, then send it through LocalBroadcastManager to
 * every page whose BaseHelper registered its receiver. If the package lookup fails, the error is
 * only logged and nothing is sent. showProgress and dismissProgress turn a set of views into the
 * loading indicator: they make each view visible or invisible, and for an ImageView they start or
 * stop a rotation.
 */
package com.prirara.basic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prirara.basic.R;
import com.prirara.basic.app.BaseApplication;
import com.prirara.basic.utils.LogUtil;
import com.prirara.basic.widget.GifView;

public class BaseUtils {

	/**
	 * 发送广播给BasActivity
	 */
	public static final void requestExit(Context context) {
		// Every page registered in this process receives code 36866 and finishes its activity.
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			Intent intent = new Intent();
			intent.setAction(info.packageName + ".broadcast");

			intent.putExtra("intent", 36866);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(BaseUtils.class, e.getMessage());
		}
	}

	/**
	 * 发送广播给BasActivity，加载圆圈显示与不显示
	 *
	 * @param isShow
	 */
	public static void sendProgressBroadcast(Context context, Boolean isShow) {
		if (context.getApplicationContext() instanceof BaseApplication) {

		}
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			Intent intent = new Intent();
			intent.setAction(info.packageName + ".broadcast");

			// The receiver reads "state" to decide between showing and hiding the loading views.
			intent.putExtra("intent", 36864);
			intent.putExtra("state", isShow);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(BaseUtils.class, e.getMessage());
		}
	}

	/**
	 * With a class given, the matching base activity is changed directly on the calling thread and
	 * only that page is affected. If cls is null, the application is not a BaseApplication, or the
	 * lookup returns something that is none of the three base types, including null, the method
	 * falls back to a broadcast that reaches every page.
	 */
	public static void sendProgressBroadcast(Context context, Boolean isShow, Class cls) {
		if (cls == null) {
			sendProgressBroadcast(context, isShow);
		} else if (context.getApplicationContext() instanceof BaseApplication) {
			// 指定某个类
			Activity act = ((BaseApplication) context.getApplicationContext()).getActivity(cls);
			if (act instanceof BaseActivity) {
				if (isShow) {
					((BaseActivity) act).showLoadingProgress();// 显示圆圈加载条
				} else {
					((BaseActivity) act).dismissLoadingProgress();// 不显示圆圈加载条
				}
			} else if (act instanceof BaseFragmentActivity) {
				if (isShow) {
					((BaseFragmentActivity) act).showLoadingProgress();// 显示圆圈加载条
				} else {
					((BaseFragmentActivity) act).dismissLoadingProgress();// 不显示圆圈加载条
				}
			} else if (act instanceof BaseAppCompatActivity) {
				if (isShow) {
					((BaseAppCompatActivity) act).showLoadingProgress();// 显示圆圈加载条
				} else {
					((BaseAppCompatActivity) act).dismissLoadingProgress();// 不显示圆圈加载条
				}
			} else {
				sendProgressBroadcast(context, isShow);
			}
		} else {
			sendProgressBroadcast(context, isShow);
		}
	}

	/**
	 * 发送广播
	 *
	 * @param action
	 *            不包括bundle消息
	 */
	public static final void sendBroadcast(Context context, final int action) {
		// Sends just the action code, with no extra data.
		sendBroadcast(context, action, null);
	}

	/**
	 * 发送广播
	 *
	 * @param action
	 * @param bundle
	 */
	public static final void sendBroadcast(Context context, final int action, Bundle bundle) {
		try {
			PackageInfo info = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			Intent intent = new Intent();
			intent.setAction(info.packageName + ".broadcast");

			// The bundle is merged after the code, so a bundle holding its own "intent" key
			// replaces it. For example, action 5 with a bundle of {"intent": 7} is delivered as 7.
			intent.putExtra("intent", action);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(BaseUtils.class, e.getMessage());
		}
	}


	public static void showProgress(Context context, View... view) {
		// A null or empty argument does nothing, and null entries are skipped.
		if (view != null && view.length > 0) {
			for (View v : view) {
				if (v instanceof ImageView) {
					v.setVisibility(View.VISIBLE);
					// Each call loads a new rotate_progress animation, and the linear interpolator
					// keeps the spin at an even speed.
					Animation operatingAnim = AnimationUtils.loadAnimation(context,
							R.anim.rotate_progress);
					operatingAnim.setInterpolator(new LinearInterpolator());
					v.startAnimation(operatingAnim);
				} else if (v instanceof ProgressBar) {
					v.setVisibility(View.VISIBLE);
				} else if (v instanceof GifView) {
					v.setVisibility(View.VISIBLE);
				} else {
					if(v != null) {
						v.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * Hidden views use INVISIBLE, so they keep their layout space.
	 */
	public static void dismissProgress(View... view) {
		if (view != null && view.length > 0) {
			for (View v : view) {
				if (v instanceof ImageView) {
					v.setVisibility(View.INVISIBLE);
					// Clearing the animation stops the rotation that showProgress started.
					v.clearAnimation();
				} else if (v instanceof ProgressBar) {
					v.setVisibility(View.INVISIBLE);
				} else if (v instanceof GifView) {
					v.setVisibility(View.INVISIBLE);
				} else {
					if(v != null) {
						v.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	}
}
