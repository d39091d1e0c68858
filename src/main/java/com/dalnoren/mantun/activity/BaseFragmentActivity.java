/*
 * Same screen-size capture as BaseActivity for FragmentActivity screens; both classes write the
 * same static Global fields, so whichever base class runs first sets them for the whole process.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.dalnoren.mantun.data.Global;

/**
 * 含 Fragment 的 Activity 的基类：同 BaseActivity，记下屏幕宽高
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Global.screenWidth == 0 || Global.screenHeight == 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			Global.screenWidth = dm.widthPixels;
			Global.screenHeight = dm.heightPixels;
		}
	}
}
