package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Weibo SDK's share entry: a web page share is handed on by an intent of action
 * "mantun.share.WEIBO" with the page's title, description and url; an answer of the Weibo client
 * (the "weibo.errcode" extra of an intent) goes to the handler.
 */
public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public int getWeiboAppSupportAPI() {
				// the stand-in Weibo client's own API level
				return 1;
			}

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (!intent.hasExtra("weibo.errcode")) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra("weibo.errcode", 0);
				handler.onResponse(resp);
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
				WebpageObject page = (WebpageObject) ((SendMultiMessageToWeiboRequest) request).multiMessage.mediaObject;
				activity.startActivity(new Intent("mantun.share.WEIBO").putExtra("title", page.title)
						.putExtra("description", page.description).putExtra("url", page.actionUrl));
				return true;
			}
		};
	}
}
