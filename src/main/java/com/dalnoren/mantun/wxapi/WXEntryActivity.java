/*
 * Receives WeChat's callback intents; handleIntent, called from onCreate or onNewIntent,
 * dispatches each one to onReq or onResp. A login auth response is broadcast as "weixinlogin" with
 * its code, which is null unless errCode is 0. Every request and response closes the screen
 * afterwards, and the title bar's left container closes it too.
 */
package com.dalnoren.mantun.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.BaseActivity;
import com.dalnoren.mantun.view.TopBarView;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信回调：登录授权的 code 用广播 "weixinlogin" 交给 WeiXinLoginUtils（未授权时 code 为空），然后关闭
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	IWXAPI mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx_callback);
		TopBarView topbar = (TopBarView) findViewById(R.id.topbar_wx_callback);
		topbar.setTitle("微信登录");
		topbar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// An intent the SDK doesn't handle closes the screen at once, since no callback will come.
		if (!mApi.handleIntent(getIntent(), this)) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// This keeps getIntent returning the newest callback when the screen is reused.
		setIntent(intent);
		mApi.handleIntent(intent, this);
	}

	/**
	 * 微信发来的请求不处理
	 */
	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			// errCode 0 is success. A refused or cancelled auth still broadcasts, with a null
			// code, so the listener gets an answer either way.
			String code = resp.errCode == 0 ? ((SendAuth.Resp) resp).code : null;
			sendBroadcast(new Intent("weixinlogin").putExtra("code", code));
		}
		// Responses of other types close the screen without any broadcast.
		finish();
	}
}
