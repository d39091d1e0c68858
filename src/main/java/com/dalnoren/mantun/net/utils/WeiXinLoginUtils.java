/*
 * Runs WeChat sign-in as a chain. login sends an auth request, WXEntryActivity broadcasts the
 * code, the receiver trades the code for an access_token, and mHandler then requests the user
 * info. The result goes to the listener as BindignLoginData. Both network steps report back
 * through mHandler, told apart by msg.what, and any missing code, token or openid ends the chain
 * with null.
 */
package com.dalnoren.mantun.net.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.dalnoren.mantun.data.BindignLoginData;
import com.dalnoren.mantun.data.WxAccessTokenData;
import com.dalnoren.mantun.data.WxUserInfoData;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信登录：微信授权后 WXEntryActivity 用广播 "weixinlogin" 送回 code，再用 code 换 access_token，
 * 然后取用户信息交给监听；取消或出错时交 null。页面销毁时要调 unregisterReceiver()
 */
public class WeiXinLoginUtils {
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private static final String APP_SECRET = "YOUR_WX_APP_SECRET";
	/**
	 * These two values tell apart the replies arriving at mHandler: the token exchange, then the
	 * user info.
	 */
	private static final int mTokenRequestCode = 0;
	private static final int mUserInfoRequestCode = 1;

	public interface WXLoginCompleteListener {
		public void logincomplete(BindignLoginData data);
	}

	Activity mActivity;
	IWXAPI mApi;
	WXLoginCompleteListener mListener;

	public WeiXinLoginUtils(Activity activity) {
		mActivity = activity;
		mApi = WXAPIFactory.createWXAPI(activity, APP_ID);
		mApi.registerApp(APP_ID);
		// The receiver is registered as soon as the object is built, so every instance needs a
		// later unregisterReceiver call on the same Activity.
		mActivity.registerReceiver(mReceiver, new IntentFilter("weixinlogin"));
	}

	/**
	 * The answer comes later, so the listener may be set after this call.
	 */
	public WeiXinLoginUtils login() {
		SendAuth.Req req = new SendAuth.Req();
		// snsapi_userinfo is the scope that allows the later request for the nickname and avatar.
		req.scope = "snsapi_userinfo";
		req.state = "mantun_login";
		mApi.sendReq(req);
		return this;
	}

	public void setWXLoginCompleteListener(WXLoginCompleteListener listener) {
		mListener = listener;
	}

	public void unregisterReceiver() {
		mActivity.unregisterReceiver(mReceiver);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");
			// A broadcast without a code, for a cancel or a denial, ends the login with null.
			if (code == null) {
				loginComplete(null);
			} else {
				// The token exchange reply must come back to mHandler with what set to
				// mTokenRequestCode and obj holding a WxAccessTokenData or null, which is what the
				// handler below expects.
				new DownLoadDataLib("get", new WxAccessTokenData()).setHandlerwhat(mTokenRequestCode).setHandler(mHandler)
						.getWxAccessToken("appid=" + APP_ID + "&secret=" + APP_SECRET + "&code=" + code
								+ "&grant_type=authorization_code");
			}
		}
	};

	/**
	 * Handler's no-argument constructor binds to the Looper of the thread that builds this object,
	 * so WeiXinLoginUtils must be created on a thread with a Looper, such as the UI thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case mTokenRequestCode:
					WxAccessTokenData token = (WxAccessTokenData) msg.obj;
					// A null reply or a reply without access_token, as the API gives on failure,
					// stops the chain here.
					if (token == null || token.access_token == null) {
						loginComplete(null);
					} else {
						new DownLoadDataLib("get", new WxUserInfoData()).setHandlerwhat(mUserInfoRequestCode)
								.setHandler(mHandler).getWxUserInfo("access_token=" + token.access_token + "&openid=" + token.openid);
					}
					break;
				case mUserInfoRequestCode:
					WxUserInfoData info = (WxUserInfoData) msg.obj;
					// openid is the only field checked; nickname and headimgurl may still be null
					// in the data passed on.
					if (info == null || info.openid == null) {
						loginComplete(null);
					} else {
						BindignLoginData data = new BindignLoginData();
						data.openid = info.openid;
						data.nickname = info.nickname;
						data.avatar_url = info.headimgurl;
						loginComplete(data);
					}
					break;
			}
		}
	};

	private void loginComplete(BindignLoginData data) {
		if (mListener != null) {
			mListener.logincomplete(data);
		}
	}
}
