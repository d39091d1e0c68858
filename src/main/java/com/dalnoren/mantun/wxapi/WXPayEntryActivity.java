/*
 * Shows the result of a WeChat payment and lets the user confirm it with the server. handleIntent,
 * on create or on a new intent, calls onResp, which maps errCode 0 to payComplete, -2 to a
 * cancelled text and any other code to a failure text. The check button posts
 * PayUtils.CURRENT_ORDER_SN, and mHandlerCheck treats code 1 as paid. payComplete is the one place
 * that shows success and sends "paycomplete". A success from WeChat and one from the check can
 * therefore each broadcast for the same payment.
 */
package com.dalnoren.mantun.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.BaseActivity;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.PayUtils;
import com.dalnoren.mantun.view.TopBarView;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 微信支付结果：显示微信返回的状态；已支付时发广播 "paycomplete"（PayUtils 等它）。
 * "查询"向服务器核对当前订单（PayUtils.CURRENT_ORDER_SN），已支付同样发广播；"完成"关闭
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener {

	IWXAPI mApi;
	TopBarView mTopBar;
	TextView mTxtState;
	Button mBtnCheck;
	Button mBtnComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wx_payresult);
		mTopBar = (TopBarView) findViewById(R.id.wx_payresult_topbar);
		mTopBar.setTitle("支付结果");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mTxtState = (TextView) findViewById(R.id.tv_wx_payresult_state);
		mBtnCheck = (Button) findViewById(R.id.btn_wx_payresult_check);
		mBtnComplete = (Button) findViewById(R.id.btn_wx_payresult_complete);
		mBtnCheck.setOnClickListener(this);
		mBtnComplete.setOnClickListener(this);
		mApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// The result is not checked here, so the screen stays open for checking or closing even
		// when no callback is handled.
		mApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A result delivered to the reused screen goes through onResp the same way.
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
		// 0 is success and -2 a user cancel; any other code, for example -1, shows "支付失败（-1）".
		switch (resp.errCode) {
			case 0:
				payComplete();
				break;
			case -2:
				mTxtState.setText("支付已取消");
				break;
			default:
				mTxtState.setText("支付失败（" + resp.errCode + "）");
				break;
		}
	}

	private void payComplete() {
		mTxtState.setText("支付成功");
		// This is sent on every success, so a listener may receive it more than once.
		sendBroadcast(new Intent("paycomplete"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_wx_payresult_check:
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// The order checked is whatever CURRENT_ORDER_SN holds at the moment of the tap.
				params.add(new BasicNameValuePair("ordersn", PayUtils.CURRENT_ORDER_SN));
				new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerCheck).checkWXOrderState(params);
				break;
			case R.id.btn_wx_payresult_complete:
				finish();
				break;
		}
	}

	Handler mHandlerCheck = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A null obj means the request or its parsing gave nothing back.
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", WXPayEntryActivity.this);
			} else {
				BaseData data = (BaseData) msg.obj;
				if (data.code == 1) {
					payComplete();
				} else {
					// The server's own msg explains why the order is not yet paid.
					Global.showToast(data.msg, WXPayEntryActivity.this);
				}
			}
		}
	};
}
