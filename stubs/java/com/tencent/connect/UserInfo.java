package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the QQ Connect SDK's user info call: answers, on the main thread, the nickname of the
 * signed-in user and no avatar (the shop gives its own).
 */
public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	public void getUserInfo(final IUiListener listener) {
		final JSONObject info = new JSONObject(Map.of("ret", 0, "nickname", "QQ用户", "figureurl", ""));
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(info));
	}
}
