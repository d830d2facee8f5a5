package com.pribelor.elrerix.avatar.cache.listener;

import java.util.List;

/**
 * Receives FileCache's async results on the main thread.
 */
public interface CacheListener {
    void onResult(Object result);

    void onListResult(List result);
}
