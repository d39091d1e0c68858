package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stand-in for the Weibo SDK's share entry: a web page share opens the Weibo client's share screen
 * with the page's title, description and url; an answer of the Weibo client (the
 * "_weibo_resp_errcode" extra of an intent) goes to the handler.
 */
public class WeiboShareSDK {

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public int getWeiboAppSupportAPI() {
				// the API level of the stand-in Weibo client
				return 10351;
			}

			@Override
			public boolean registerApp() {
				return true;
			}

			@Override
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
				if (!intent.hasExtra("_weibo_resp_errcode")) {
					return false;
				}
				BaseResponse resp = new BaseResponse();
				resp.errCode = intent.getIntExtra("_weibo_resp_errcode", 0);
				handler.onResponse(resp);
				return true;
			}

			@Override
			public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token, WeiboAuthListener listener) {
				WebpageObject page = (WebpageObject) ((SendMultiMessageToWeiboRequest) request).multiMessage.mediaObject;
				activity.startActivity(new Intent("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY").setPackage("com.sina.weibo")
						.putExtra("_weibo_message_title", page.title).putExtra("_weibo_message_desc", page.description)
						.putExtra("_weibo_message_url", page.actionUrl));
				return true;
			}
		};
	}
}
