/*
 * Builds and posts one status-bar notification with a title, text, default vibration and a tap
 * action. The tap target depends on MainActivity.isForeground when the notification is built. If
 * the app is not in front, the tap opens StartActivity with source and zcid extras; otherwise it
 * carries an empty intent. Every call uses R.drawable.ic_launcher as both the notification id and
 * the PendingIntent request code.
 */
package com.dalnoren.mantun.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.MainActivity;
import com.dalnoren.mantun.activity.StartActivity;

/**
 * 
 * @类名称：NotificaitonConfig
 * @类的功能说明：通知栏的设置
 */
public class NotificaitonConfig {

	Context mContext;

	NotificationManager mNotificationManager;

	NotificationCompat.Builder mBuilder;

	public NotificaitonConfig(Context context) {
		this.mContext = context;
	}

	/**
	 * 初始化通知
	 */
	public void initNotification(String title, String content, String zcid) {
		// The manager and builder are recreated on every call, so these fields only ever hold the
		// latest notification.
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext);
		mBuilder.setContentTitle(title)
				.setContentText(content)
				.setContentIntent(getDefalutIntent(PendingIntent.FLAG_UPDATE_CURRENT, zcid)) // 设置PendingIntent
				.setTicker("测试通知来啦") // 通知首次出现在通知栏，带上升动画效果的
				.setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
				.setPriority(Notification.PRIORITY_LOW)// 设置该通知优先级
				.setAutoCancel(true)// 设置这个标志当用户单击面板就可以让通知将自动取消
				.setOngoing(false)// ture，设置他为一个正在进行的通知。
				.setDefaults(Notification.DEFAULT_VIBRATE)// 使用默认振动效果，需要振动权限
		;
		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.push);
		mBuilder.setLargeIcon(bm);
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		// Because the id is the same each time, notify replaces the notification this class posted
		// before rather than adding another.
		mNotificationManager.notify(R.drawable.ic_launcher, mBuilder.build());
	}

	public PendingIntent getDefalutIntent(int flags, String zcid) {
		PendingIntent pendingIntent;
		if (!MainActivity.isForeground) {
			Intent intent = new Intent(mContext, StartActivity.class);
			intent.putExtra("source", "notification");
			Log.e("zcid", zcid + "--");
			intent.putExtra("zcid", zcid);
			// FLAG_UPDATE_CURRENT, together with the fixed request code, makes the existing
			// PendingIntent take these new extras, so a tap carries the latest zcid.
			pendingIntent = PendingIntent.getActivity(mContext, R.drawable.ic_launcher, intent, flags);
		} else {
			pendingIntent = PendingIntent.getActivity(mContext, R.drawable.ic_launcher, new Intent(), flags);
		}
		return pendingIntent;
	}

}
