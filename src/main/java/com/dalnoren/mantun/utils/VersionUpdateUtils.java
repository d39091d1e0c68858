/*
 * Checks the server for a newer app version and prompts the user to download it. checkUpdate sends
 * a GET request, and the parsed VersionUpdateData reaches mHandlerUpdate. When the reply code is 1
 * and the version code is above the installed one, a download dialog that cannot be cancelled
 * appears. isNullTip decides whether an up-to-date result is announced. A null reply or any other
 * code shows nothing.
 */
package com.dalnoren.mantun.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.VersionUpdateData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;

/**
 * @类名称：VersionUpdateUtils
 * @类的功能说明：版本更新
 */

public class VersionUpdateUtils {
	Context mContext;
	boolean isNullTip = false;

	public VersionUpdateUtils(Context context, boolean isNullTip) {
		super();
		this.mContext = context;
		this.isNullTip = isNullTip;
	}

	public void checkUpdate() {
		DownLoadDataLib downdataLib = new DownLoadDataLib("get", new VersionUpdateData());
		downdataLib.setHandler(mHandlerUpdate).getUpdate();
	}

	Handler mHandlerUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			VersionUpdateData info = (VersionUpdateData) msg.obj;
			// Only code 1 counts as a valid reply; null or any other code ends quietly.
			if (info != null && info.code == 1) {
				final VersionUpdateData.VersionInfo v_info = info.data;
				// v_info.code is a string parsed to an int. For example, "12" against installed
				// version 11 shows the prompt, while against 12 it does not.
				int code = Integer.valueOf(v_info.code);
				if (code > Global.getAppVersionCode(mContext)) {
					// setCancelable(false) blocks the back key, so the user must choose 下载 or 取消.
					AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setCancelable(false)
							.setTitle("提示").setMessage("发现新版本，点击下载")
							.setPositiveButton("下载", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Below API 11 the URL opens in a browser; otherwise
									// DownLoadFileUtil takes the URL and handles the download.
									if (Global.getAndroidSDKVersion() < Build.VERSION_CODES.HONEYCOMB) {
										// API 11 以下使用浏览器下载
										Uri uri = Uri.parse(v_info.appurl);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
										mContext.startActivity(intent);
									} else {
										DownLoadFileUtil dlf = new DownLoadFileUtil(mContext);
										dlf.addDownLoadUrl(v_info.appurl);
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
					dialog.show();
				} else if (isNullTip) {
					// 已经是最新版本
					AlertDialog dialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("提示")
							.setMessage("已是最新版本").setPositiveButton("关闭", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).create();
					dialog.show();
				}
			}
		};
	};
}
