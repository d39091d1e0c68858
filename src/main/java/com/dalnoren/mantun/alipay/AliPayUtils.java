/*
 * Builds a quoted key=value order string from PARTNER, SELLER and the caller's values, then runs
 * the blocking PayTask on a new thread. The raw result comes back through mHandler to the thread
 * that created this object, so that thread needs a Looper. getValue pulls resultStatus and memo
 * out of that result.
 */
package com.dalnoren.mantun.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.dalnoren.mantun.data.Global;

/**
 * 支付宝支付：在线程里调起支付宝，结果 "9000"（支付成功）时发广播 "paycomplete"，否则提示
 */
public class AliPayUtils {
	private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
	private static final String SELLER = "YOUR_ALIPAY_SELLER";

	Context mContext;

	/**
	 * context must be an Activity: the Alipay cashier shows over it.
	 */
	public AliPayUtils(Context context) {
		this.mContext = context;
	}

	public void pay(String outTradeNo, String subject, String body, float price) {
		final String orderInfo = getOrderInfo(outTradeNo, subject, body, price);
		new Thread() {
			public void run() {
				// 阻塞到用户付完或取消
				String result = new PayTask((Activity) mContext).pay(orderInfo, true);
				Message msg = new Message();
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			if ("9000".equals(getValue(result, "resultStatus"))) {
				mContext.sendBroadcast(new Intent("paycomplete"));
			} else {
				String memo = getValue(result, "memo");
				Global.showToast(memo.length() > 0 ? memo : "支付失败", mContext);
			}
		}
	};

	/**
	 * 订单信息（移动支付接口 mobile.securitypay.pay 的参数串，金额单位元）
	 */
	private String getOrderInfo(String outTradeNo, String subject, String body, float price) {
		// The price is fixed to two decimals, e.g. 12.5f becomes "12.50".
		return "partner=\"" + PARTNER + "\"&seller_id=\"" + SELLER + "\"&out_trade_no=\"" + outTradeNo
				+ "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\"" + String.format("%.2f", price)
				+ "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
	}

	/**
	 * 结果串形如 resultStatus={9000};memo={...};result={...}
	 */
	private static String getValue(String result, String key) {
		int start = result.indexOf(key + "={");
		// Takes the text between key={ and the next }, e.g. memo={abc} gives "abc"; an absent key
		// gives "", which the handler turns into the default failure toast.
		return start < 0 ? "" : result.substring(start + key.length() + 2, result.indexOf("}", start));
	}
}
