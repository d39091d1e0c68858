package com.dalnoren.mantun.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnoren.mantun.data.Global;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名称：PushReceiver
 * @类的功能说明：极光推送的广播：注册号记下（登录时作为 uuid 上传），自定义消息显示为通知
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			Global.JPUSH_REGISTERID = intent.getStringExtra("cn.jpush.android.REGISTRATION_ID");
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			String zcid = null;
			try {
				// 附加字段是 JSON，其中的 zcid 随通知带给启动页
				zcid = new JSONObject(intent.getStringExtra("cn.jpush.android.EXTRA")).optString("zcid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new NotificaitonConfig(context).initNotification(intent.getStringExtra("cn.jpush.android.TITLE"),
					intent.getStringExtra("cn.jpush.android.MESSAGE"), zcid);
		}
	}
}
