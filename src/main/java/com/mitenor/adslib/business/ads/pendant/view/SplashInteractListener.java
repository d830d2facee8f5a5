/*
 * Callback reporting an ad interaction's action code and clicked view, on top of ExitViewListener.
 */
package com.mitenor.adslib.business.ads.pendant.view;

import android.view.View;

import com.mitenor.adslib.business.ads.exitview.ExitViewListener;

/**
 * 广告交互监听类
 */
public interface SplashInteractListener extends ExitViewListener {

    void onAdInteract(int action, View clickView);
}
