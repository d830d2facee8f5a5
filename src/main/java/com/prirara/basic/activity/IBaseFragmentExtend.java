package com.prirara.basic.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment variant: onCreateView takes an extra String args parameter.
 */
interface IBaseFragmentExtend extends IBaseExtend {
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
					  String args);
}
