/*
 * Process-wide static state shared by the screens, plus small helpers. StartActivity fills
 * USERINFO and CURRENT_CITY from files written by serializeData, and fills the SHARE fields from
 * the share reply. The base activities fill in the screen size. serializeData and getSerializeData
 * pair up through a private app file named by the key.
 */
package com.dalnoren.mantun.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.dalnoren.mantun.activity.LoginRegisterActivity;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

/**
 * @类名称：Global
 * @类的功能说明：全局变量与公用方法
 */
public class Global {

	/** 当前登录用户，null 表示未登录 */
	public static UserInfoData USERINFO = null;
	/** 屏幕宽高，由启动页和基类 Activity 填写 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static String CURRENT_CITY = null;
	public static String LOCATION = null;
	public static double LAT = 0;
	public static double LNG = 0;
	public static String SHARE_URL = null;
	public static String SHARE_TITLE = null;
	public static String SHARE_DESC = null;
	/**
	 * Sent as uuid with StartActivity's re-login.
	 */
	public static String JPUSH_REGISTERID = null;

	public static void showToast(String msg, Context context) {
		// 碎片脱离后 getActivity() 为 null
		if (context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static int dipTopx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3dp at density 1.5
		// gives 4.5 + 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int pxTodip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** 保留两位小数 */
	public static float currencyConvert(String value) {
		// Rounds half-up to two places, e.g. "12.345" gives 12.35; a null or non-numeric string
		// throws.
		return new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	/** 路径或网址的最后一段 */
	public static String getFileName(String path) {
		// E.g. "a/b/c.jpg" gives "c.jpg"; with no slash lastIndexOf is -1, so the whole string
		// comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean isMethodsCompat(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/** 已登录返回 true，否则打开登录页 */
	public static boolean verifyLogin(Context context) {
		if (USERINFO != null) {
			return true;
		}
		Intent intent = new Intent(context, LoginRegisterActivity.class);
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		return false;
	}

	/** 大陆手机号 */
	public static boolean verifyPhone(String phone) {
		// Eleven digits: a 1, then a digit from 3 to 9, then nine more.
		return phone != null && phone.matches("^1[3-9]\\d{9}$");
	}

	public static void serializeData(Context context, Object obj, String key) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
			out.writeObject(obj);
			out.close();
		} catch (Exception e) {
			// Write failures are only printed, so the caller is never told that the object was not
			// saved.
			e.printStackTrace();
		}
	}

	public static void deleteSerializeData(Context context, String key) {
		context.deleteFile(key);
	}

	/** 读出 serializeData 存的对象，没有则为 null */
	public static Object getSerializeData(Context context, String key) {
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
			Object obj = in.readObject();
			in.close();
			return obj;
		} catch (Exception e) {
			// Any failure, such as a missing file or an object that cannot be read back, comes
			// back as null.
			return null;
		}
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is rethrown unchecked, so the version getters declare no
			// exception.
			throw new RuntimeException(e);
		}
	}

	public static String getAppVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static int getAppVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** 启动图片的目录，以 "/" 结尾 */
	public static String getPath(Context context) {
		File dir = new File(context.getFilesDir(), "startpic");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
