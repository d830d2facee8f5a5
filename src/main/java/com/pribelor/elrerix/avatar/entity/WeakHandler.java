/*
 * A Handler that keeps only a weak reference to its owner and forwards messages to onMessage while
 * that owner is still reachable, dropping them once it is collected.
 */
package com.pribelor.elrerix.avatar.entity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {

    protected final WeakReference<T> reference;

    public WeakHandler(T ref) {
        this.reference = new WeakReference<>(ref);
    }

    @Override
    public void handleMessage(Message msg) {
        T ref = reference.get();
        if (ref != null) {
            onMessage(msg);
        }
    }

    protected abstract void onMessage(Message msg);
}
