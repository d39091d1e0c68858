package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Weibo SDK's app registration: app key, redirect URL and scope, handed to the
 * authorization.
 */
public class AuthInfo {
	private final Bundle mBundle = new Bundle();

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		mBundle.putString("appKey", appKey);
		mBundle.putString("redirectUri", redirectUrl);
		mBundle.putString("scope", scope);
	}

	public Bundle getAuthBundle() {
		return mBundle;
	}
}
