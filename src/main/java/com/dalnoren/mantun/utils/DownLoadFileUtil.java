/*
 * Hands an installer package download to the system DownloadManager; the download then runs
 * outside the app, and this class only queues it.
 */
package com.dalnoren.mantun.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * @类名称：DownLoadFileUtil
 * @类的功能说明：用系统下载管理器下载新版安装包，完成后点通知栏即可安装
 */
public class DownLoadFileUtil {
	Context mContext;

	public DownLoadFileUtil(Context context) {
		mContext = context;
	}

	public void addDownLoadUrl(String apkUrl) {
		Uri uri = Uri.parse(apkUrl);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle("邻牧");
		request.setDescription("正在下载新版本");
		request.setMimeType("application/vnd.android.package-archive");
		// The notification shows during the download and stays after it completes, which is where
		// the user taps to install.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// The file goes to the app's external Downloads folder, named after the url's last path
		// segment.
		request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
}
