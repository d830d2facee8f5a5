package com.prirara.basic.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment variant: onCreateView takes an extra String tag, the fragment's simple class name.
 */
interface IBaseFragmentExtend extends IBaseExtend {
	View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
					  String tag);
}
