// Stand-in for the GDT ad SDK's anonymous class NativeExpressAD$1 (the SDK isn't served): the
// runnable that hands the plugin's POFactory to NativeExpressAD$1$1 once the plugin is there.
package com.qq.e.ads.nativ;

import android.content.Context;

import com.qq.e.comm.pi.POFactory;

class NativeExpressAD$1 implements Runnable {
    final NativeExpressAD this$0;
    final Context val$a;
    final String val$b;
    final ADSize val$c;
    final String val$d;

    NativeExpressAD$1(NativeExpressAD ad, Context context, String appId, ADSize size, String posId) {
        this$0 = ad;
        val$a = context;
        val$b = appId;
        val$c = size;
        val$d = posId;
    }

    @Override
    public void run() {
        new NativeExpressAD$1$1(this, new POFactory()).run();
    }
}
