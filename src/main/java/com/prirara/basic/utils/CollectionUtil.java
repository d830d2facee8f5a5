package com.prirara.basic.utils;

import com.prirara.store.util.CollectionUtils;

/**
 * The basic library's name for CollectionUtils: isEmpty(Collection) is true for null or empty.
 */
public class CollectionUtil extends CollectionUtils {
}
