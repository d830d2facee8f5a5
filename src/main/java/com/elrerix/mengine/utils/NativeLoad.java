package com.elrerix.mengine.utils;

/**
 * Loads the native libraries that the engine needs besides MKEngine and MKEngineWrap. The engine
 * needs no further library, so there is nothing to load.
 */
public class NativeLoad {
    public static void loadNativeLib() {
    }
}
