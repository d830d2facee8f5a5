package com.pribelor.elrerix.avatar.effect;

import com.elrerix.mengine.yingke.OnEffectListener;

/**
 * Every OnEffectListener callback is an empty no-op, so a subclass overrides only the events it
 * needs and the rest are ignored.
 */
public class EffectCallbackAdapter implements OnEffectListener {
    @Override
    public void onEffectLoadComplete(String s) {

    }

    @Override
    public void onEffectLoadError(String s) {

    }

    @Override
    public void onMessage(String s, String s1) {

    }

    @Override
    public void onAudio(String s, String s1) {

    }

    @Override
    public void onPersonActionMouthOpen(String s, int i, boolean b) {

    }

    @Override
    public void onPersonActionEyeBlink(String s, int i, boolean b) {

    }

    @Override
    public void onFaceDetectSize(String s, int i) {

    }

    @Override
    public void onEffectBoutPlayComplete(String s) {

    }

    @Override
    public void onEffectPlayComplete(String s) {

    }

    @Override
    public void onTouchTriggered(String s, int i, String s1) {

    }
}
