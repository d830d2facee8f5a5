package com.elrerix.mengine.wrap;

/**
 * Called back by the engine thread of MKFM2EngineWrap / MKEngineWrap: start and stop of the
 * native engine, the per-frame update and the drawing of one scene into the current surface.
 */
public interface MKEngineListener {
    void thread_startEngine();

    void thread_stopEngine();

    void engineUpdate();

    void directRender(String sceneName);
}
