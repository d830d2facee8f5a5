package com.prirara.basic.activity;

import android.os.Bundle;

/**
 * Activity variant: onCreate also receives a String args value.
 */
interface IBaseActivityExtend extends IBaseExtend {
	void onCreate(Bundle savedInstanceState, String args);
}
