/*
 * Single method through which a fragment passes an event and any arguments to its owner.
 */
package com.pribelor.elrerix.avatar.mvp.callback;

import com.prirara.basic.activity.BaseFragment;

public interface FragmentCallback {
    /**
     * 分发事件
     */
    void dispatch(BaseFragment f, Object... args);
}
