package cn.smssdk.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.smssdk.SMSSDK;

/**
 * Stand-in for the SMSSDK GUI's SMSReceiver: reads the verification code out of an incoming text
 * message and hands it to its listener.
 */
public class SMSReceiver extends BroadcastReceiver {
	private final SMSSDK.VerifyCodeReadListener mListener;

	public SMSReceiver(SMSSDK.VerifyCodeReadListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String text = intent.getStringExtra("sms_body");
		Matcher m = Pattern.compile("\\d{4}").matcher(text == null ? "" : text);
		if (m.find()) {
			mListener.onReadVerifyCode(m.group());
		}
	}
}
