// Stand-in for the GDT ad SDK's com.qq.e.comm.adevent.ADListener (the SDK isn't served): the type of
// the listener that the delegate is made with.
package com.qq.e.comm.adevent;

public interface ADListener {
}
