/*
 * Runs Weibo sign-in. authorize starts the SSO flow, and the Activity must pass its
 * onActivityResult arguments to callBack so the flow can finish. A valid token is saved to
 * SharedPreferences and then used to fetch the user through UsersAPI.show. The openid, nickname
 * and avatar go to the listener, and any cancel, error, invalid token or bad reply sends null
 * instead.
 */
package com.dalnoren.mantun.net.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalnoren.mantun.data.BindignLoginData;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博登录：授权结果经 Activity 的 onActivityResult 交给 callBack()，保存 token
 * （SharedPreferences "com_weibo_sdk_android"），再取用户信息交给监听；取消或出错时交 null
 */
public class WeiBoLoginUtils {
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.sina.com";
	private static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

	public interface WeiboLoginCompleteListener {
		public void logincomplete(BindignLoginData data);
	}

	Activity mActivity;
	SsoHandler mSsoHandler;
	WeiboLoginCompleteListener mListener;

	public WeiBoLoginUtils(Activity activity) {
		mActivity = activity;
		// The AuthInfo carries the app key, redirect url and requested scopes, and the SsoHandler
		// uses them for every authorize call.
		mSsoHandler = new SsoHandler(activity, new AuthInfo(activity, APP_KEY, REDIRECT_URL, SCOPE));
	}

	/**
	 * The answer comes later, so the listener may be set after this call.
	 */
	public WeiBoLoginUtils login() {
		mSsoHandler.authorize(new AuthListener());
		return this;
	}

	public void setWeiboLoginCompleteListener(WeiboLoginCompleteListener listener) {
		mListener = listener;
	}

	/**
	 * Must be called from the Activity's onActivityResult; without it the SSO result never reaches
	 * AuthListener.
	 */
	public void callBack(int requestCode, int resultCode, Intent data) {
		mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	}

	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
			// The Bundle can arrive without a usable token, and then the login ends with null
			// before anything is saved.
			if (!token.isSessionValid()) {
				loginComplete(null);
				return;
			}
			// The uid, token and expiry time are committed before the user request is sent, so
			// they stay stored even if that request fails.
			mActivity.getSharedPreferences("com_weibo_sdk_android", Context.MODE_APPEND).edit()
					.putString("uid", token.getUid()).putString("access_token", token.getToken())
					.putLong("expires_in", token.getExpiresTime()).commit();
			// The uid is parsed as a long, so it must be numeric text.
			new UsersAPI(mActivity, APP_KEY, token).show(Long.parseLong(token.getUid()), new RequestListener() {
				@Override
				public void onComplete(String response) {
					try {
						JSONObject user = new JSONObject(response);
						BindignLoginData data = new BindignLoginData();
						// getString throws when idstr is missing, which ends in the catch below
						// and sends null. The other two fields use optString and fall back to an
						// empty string.
						data.openid = user.getString("idstr");
						data.nickname = user.optString("screen_name");
						data.avatar_url = user.optString("profile_image_url");
						loginComplete(data);
					} catch (JSONException e) {
						e.printStackTrace();
						loginComplete(null);
					}
				}

				@Override
				public void onWeiboException(WeiboException e) {
					// A failed user request also ends the login, with null.
					e.printStackTrace();
					loginComplete(null);
				}
			});
		}

		@Override
		public void onWeiboException(WeiboException e) {
			e.printStackTrace();
			loginComplete(null);
		}

		@Override
		public void onCancel() {
			loginComplete(null);
		}
	}

	private void loginComplete(BindignLoginData data) {
		if (mListener != null) {
			mListener.logincomplete(data);
		}
	}
}
