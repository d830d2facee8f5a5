/*
 * Callbacks a page gives BaseHelper. Init calls findView and then initialize, and the receiver
 * passes codes it does not handle to onReceiveBroadcast.
 */
package com.prirara.basic.activity;

import android.os.Bundle;
import android.view.View;

interface IBaseExtend {
	/**
	 * 广播回调，返回intent和bundle数据
	 *
	 * @param action
	 */
	void onReceiveBroadcast(int action, Bundle bundle);

	/**
	 * 初始化UI控件
	 */
	void findView();

	/**
	 * 初始化数据
	 */
	void initialize();

	/**
	 * 页面跳转，关闭，处理点击事件
	 */
	void actionFinish(View v);

	void sendBroadcast(final int action);

	void sendBroadcast(final int action, Bundle bundle);

	void requestExit();
}
