package cn.smssdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Mob SMSSDK: a small SMS verification service on the device. A requested code
 * is a random 4-digit number kept per phone and sent to the phone as a text message that arrives
 * 2 s later (the SMS_RECEIVED broadcast that cn.smssdk.gui.SMSReceiver reads); a submitted code is
 * checked against it. Every answer goes to each registered EventHandler, on a worker thread.
 */
public class SMSSDK {
	public static final int RESULT_COMPLETE = -1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

	public interface VerifyCodeReadListener {
		void onReadVerifyCode(String verifyCode);
	}

	private static Context sContext;
	private static final List<EventHandler> sHandlers = new CopyOnWriteArrayList<>();
	private static final Map<String, String> sCodes = new ConcurrentHashMap<>();

	public static void initSDK(Context context, String appKey, String appSecret) {
		sContext = context.getApplicationContext();
	}

	public static void registerEventHandler(EventHandler handler) {
		sHandlers.add(handler);
	}

	public static void unregisterEventHandler(EventHandler handler) {
		sHandlers.remove(handler);
	}

	public static void getVerificationCode(String zone, String phone) {
		String code = String.format("%04d", new Random().nextInt(10000));
		sCodes.put(zone + phone, code);
		final Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("sms_body", "您的验证码是：" + code + "，请不要把验证码泄露给其他人。");
		new Handler(Looper.getMainLooper()).postDelayed(() -> sContext.sendBroadcast(sms), 2000);
		answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
	}

	/** A code is used up by its first match. */
	public static void submitVerificationCode(String zone, String phone, String code) {
		if (sCodes.remove(zone + phone, code)) {
			answer(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
		} else {
			answer(EVENT_SUBMIT_VERIFICATION_CODE, 0, new Throwable("{\"detail\":\"验证码错误\"}"));
		}
	}

	// One thread per handler: a handler that throws does not stop the others.
	private static void answer(final int event, final int result, final Object data) {
		for (final EventHandler handler : sHandlers) {
			new Thread(() -> handler.afterEvent(event, result, data)).start();
		}
	}
}
