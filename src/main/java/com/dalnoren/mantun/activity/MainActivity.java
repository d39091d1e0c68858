/*
 * Hosts the app's main tabbed screen: five bottom buttons switch between fragments that share one
 * content frame, and the top bar is rebuilt for whichever tab is shown. Tab switches go through
 * setTabSelection, which hides every fragment already created and then adds or shows the chosen
 * one, while the cart and user tabs first pass through verfiyLogin. onCreate also starts location
 * tracking, whose result is uploaded, checks for a new version, and routes a launching intent's
 * "msgtype"/"value" extras to an order, goods or web page. Results from child screens and the
 * scanner come back through onActivityResult, and the back key leads to a double-press exit that
 * kills the process.
 */
package com.dalnoren.mantun.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.fragment.CategoryFragment;
import com.dalnoren.mantun.fragment.HomeFragment;
import com.dalnoren.mantun.fragment.OtherFragment;
import com.dalnoren.mantun.fragment.ShoppingCartFragment;
import com.dalnoren.mantun.fragment.ShoppingCartFragment.ToHomeListener;
import com.dalnoren.mantun.fragment.UserInfoFragment;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.LocationUtil;
import com.dalnoren.mantun.utils.LocationUtil.LocationComplete;
import com.dalnoren.mantun.utils.RequestPermissionUtils;
import com.dalnoren.mantun.utils.VersionUpdateUtils;
import com.dalnoren.mantun.view.BottomNavImageView;
import com.dalnoren.mantun.view.FontIconTextView;
import com.dalnoren.mantun.view.TopBarView;
import com.dalnoren.mantun.view.TopBarView.OnClickTopbarView;
import com.google.zxing.client.android.CaptureActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends BaseFragmentActivity implements OnClickListener{

	/**
	 * Set true in onResume and false only in onDestroy, so it stays true while the activity is
	 * paused or stopped; being static, other classes can read it.
	 */
	public static boolean isForeground = false;

	
	TopBarView mTopBar;
	
	/**
	 * The five buttons in tab order 0 to 4; mImageNavS keeps the same order, so a button's
	 * position matches the tab index used by mTitles, mNavTitles and mNavIconResID.
	 */
	BottomNavImageView mImageNavHome, mImageNavCategory, mImageNavShoppingCart, mImageNavUserInfo, mImageNavOther = null;
	BottomNavImageView mImageNavS[];
	
	/**
	 * One TextView is reused as the top bar's right view for tabs 0, 2 and 3; configRightView
	 * rewrites its icon, text and click listener on each switch.
	 */
	TextView mTopBarRightView;
	
	FragmentManager mFragManager = null;
	
	/** 当前选中的tab索引**/
	int mCurrSelectTabIndex = 0;

	/**
	 * Static flag shared between exitAPP and its timer thread; it is true for 2000 ms after the
	 * first back press.
	 */
	private static Boolean isExit = false;
	/** 分类Frag**/
	CategoryFragment mCategoryFrag;
	/**
	 * Each fragment is created the first time its tab is chosen and then kept; mHomeFrag is
	 * created in onCreate through setTabSelection(0), which onResume, onWindowFocusChanged and
	 * exitAPP rely on.
	 */
	HomeFragment mHomeFrag;
	ShoppingCartFragment mShoppingFrag;
	UserInfoFragment mUserinfoFrag;
	OtherFragment mOtherFrag;
	
	LocationUtil mLocation;

	/**
	 * Indexed by tab; entry 0 is never read, because the home tab shows a search view instead of a
	 * title.
	 */
	String[] mTitles = {"邻牧", "分类","购物车", "个人中心", "果实"};
	String[] mNavTitles = {"首页","分类","购物车","个人中心","果实"};
	int[] mNavIconResID = {R.drawable.main_nav_home, R.drawable.main_nav_category, R.drawable.main_nav_shoppingcart, R.drawable.main_nav_userinfo, R.drawable.main_nav_other};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are always built afresh below, so fragments saved with the old instance are not
		// restored next to them.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		mFragManager = getSupportFragmentManager();
		
		initView();
		
		// Must follow initView, since it uses mTopBar and mImageNavS, and it creates mHomeFrag
		// before onResume calls it.
		setTabSelection(0);
		//启动定位
		mLocation = new LocationUtil(this);
		mLocation.initLocation(-1);
		// The callback hands the latitude and longitude strings to uploadLatLng, which parses and
		// stores them before sending.
		mLocation.setLocationComplete(new LocationComplete() {
			 
			@Override
			public void locationcomplete(String city, String lat, String lng) {
				//上传位置信息
				uploadLatLng(lat,lng);
			}
		});

		//检查版本更新
		VersionUpdateUtils updateUtils = new VersionUpdateUtils(this,false);
		updateUtils.checkUpdate();

		// "1" means an order: a value starting with "all" opens the order list and then, if logged
		// in, the user tab; any other non-empty value is sent as "ordersn" with type "2". For
		// example, "all" gives notify_order_type 1, and with no user verfiyLogin also opens the
		// login screen on top. "2" carries an int goods id where 0 means none, and "3" carries a
		// URL for WebActivity.
		String msgtype = getIntent().getStringExtra("msgtype");
		if("1".equals(msgtype)){
			// 1:订单
			int notify_order_type = 0;
			String value = getIntent().getStringExtra("value");
			if(!TextUtils.isEmpty(value)){
				if(value.startsWith("all")){
					//全部
					notify_order_type = 1;
				}else{
					// 单个
					notify_order_type = 2;
				}
				
				if(notify_order_type == 1){
					// 进入全部订单
					Intent intent = new Intent(this,OrderListActivity.class);
					startActivity(intent);
					verfiyLogin(3);
				}else{
					// 进入单个订单详情
					Intent intent = new Intent(this,OrderListDetailActivity.class);
					intent.putExtra("ordersn", value);
					intent.putExtra("type", "2");
					startActivity(intent);
				}
			}
		}else if("2".equals(msgtype)){
			int value  = getIntent().getIntExtra("value", 0);
			if(value != 0){
				// 进入商品详情页面
				Intent intent = new Intent(this,GoodsDetailActivity.class);
				intent.putExtra("title", "");
				intent.putExtra("goodsid", value);
				// onActivityResult switches on resultCode, so a detail page returning result 1
				// with flag "intoshoppingcart" moves to the cart tab.
				startActivityForResult(intent, 1);
			}
		}else if("3".equals(msgtype)){
			String value  = getIntent().getStringExtra("value");
			if(!TextUtils.isEmpty(value)){
				Intent intent = new Intent(this,WebActivity.class);
				intent.putExtra("url", value);
	    		intent.putExtra("title", "");
	    		startActivity(intent);
			}
		}
	}

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
		// Only tabs 0 and 1 show the city; the view is rebuilt on each resume so a change to
		// Global.CURRENT_CITY made while away appears.
		if(mCurrSelectTabIndex == 0 || mCurrSelectTabIndex == 1){
			mTopBar.setLeftView(configLocationView(Global.CURRENT_CITY));
		}
		
		mHomeFrag.loadMenuAnim();
	}

	

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		isForeground = false;
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The top bar's height is only known after layout, and window focus is a point where it
		// has been measured; this runs on every focus gain, so the permission requests repeat too.
		mHomeFrag.setTopBarHeight(mTopBar.getHeight());
		
		//请求权限
		requestPermission();
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_main);
		mTopBarRightView = new TextView(this);
		
		mImageNavHome = (BottomNavImageView) findViewById(R.id.img_navigate_home);
		mImageNavCategory = (BottomNavImageView) findViewById(R.id.img_navigate_category);
		mImageNavShoppingCart = (BottomNavImageView) findViewById(R.id.img_navigate_shoppingcart);
		mImageNavUserInfo = (BottomNavImageView) findViewById(R.id.img_navigate_userinfo);
		mImageNavOther = (BottomNavImageView) findViewById(R.id.img_navigate_other);

		mImageNavHome.setOnClickListener(this);
		mImageNavCategory.setOnClickListener(this);
		mImageNavShoppingCart.setOnClickListener(this);
		mImageNavUserInfo.setOnClickListener(this);
		mImageNavOther.setOnClickListener(this);
		
		mImageNavS = new BottomNavImageView[]{mImageNavHome, mImageNavCategory, mImageNavShoppingCart, mImageNavUserInfo, mImageNavOther};
		
		for(int i = 0; i< mImageNavS.length; i++){
			mImageNavS[i].setIcon(mNavIconResID[i], mNavTitles[i]);
		}
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on resultCode: 1 from a goods page, 110 from a pickup screen, and 3, which
		// returns to the home tab (SettingActivity is started with request code 3). Any other
		// result code is treated as a scan only when requestCode is 200.
		switch (resultCode) {
		case 1:{//其他页面跳转过来的商品详情
			String flag = data.getStringExtra("flag");
			if("intoshoppingcart".equals(flag)){
				// Skipped if the cart is already shown; otherwise verfiyLogin either switches tabs
				// or opens the login screen.
				if(mCurrSelectTabIndex != 2){
					verfiyLogin(2);
				}
			}
		}
			break;
		case 110:{//成功提货界面
			// 进入全部订单
			Intent intent = new Intent(this,OrderListActivity.class);
			startActivity(intent);
			verfiyLogin(3);
		}
			break;
		case 3:{
			setTabSelection(0);
		}
			break;
		default:{//扫码结果
			if(requestCode==200){
				// Returns without opening anything when no data is delivered.
				if (data == null) {
					return;
				}
				
				String url = data.getStringExtra("url");
				Intent intent = new Intent(MainActivity.this,WebActivity.class);
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Choosing the current tab again does nothing; the cart and user tabs go through
		// verfiyLogin, the others switch directly.
		switch (v.getId()) {
		case R.id.img_navigate_home://主页
			if(mCurrSelectTabIndex!=0){
				setTabSelection(0);
			}
			break;
		case R.id.img_navigate_category://分类
			if(mCurrSelectTabIndex!=1){
				setTabSelection(1);
			}
			break;
		case R.id.img_navigate_shoppingcart://购物车
			if(mCurrSelectTabIndex!=2){
				verfiyLogin(2);
			}
			break;
		case R.id.img_navigate_userinfo://个人中心
			if(mCurrSelectTabIndex!=3){
				verfiyLogin(3);
			}
			break;
		case R.id.img_navigate_other://果实
			if(mCurrSelectTabIndex!=4){
				setTabSelection(4);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 切换到选中框
	 * @param index
	 */
	private void setTabSelection(int index){

		// All changes go into one transaction: every existing fragment is hidden, then the chosen
		// one is added on first use or shown again, so each tab keeps its state between switches.
		FragmentTransaction transaction = mFragManager.beginTransaction();
		hideFragments(transaction);
		Bundle b = new Bundle();
		transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_in_right);
		switch (index) {
		case 0://首页
			mTopBar.setSearchView();
			mTopBar.setLeftView(configLocationView(Global.CURRENT_CITY));
			configRightView(0,mTopBarRightView);
			mTopBar.setRightView(mTopBarRightView);
			
			if(mHomeFrag == null){
				mHomeFrag = new HomeFragment();
				mHomeFrag.setArguments(b);
				transaction.add(R.id.frame_main_content, mHomeFrag);
			}else{
				transaction.show(mHomeFrag);
			}
			// The search listener is replaced on each selection of the home tab and forwards the
			// top bar's flag to mHomeFrag.search.
			mTopBar.setOnClickTopbar(new OnClickTopbarView() {
				@Override
				public void onClickTopbarView(String flag) {
					mHomeFrag.search(flag);
				}
			});
			break;
		case 1://分类
			mTopBar.setTitle(mTitles[1]);
			mTopBar.setLeftView(configLocationView(Global.CURRENT_CITY));
			mTopBar.hideRightView();
			if(mCategoryFrag == null){
				mCategoryFrag = new CategoryFragment();
				mCategoryFrag.setArguments(b);
				transaction.add(R.id.frame_main_content, mCategoryFrag);
			}else{
				transaction.show(mCategoryFrag);
			}
			
			break;
		case 2://购物车
			mTopBar.setTitle(mTitles[2]);
			mTopBar.hideLeftView();
			configRightView(2,mTopBarRightView);
			mTopBar.setRightView(mTopBarRightView);
			if(mShoppingFrag == null){
				mShoppingFrag = new ShoppingCartFragment();
				// Lets the cart fragment send the user back to the home tab.
				mShoppingFrag.setOnToHomeListener(new ToHomeListener() {
					
					@Override
					public void tohomelistener() {
						setTabSelection(0);
					}
				});
				mShoppingFrag.setArguments(b);
				transaction.add(R.id.frame_main_content, mShoppingFrag);
			}else{
				transaction.show(mShoppingFrag);
			}
			// 购物车回掉，改变编辑状态
			mShoppingFrag.setHandler(new Handler(){
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					configRightView(2,mTopBarRightView);
				};
			});
			break;
		case 3://个人中心
			mTopBar.setTitle(mTitles[3]);
			mTopBar.hideLeftView();
			configRightView(3,mTopBarRightView);
			mTopBar.setRightView(mTopBarRightView);
			if(mUserinfoFrag == null){
				mUserinfoFrag = new UserInfoFragment();
				mUserinfoFrag.setArguments(b);
				transaction.add(R.id.frame_main_content, mUserinfoFrag);
			}else{
				transaction.show(mUserinfoFrag);
			}
			break;
		case 4://果实
			mTopBar.setTitle(mTitles[4]);
			// Tab 4 uses fresh back and forward arrow views instead of mTopBarRightView, so
			// configRightView(4) is not reached from here.
			mTopBar.setLeftView(configWebUtilsView("left"));
			mTopBar.setRightView(configWebUtilsView("right"));
			if(mOtherFrag == null){
				mOtherFrag = new OtherFragment();
				mOtherFrag.setArguments(b);
				transaction.add(R.id.frame_main_content, mOtherFrag);
			}else{
				transaction.show(mOtherFrag);
			}
			break;
		}
		transaction.commit();
		// Stored after the commit; onClick, onResume and onActivityResult compare against it to
		// skip reselecting the same tab.
		mCurrSelectTabIndex = index;

		//设置tabitem的选中状态
		int count = mImageNavS.length;
		// Exactly one button, the one at index, ends up selected.
		for (int i = 0; i < count; i++) {
			// 当前所在为选中状态
			if(i == index){
				mImageNavS[i].setSelected(i, true);
			}else{
				mImageNavS[i].setSelected(i, false);
			}
		}

	}
	


	private void showFragments(int index) {
	}

	/**
	 * Null checks are needed because fragments are created only when their tab is first chosen.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if(mHomeFrag != null){
			transaction.hide(mHomeFrag);
		}
		if(mCategoryFrag != null){
			transaction.hide(mCategoryFrag);
		}
		if(mShoppingFrag != null){
			transaction.hide(mShoppingFrag);
		}
		if(mUserinfoFrag != null){
			transaction.hide(mUserinfoFrag);
		}
		if(mOtherFrag != null){
			transaction.hide(mOtherFrag);
		}
	}


	/**
	 * @param city-城市
	 * @return-定位的View
	 */
	private TextView configLocationView(String city){
		// A new view is built on each call; clicking it opens LocationActivity.
		TextView tv = new TextView(this);
		Drawable drawable= getResources().getDrawable(R.drawable.pic_location_icon);
		// setCompoundDrawables draws a drawable at its set bounds, so the bounds must be set first
		// or the icon shows with zero size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		tv.setCompoundDrawables(drawable, null, null, null);
		tv.setCompoundDrawablePadding(10);
		tv.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		tv.setText(city);
		tv.setTextSize(14);
		tv.setPadding(20, 10, 20, 10);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setOnClickListener(new  OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,LocationActivity.class);
				startActivity(intent);
			}
		});
		return tv;
	}
	/**
	 * 配置网页前进后退按钮
	 * @param type-left 或者 right
	 * @return
	 */
	private FontIconTextView configWebUtilsView(final String type){
		FontIconTextView tv = new FontIconTextView(this,null);
		tv.setGravity(Gravity.CENTER);
		if("left".equals(type)){
			tv.setText(getResources().getString(R.string.icon_arrow_left));
		}else{
			tv.setText(getResources().getString(R.string.icon_arrow_right));
		}
		tv.setTextSize(28);
		tv.setPadding(25, 10, 25, 10);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// type is captured at creation, so each arrow always steps the web view in
				// mOtherFrag the same way.
				if("left".equals(type)){
					mOtherFrag.goBack();
				}else if("right".equals(type)){
					mOtherFrag.goForward();
				}
			}
		});
		return tv;
	}
	/**
	 * 配置右侧图标，统计不同界面的右侧
	 * @param index-当前选中的视图索引
	 * @param tv-要设置右侧的TextView
	 */
	private void configRightView(int index,final TextView tv){
		// Index 0 shows the scan icon and starts the scanner with request 200; index 1 changes
		// only the styling set at the end. Index 2 clears the drawables because the shared view
		// may still carry the scan or settings icon from another tab.
		if(index == 0){//首页
			Drawable drawable= getResources().getDrawable(R.drawable.pic_scan_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tv.setCompoundDrawables(drawable, null, null, null);
			tv.setText("");
			tv.setOnClickListener(new  OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this,CaptureActivity.class);
					startActivityForResult(intent, 200);
				}
			});
		}else if(index == 1){//分类
			
		}else if(index == 2){//购物车
			//根据编辑状态动态修改文本
			tv.setCompoundDrawables(null, null, null,null);
			tv.setText("编辑");
			tv.setOnClickListener(new  OnClickListener() {
				@Override
				public void onClick(View v) {
					// intoEditState returns the new state: true shows "取消编辑", false returns to
					// "编辑".
					boolean b = mShoppingFrag.intoEditState();
					if(b){
						tv.setText("取消编辑");
					}else{
						tv.setText("编辑");
					}
				}
			});
		}else if(index == 3){//个人中心
			Drawable drawable= getResources().getDrawable(R.drawable.pic_setting_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			tv.setCompoundDrawables(drawable, null, null, null);
			tv.setText("");
			tv.setOnClickListener(new  OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this,SettingActivity.class);
					// Request code 3; a result code of 3 from this screen brings the app back to
					// the home tab.
					startActivityForResult(intent, 3);
				}
			});
		}else if(index == 4){//果实
			tv.setText(getResources().getString(R.string.icon_arrow_right));
			tv.setOnClickListener(new  OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
		tv.setTextSize(14);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(30, 10, 30, 10);
		
	}
	
	/**
	 * 验证登陆
	 */
	private boolean verfiyLogin(int index){
		// Login is judged only by Global.USERINFO; without a user the login screen opens and the
		// tab stays as it was.
		if(Global.USERINFO == null){
			Intent intent = new Intent(this,LoginRegisterActivity.class);
			startActivity(intent);
			return false;
		}else{
			setTabSelection(index);
			return true;
		}
	}
	
	/**
	 * 定位好以后上传位置信息
	 * @param lat
	 * @param lng
	 */
	public void uploadLatLng(String lat, String lng){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lat", lat));
		params.add(new BasicNameValuePair("lng", lng));
		
		// Both values are parsed and stored in Global before the request is sent.
		Global.LAT = Double.parseDouble(lat);
		Global.LNG = Double.parseDouble(lng);
		
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerUploadLatLng).uploadLatLng(params);
		
	}
	
	/**
	 * Receives the upload result; every message falls to the default branch and is ignored.
	 */
	Handler mHandlerUploadLatLng = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			
			default:
				break;
			}
		};
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed here, so the activity never closes through the normal
		// back handling; exitAPP decides.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitAPP();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 请求权限
	 */
	public void requestPermission(){
		//请求相机权限
		new RequestPermissionUtils(this).aleraPermission(Manifest.permission.CAMERA, 0);
		// Each permission gets its own helper instance and the same request code 0.
		new RequestPermissionUtils(this).aleraPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
		new RequestPermissionUtils(this).aleraPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0);
	}
	   
	
	private void exitAPP() {
		// First press: set the flag, show a toast, run the home shadow animation and clear the
		// flag after 2000 ms on a Timer thread. A second press inside that window clears static
		// data, finishes, informs the analytics library and kills the process.
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHomeFrag.shadowAnim(0);
			// 如果2000毫秒内没有按下返回键，将isExit值改为false，就是退出这个判断
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			};
			timer.schedule(timerTask, 2000);
		} else {
			realeaseData();
			finish();
			// 杀死该应用进程
			MobclickAgent.onKillProcess(this);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	/**
	 * 释放静态数据
	 */
	private void realeaseData(){
		// Clears the screen size, user and location kept in Global; with USERINFO null,
		// verfiyLogin asks for login again.
		Global.screenWidth = 0;
		Global.screenHeight = 0;
		
		Global.USERINFO = null;
		Global.LOCATION = null;
	}
	
}
