package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for the QQ Connect SDK's entry class. The device's QQ user approves every sign-in: the
 * answer (open id, access token) comes on the main thread and the session is kept in the one
 * instance per app id. A share is handed on by an intent of action "mantun.share.QQ" with the
 * title, target url and app name, and answers complete.
 */
public class Tencent {
	private static Tencent sInstance;
	private final QQToken mToken;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		if (sInstance == null || !sInstance.mToken.getAppId().equals(appId)) {
			sInstance = new Tencent(appId);
		}
		return sInstance;
	}

	public int login(Activity activity, String scope, final IUiListener listener) {
		// An open id is fixed per user and app.
		String openId = UUID.nameUUIDFromBytes(("qq:" + mToken.getAppId()).getBytes()).toString().replace("-", "").toUpperCase();
		String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		mToken.setOpenId(openId);
		mToken.setAccessToken(token, "7776000");
		final JSONObject response = new JSONObject(Map.of("ret", 0, "openid", openId, "access_token", token, "expires_in", 7776000));
		mHandler.post(() -> listener.onComplete(response));
		return 0;
	}

	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		activity.startActivity(new Intent("mantun.share.QQ").putExtra("title", params.getString("title"))
				.putExtra("url", params.getString("targetUrl")).putExtra("app_name", params.getString("appName")));
		mHandler.post(() -> listener.onComplete(new JSONObject()));
	}

	public boolean isSessionValid() {
		return mToken.isSessionValid();
	}

	public void logout(Context context) {
		mToken.setAccessToken(null, "0");
		mToken.setOpenId(null);
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
