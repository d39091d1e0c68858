package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Weibo open API's users/show: answers, on the main thread, the user's id and
 * screen name with no avatar (the shop gives its own), or an error when the access token is not valid.
 */
public class UsersAPI {
	private final Oauth2AccessToken mAccessToken;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void show(final long uid, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!mAccessToken.isSessionValid()) {
				listener.onWeiboException(new WeiboException("access token not valid"));
				return;
			}
			listener.onComplete(new JSONObject(Map.of("idstr", String.valueOf(uid), "screen_name", "微博用户",
					"profile_image_url", "")).toString());
		});
	}
}
