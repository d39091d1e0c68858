package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.UUID;

/**
 * Stand-in for the WeChat app behind the SDK. It answers by starting the app's
 * &lt;package&gt;.wxapi.WXEntryActivity (sign-in) or WXPayEntryActivity (payment) with the answer
 * in the intent's "wechat.*" extras, which handleIntent turns into onResp. The device's user
 * approves a sign-in (a fresh auth code) and cancels every payment: nothing is paid. A web page
 * share is handed on by an intent of action "mantun.share.WECHAT" with the page's title and url.
 */
class WeChatApp implements IWXAPI {
	private static final String SIGN_IN = "signin", PAY = "pay";
	private final Context mContext;

	WeChatApp(Context context) {
		mContext = context;
	}

	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		Intent intent = new Intent().putExtra("wechat.transaction", req.transaction);
		if (req instanceof SendAuth.Req) {
			answer(intent.putExtra("wechat.command", SIGN_IN).putExtra("wechat.errcode", 0)
					.putExtra("wechat.code", UUID.randomUUID().toString().replace("-", ""))
					.putExtra("wechat.state", ((SendAuth.Req) req).state), "WXEntryActivity");
		} else if (req instanceof PayReq) {
			answer(intent.putExtra("wechat.command", PAY).putExtra("wechat.errcode", -2)
					.putExtra("wechat.prepayid", ((PayReq) req).prepayId), "WXPayEntryActivity");
		} else if (req instanceof SendMessageToWX.Req) {
			WXMediaMessage msg = ((SendMessageToWX.Req) req).message;
			mContext.startActivity(new Intent("mantun.share.WECHAT").putExtra("title", msg.title)
					.putExtra("url", ((WXWebpageObject) msg.mediaObject).webpageUrl)
					.putExtra("scene", ((SendMessageToWX.Req) req).scene).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		return true;
	}

	private void answer(Intent intent, String activity) {
		String pkg = mContext.getPackageName();
		mContext.startActivity(intent.setClassName(pkg, pkg + ".wxapi." + activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		BaseResp resp;
		String command = String.valueOf(intent.getStringExtra("wechat.command"));
		if (command.equals(SIGN_IN)) {
			SendAuth.Resp auth = new SendAuth.Resp();
			auth.code = intent.getStringExtra("wechat.code");
			auth.state = intent.getStringExtra("wechat.state");
			resp = auth;
		} else if (command.equals(PAY)) {
			PayResp pay = new PayResp();
			pay.prepayId = intent.getStringExtra("wechat.prepayid");
			resp = pay;
		} else {
			return false;
		}
		resp.errCode = intent.getIntExtra("wechat.errcode", 0);
		resp.transaction = intent.getStringExtra("wechat.transaction");
		handler.onResp(resp);
		return true;
	}
}
