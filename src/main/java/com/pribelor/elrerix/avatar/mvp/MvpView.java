/*
 * Contract a view meets so a presenter can take its Context on attach.
 */
package com.pribelor.elrerix.avatar.mvp;

import android.content.Context;

public interface MvpView {

    Context getViewContext();

}
