package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK: it collects nothing.
 */
public class MobclickAgent {

	public static void onKillProcess(Context context) {
		// no session was recorded, so there is none to save before the process ends
	}
}
