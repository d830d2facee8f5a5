/*
 * Runnable that, given a non-null POFactory, obtains a native express delegate from it using
 * values held by the enclosing objects. It then passes the outer object's g, h and i, when
 * non-null, to the browser-type, download-confirm and video-option setters, and calls loadAD for
 * each queued count.
 */
package com.qq.e.ads.nativ;

import com.qq.e.comm.pi.POFactory;
import com.qq.e.comm.util.GDTLogger;

import java.util.Iterator;

class NativeExpressAD$1$1 implements Runnable {
	private NativeExpressAD$1 b;
	private POFactory val$a;

	NativeExpressAD$1$1(NativeExpressAD$1 outer, POFactory factory) {
		b = outer;
		val$a = factory;
	}

	@Override
	public void run() {
		try {
			if (this.val$a != null) {
				this.b.this$0.a = this.val$a.getNativeExpressADDelegate(this.b.val$a, this.b.val$c,
						this.b.val$b, this.b.val$d, this.b.this$0.new ADListenerAdapter((byte) 0));

				NativeExpressAD.access$2500(this.b.this$0, true);
				if (this.b.this$0.g != null){
					this.b.this$0.setBrowserType(this.b.this$0.g);
				}

				if (this.b.this$0.h != null){
					this.b.this$0.setDownAPPConfirmPolicy(this.b.this$0.h);
				}

				if (this.b.this$0.i != null) {
					this.b.this$0.setVideoOption(this.b.this$0.i);
				}

				// Calls loadAD once per Integer in e, in iteration order.
				for (Iterator iterator = this.b.this$0.e.iterator(); iterator.hasNext();) {
					int count = ((Integer) iterator.next()).intValue();
					this.b.this$0.loadAD(count);
				}
			}
		} catch (Throwable t) {
			GDTLogger.e("Exception while init Native Express AD Core", t);
		} finally {
			// Repeated in finally so that the call with true also happens when the factory is null
			// or any step throws.
			NativeExpressAD.access$2500(this.b.this$0, true);
		}
	}
}
