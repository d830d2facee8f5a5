package com.elrerix.mengine.yingke;

/**
 * Events of the engine for one scene (logic window): effect loads, messages, face actions and
 * play state.
 */
public interface OnEffectListener {
    void onEffectLoadComplete(String sceneName);

    void onEffectLoadError(String sceneName);

    void onMessage(String sceneName, String message);

    void onAudio(String sceneName, String audio);

    void onPersonActionMouthOpen(String sceneName, int personId, boolean open);

    void onPersonActionEyeBlink(String sceneName, int personId, boolean blink);

    void onFaceDetectSize(String sceneName, int faceCount);

    void onEffectBoutPlayComplete(String sceneName);

    void onEffectPlayComplete(String sceneName);

    void onTouchTriggered(String sceneName, int touchId, String triggerId);
}
