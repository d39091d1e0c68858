/*
 * Launch screen that prepares the process before handing over. It initialises the image loader and
 * the SMS SDK, restores the saved user and city into Global, and sends a re-login for a remembered
 * user. It also swaps in a downloaded start picture and requests share settings. After 1.5 seconds
 * it opens MainActivity and closes itself. That timed jump waits for none of these replies; the
 * share reply only writes Global fields through mHandlerShare.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.LoginData;
import com.dalnoren.mantun.data.ShareData;
import com.dalnoren.mantun.data.UserInfoData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.GetStartBGUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import cn.smssdk.SMSSDK;

/**
 * @类名称：StartActivity
 * @类的功能说明：启动页，初始化全局数据后进入首页（屏幕宽高由 BaseActivity 记下）
 */
public class StartActivity extends BaseActivity {

	ImageView mImageStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activtiy_start);
		mImageStart = (ImageView) findViewById(R.id.image_start);
		// The loader is a process-wide singleton, so a second launch in the same process skips
		// initialising it again.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		SMSSDK.initSDK(getApplicationContext(), "YOUR_SMSSDK_APPKEY", "YOUR_SMSSDK_APPSECRET");
		// 恢复上次登录的用户和所选城市
		Global.USERINFO = (UserInfoData) Global.getSerializeData(this, "data");
		// Both reads give null when the file under that key is missing or cannot be read back.
		Global.CURRENT_CITY = (String) Global.getSerializeData(this, "location_city");
		// 记住的用户重新登录，服务端的会话过期后会员接口才认得他
		if (Global.USERINFO != null) {
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", Global.JPUSH_REGISTERID));
			DownLoadDataLib relogin = new DownLoadDataLib("post", new LoginData());
			// An empty bindingtype means an account login with the stored username and password;
			// otherwise the stored openid goes out as qqkey together with the bindingtype.
			if (TextUtils.isEmpty(Global.USERINFO.bindingtype)) {
				params.add(new BasicNameValuePair("username", Global.USERINFO.username));
				params.add(new BasicNameValuePair("password", Global.USERINFO.password));
				relogin.login(params);
			} else {
				params.add(new BasicNameValuePair("qqkey", Global.USERINFO.openid));
				params.add(new BasicNameValuePair("logintype", Global.USERINFO.bindingtype));
				relogin.bindingLogin(params);
			}
		}

		// 有下载好的启动图片时替换默认图片
		GetStartBGUtils startBG = new GetStartBGUtils(this);
		startBG.getStartPicListener(new GetStartBGUtils.GetStartPic() {
			@Override
			public void getstartpic(String picpath) {
				// A null or empty path keeps the layout's default picture.
				if (!TextUtils.isEmpty(picpath)) {
					mImageStart.setImageBitmap(BitmapFactory.decodeFile(picpath));
				}
			}
		});
		startBG.loadPic();
		new DownLoadDataLib("post", new ShareData()).setHandler(mHandlerShare).getShare();

		// 通知带来的参数原样交给首页
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(StartActivity.this, MainActivity.class);
				if (getIntent().getExtras() != null) {
					intent.putExtras(getIntent().getExtras());
				}
				startActivity(intent);
				finish();
			}
		}, 1500);
	}

	Handler mHandlerShare = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ShareData data = (ShareData) msg.obj;
			// The globals change only on code 1 with a data body; otherwise they keep their
			// earlier values, which are null at first.
			if (data != null && data.code == 1 && data.data != null) {
				Global.SHARE_URL = data.data.url;
				Global.SHARE_TITLE = data.data.title;
				Global.SHARE_DESC = data.data.desc;
			}
		}
	};
}
