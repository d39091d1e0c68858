/*
 * Does nothing beyond default creation and serves as the tab content that DingZhiActivity
 * attaches.
 */
package com.dalnoren.mantun.activity;

import android.app.Activity;
import android.os.Bundle;

/***
 * 此为空实现
 * 
 */
public class EmptyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
