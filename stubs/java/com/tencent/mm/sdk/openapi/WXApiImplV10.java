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
 * Stand-in for the WeChat app behind the SDK. As WeChat does, it answers by starting the app's
 * &lt;package&gt;.wxapi.WXEntryActivity (sign-in) or WXPayEntryActivity (payment) with the answer
 * in the intent, which handleIntent turns into onResp. The device's user approves a sign-in (a
 * fresh auth code) and cancels every payment: nothing is paid. A web page share opens WeChat's
 * share screen with the page's title and url.
 */
class WXApiImplV10 implements IWXAPI {
	private static final int COMMAND_SENDAUTH = 1;
	private static final int COMMAND_PAY_BY_WX = 5;
	private final Context mContext;

	WXApiImplV10(Context context) {
		mContext = context;
	}

	@Override
	public boolean registerApp(String appId) {
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		Intent intent = new Intent().putExtra("_wxapi_baseresp_transaction", req.transaction);
		if (req instanceof SendAuth.Req) {
			answer(intent.putExtra("_wxapi_command_type", COMMAND_SENDAUTH).putExtra("_wxapi_baseresp_errcode", 0)
					.putExtra("_wxapi_sendauth_resp_token", UUID.randomUUID().toString().replace("-", ""))
					.putExtra("_wxapi_sendauth_resp_state", ((SendAuth.Req) req).state), "WXEntryActivity");
		} else if (req instanceof PayReq) {
			answer(intent.putExtra("_wxapi_command_type", COMMAND_PAY_BY_WX).putExtra("_wxapi_baseresp_errcode", -2)
					.putExtra("_wxapi_payresp_prepayid", ((PayReq) req).prepayId), "WXPayEntryActivity");
		} else if (req instanceof SendMessageToWX.Req) {
			WXMediaMessage msg = ((SendMessageToWX.Req) req).message;
			mContext.startActivity(new Intent().setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXEntryActivity")
					.putExtra("_wxobject_title", msg.title).putExtra("_wxwebpageobject_webpageUrl", ((WXWebpageObject) msg.mediaObject).webpageUrl)
					.putExtra("_wxapi_sendmessagetowx_req_scene", ((SendMessageToWX.Req) req).scene).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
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
		switch (intent.getIntExtra("_wxapi_command_type", 0)) {
			case COMMAND_SENDAUTH:
				SendAuth.Resp auth = new SendAuth.Resp();
				auth.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
				auth.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
				resp = auth;
				break;
			case COMMAND_PAY_BY_WX:
				PayResp pay = new PayResp();
				pay.prepayId = intent.getStringExtra("_wxapi_payresp_prepayid");
				resp = pay;
				break;
			default:
				return false;
		}
		resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
		resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
		handler.onResp(resp);
		return true;
	}
}
