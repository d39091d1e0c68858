package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK's payment call, a billing service: the user cancels every payment,
 * so nothing is paid. Like the real one it blocks its (worker) thread and returns the result string.
 */
public class PayTask {
	// the activity the real cashier shows over
	private final Activity mActivity;

	public PayTask(Activity activity) {
		mActivity = activity;
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
