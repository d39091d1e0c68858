package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.component.WeiboSdkBrowser;

/**
 * Stand-in for the Weibo SDK's sign-in: starts the authorization screen for a result, which the
 * app hands back to authorizeCallBack from its onActivityResult; that answers the listener.
 */
public class SsoHandler {
	private static final int REQUEST_CODE_AUTHORIZE = 7001;
	private final Activity mActivity;
	private final AuthInfo mAuthInfo;
	private WeiboAuthListener mListener;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		mActivity = activity;
		mAuthInfo = authInfo;
	}

	public void authorize(WeiboAuthListener listener) {
		mListener = listener;
		Intent intent = new Intent(mActivity, WeiboSdkBrowser.class).putExtras(mAuthInfo.getAuthBundle());
		mActivity.startActivityForResult(intent, REQUEST_CODE_AUTHORIZE);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_AUTHORIZE || mListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			mListener.onComplete(data.getExtras());
		} else {
			mListener.onCancel();
		}
	}
}
