/*
 * Finds the startup background picture and keeps it in step with the server. loadPic scans the
 * Global.getPath directory for .png/.jpg files and remembers the name of the first one. Both of
 * its branches then ask the server for the current picture through getStartBGByNet. The handler
 * reports a local path, or "", to the GetStartPic listener at once. When the server's file name
 * differs from the remembered one, it also schedules a delayed delete of the old file and a
 * background download of the new one. A listener must be set through getStartPicListener before
 * the reply arrives, or the result is dropped.
 */
package com.dalnoren.mantun.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.StartBGData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;

import java.io.File;
import java.io.FileFilter;

/**
 * 
 * @类名称：GetStartBGUtils
 * @类的功能说明： 获取启动图片
 */

public class GetStartBGUtils {
	Context mContext;
	String dirpath = "";
	File []files;
	String existname = "";
	/**
	 * Only names ending exactly in ".png" or ".jpg" pass, and the check is case-sensitive, so
	 * "a.PNG" is skipped.
	 */
	FileFilter filefilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.getName().endsWith(".png")|| file.getName().endsWith(
                    ".jpg");
        }
    };

    public interface GetStartPic {
    	public void getstartpic(String picpath);
    }
	public GetStartBGUtils(Context context) {
		super();
		this.mContext = context;
	}
	
	public void loadPic() {
		dirpath = Global.getPath(mContext);
		File file = new File(dirpath);
		// listFiles returns null when the directory is missing or unreadable, and the next check
		// treats that like an empty folder.
		files = file.listFiles(filefilter);
		
        if (files == null || files.length == 0) {
        	//本地没有图片，直接去加载新的图片线程
        	getStartBGByNet();
        } else {
        	// Only files[0] counts as the current picture; when several files match, the platform
        	// does not define which one comes first.
        	existname = Global.getFileName(files[0].getAbsolutePath());
        	getStartBGByNet();
        }
	}

	Handler mHandlerStartBG = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
				if(msg.obj != null){
					StartBGData data = (StartBGData) msg.obj;
					if(data.data != null){
						final String url = data.data.thumb;
						if(!TextUtils.isEmpty(url))
						{
							final String filename = Global.getFileName(url);
				        	// A differing name schedules the swap; a matching name leaves the
				        	// local file as it is.
				        	if(!filename.equals(existname))
				        	{
				        		// 延迟5秒后删除旧图片并下载新图片
				        		Handler handler = new Handler();
				        		// Deletion and download run 5 seconds later, after setStartPic
				        		// below has already reported the old path.
				        		handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if(!TextUtils.isEmpty(existname)){
											files[0].delete();
										}
										
										DownLoadThread th = new DownLoadThread(url, filename);
					            		th.start();
										
									}
								}, 5*1000);
				        	}	
				        	
			        		// The reported path is still the old local file, even while a newer
			        		// one is being fetched; the new picture is used only by a later
			        		// loadPic.
			        		if(!TextUtils.isEmpty(existname)){
				        		setStartPic(files[0].getAbsolutePath());
				        	}else {
				        		setStartPic("");
				        	}
						}
						else
						{
							setStartPic("");
						}
					}else {
						setStartPic("");
					}
				}
		}
	};
	
	public void getStartBGByNet() {
		DownLoadDataLib downLoadDataLib = new DownLoadDataLib("post", new StartBGData());
		downLoadDataLib.setHandler(mHandlerStartBG).getStartBG();
	}
	
	class DownLoadThread extends Thread {
		String url;
		String filename;

		public DownLoadThread(String url, String filename) {
			this.url = url;
			this.filename = filename;
		}

		@Override
		public void run() {
			super.run();
			ImageUtils.downloadBitmap(mContext, url, dirpath, filename);
		}
	}
	
	GetStartPic getstartpic;
	public void getStartPicListener(GetStartPic getstartpic) {
		this.getstartpic = getstartpic;
	}
	private void setStartPic(String picpath) {
		if(getstartpic != null) {
			getstartpic.getstartpic(picpath);
		}
	}

}
