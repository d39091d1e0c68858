/*
 * Runs QQ sign-in in two asynchronous steps. The Tencent login gives the openid, then a UserInfo
 * request with the resulting token adds the nickname and avatar, and the filled data goes to the
 * listener. If either step errors or is cancelled, BaseUiListener sends null.
 */
package com.dalnoren.mantun.net.utils;

import android.app.Activity;

import com.dalnoren.mantun.data.BindignLoginData;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ 登录：授权后取用户信息（昵称、头像），交给监听；取消或出错时交 null
 */
public class QQLoginUtils {

	public interface QQLoginCompleteListener {
		public void logincomplete(BindignLoginData data);
	}

	Activity mActivity;
	Tencent mTencent;
	QQLoginCompleteListener mListener;
	/**
	 * One data object is filled per instance, across both steps; calling login again reuses and
	 * overwrites it.
	 */
	BindignLoginData mData = new BindignLoginData();

	public QQLoginUtils(Activity activity) {
		mActivity = activity;
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
	}

	/**
	 * The answer comes later, so the listener may be set after this call.
	 */
	public QQLoginUtils login() {
		mTencent.login(mActivity, "all", new BaseUiListener() {
			@Override
			public void onComplete(Object response) {
				// optString gives an empty string, not null, when openid is missing, so the result
				// is never null at this point.
				mData.openid = ((JSONObject) response).optString("openid");
				// The second request runs only after the first succeeds, because it needs the
				// token the SDK holds after login.
				new UserInfo(mActivity, mTencent.getQQToken()).getUserInfo(new BaseUiListener() {
					@Override
					public void onComplete(Object response) {
						JSONObject info = (JSONObject) response;
						mData.nickname = info.optString("nickname");
						mData.avatar_url = info.optString("figureurl");
						loginComplete(mData);
					}
				});
			}
		});
		return this;
	}

	public void setQQLoginCompleteListener(QQLoginCompleteListener listener) {
		mListener = listener;
	}

	/**
	 * With no listener set, the result is dropped without notice.
	 */
	private void loginComplete(BindignLoginData data) {
		if (mListener != null) {
			mListener.logincomplete(data);
		}
	}

	/**
	 * 出错或取消都结束登录
	 */
	private abstract class BaseUiListener implements IUiListener {
		@Override
		public void onError(UiError e) {
			loginComplete(null);
		}

		@Override
		public void onCancel() {
			loginComplete(null);
		}
	}
}
