package com.prirara.basic.activity;

import android.os.Bundle;

/**
 * Activity variant: onCreate also receives a String tag, the page's simple class name.
 */
interface IBaseActivityExtend extends IBaseExtend {
	void onCreate(Bundle savedInstanceState, String tag);
}
