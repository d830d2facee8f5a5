/*
 * Implements every OnEffectListener callback as an empty method, so a listener can extend this
 * class and override only the events it needs. Events a subclass does not override are ignored,
 * including scene load errors and touch triggers.
 */
package com.pribelor.elrerix.avatar.effect;

import com.elrerix.mengine.yingke.OnEffectListener;

public class EffectCallbackAdapter implements OnEffectListener {
    @Override
    public void onEffectLoadComplete(String sceneName) {

    }

    @Override
    public void onEffectLoadError(String sceneName) {

    }

    @Override
    public void onMessage(String sceneName, String message) {

    }

    @Override
    public void onAudio(String sceneName, String audio) {

    }

    @Override
    public void onPersonActionMouthOpen(String sceneName, int personId, boolean open) {

    }

    @Override
    public void onPersonActionEyeBlink(String sceneName, int personId, boolean blink) {

    }

    @Override
    public void onFaceDetectSize(String sceneName, int faceCount) {

    }

    @Override
    public void onEffectBoutPlayComplete(String sceneName) {

    }

    @Override
    public void onEffectPlayComplete(String sceneName) {

    }

    @Override
    public void onTouchTriggered(String sceneName, int touchId, String triggerId) {

    }
}
