/*
 * Base for plain activities: whenever Global still holds a zero width or height, onCreate fills
 * both from the display metrics in pixels, and once both are set later activities skip it.
 */
package com.dalnoren.mantun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.dalnoren.mantun.data.Global;

/**
 * 所有普通 Activity 的基类：退出后再进入时重新记下屏幕宽高
 */
public class BaseActivity extends Activity {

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
