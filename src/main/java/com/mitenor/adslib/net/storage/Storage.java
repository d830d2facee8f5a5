/*
 * Key-value string store that a caller implements to persist values.
 */
package com.mitenor.adslib.net.storage;

public interface Storage {
    
    /**保存键对值，负责持久化存储*/
    void putValue(String key, String value);
    
    /**根据键获取值*/
    String getValue(String key);
}
