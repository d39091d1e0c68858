/*
 * Requests one runtime permission, with the caller's request code, only when it is currently
 * denied.
 */
package com.dalnoren.mantun.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * @类名称：RequestPermissionUtils
 * @类的功能说明：运行时权限申请
 */
public class RequestPermissionUtils {
	Context mContext;

	public RequestPermissionUtils(Context context) {
		this.mContext = context;
	}

	/**
	 * 申请权限
	 */
	public void aleraPermission(String permission, int code) {
		if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED) {// 拒绝
			// mContext must be an Activity for this cast; the answer arrives in that Activity's
			// onRequestPermissionsResult with the same code.
			ActivityCompat.requestPermissions((Activity) mContext, new String[] { permission }, code);
		}
	}
}
