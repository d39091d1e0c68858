/*
 * Turns a prepay id into a WeChat pay request and sends it; the result comes back to
 * WXPayEntryActivity. genPayReq must run before sendPayReq, or mReq is still null when it is sent.
 * genPayReq fills the fixed ids, a fresh nonce and a timestamp in seconds, then signs the request.
 * Each call gives a new nonce, timestamp and sign.
 */
package com.dalnoren.mantun.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 微信支付：用统一下单得到的 prepay_id 调起微信，结果回到 WXPayEntryActivity
 */
public class WXPayUtils {
	private static final String APP_ID = "YOUR_WX_APP_ID";
	private static final String PARTNER_ID = "YOUR_WX_PARTNER_ID";
	private static final String API_KEY = "YOUR_WX_API_KEY";

	IWXAPI mApi;
	String mPrepayId;
	PayReq mReq;

	public WXPayUtils(Context context, String prepayId) {
		mApi = WXAPIFactory.createWXAPI(context, APP_ID);
		mPrepayId = prepayId;
	}

	/**
	 * 生成支付请求，签名是按参数名排序的串加上商户 key 的 MD5（大写）
	 */
	public void genPayReq() {
		mReq = new PayReq();
		mReq.appId = APP_ID;
		mReq.partnerId = PARTNER_ID;
		mReq.prepayId = mPrepayId;
		mReq.packageValue = "Sign=WXPay";
		// A UUID without its dashes is 32 hex characters.
		mReq.nonceStr = UUID.randomUUID().toString().replace("-", "");
		// The timestamp is in seconds, not milliseconds.
		mReq.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// The fields are joined with their names in ascending order, with key appended last. Any
		// new field must be placed in that order.
		mReq.sign = md5("appid=" + mReq.appId + "&noncestr=" + mReq.nonceStr + "&package=" + mReq.packageValue
				+ "&partnerid=" + mReq.partnerId + "&prepayid=" + mReq.prepayId + "&timestamp=" + mReq.timeStamp
				+ "&key=" + API_KEY);
	}

	public void sendPayReq() {
		// The app id is registered again before every send.
		mApi.registerApp(APP_ID);
		mApi.sendReq(mReq);
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// BigInteger(1, …) keeps the value positive, and %032X left-pads with zeros. A digest
			// that starts with zero bytes still gives 32 uppercase hex digits.
			return String.format("%032X", new BigInteger(1, digest));
		} catch (Exception e) {
			// Java guarantees both MD5 and UTF-8, so this only wraps the checked exceptions.
			throw new IllegalStateException(e);
		}
	}
}
