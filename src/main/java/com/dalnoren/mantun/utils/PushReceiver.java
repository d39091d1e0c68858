/*
 * Handles the push service's three broadcast actions. A registration stores its id in
 * Global.JPUSH_REGISTERID, replacing any earlier one. A custom message is shown as a notification
 * through NotificaitonConfig, together with the zcid from its JSON extras. An opened notification
 * starts StartActivity in a new task, carrying msgtype and value. When the EXTRA JSON fails to
 * parse, the error is printed and the branch goes on without those fields.
 */
package com.dalnoren.mantun.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnoren.mantun.activity.StartActivity;
import com.dalnoren.mantun.data.Global;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @类名称：PushReceiver
 * @类的功能说明：极光推送的广播：注册号记下（登录时作为 uuid 上传），自定义消息显示为通知，点开的通知打开应用
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
			Global.JPUSH_REGISTERID = intent.getStringExtra("cn.jpush.android.REGISTRATION_ID");
		} else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
			// It stays null when EXTRA isn't valid JSON; optString gives an empty string when zcid
			// is absent.
			String zcid = null;
			try {
				// 附加字段是 JSON，其中的 zcid 随通知带给启动页
				zcid = new JSONObject(intent.getStringExtra("cn.jpush.android.EXTRA")).optString("zcid");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			new NotificaitonConfig(context).initNotification(intent.getStringExtra("cn.jpush.android.TITLE"),
					intent.getStringExtra("cn.jpush.android.MESSAGE"), zcid);
		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
			// 点开的通知经启动页（恢复登录的用户）进首页，附加字段的 msgtype / value 交给首页
			Intent start = new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// When parsing fails, start carries no msgtype or value but is still launched below.
			try {
				JSONObject extra = new JSONObject(intent.getStringExtra("cn.jpush.android.EXTRA"));
				String msgtype = extra.optString("msgtype");
				start.putExtra("msgtype", msgtype);
				// For msgtype "2", value goes as an int (optInt gives 0 when it is missing or not
				// a number); for every other type it goes as a string. The reader must use the
				// matching getter.
				if ("2".equals(msgtype)) {
					start.putExtra("value", extra.optInt("value"));
				} else {
					start.putExtra("value", extra.optString("value"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			context.startActivity(start);
		}
	}
}
