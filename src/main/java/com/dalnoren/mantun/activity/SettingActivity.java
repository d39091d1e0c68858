/*
 * Shows a fixed settings menu and routes each tapped row by its position. The order of mTitles
 * defines the positions, so reordering the array without the switch changes what each row opens.
 * The two password rows reuse PwdManageActivity with mode 1 or 3, and the last row logs out after
 * a confirmation dialog.
 */
package com.dalnoren.mantun.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.SettingAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.utils.VersionUpdateUtils;
import com.dalnoren.mantun.view.TopBarView;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity {

	ProgressDialog mProgress;
	TopBarView mTopBar = null;
	ListView mListView = null;
	SettingAdapter mAdapter = null;
	String[] mTitles = { "个人信息", "登录密码", "支付密码", "地址管理", "关于", "版本更新", "退出登录" };

	ArrayList<String> mListTitle = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		mAdapter = new SettingAdapter(this);

		initView();
	}
	
	private void initView() {

		mTopBar = (TopBarView) findViewById(R.id.setting_topbar);
		mTopBar.setTitle("设置");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {

			@Override
			public void onClickTopbarView(String action) {
				if ("left".equals(action)) {
					finish();
				}
			}
		});

		mListView = (ListView) findViewById(R.id.list_setting_item);
		mListTitle = new ArrayList<String>();
		for (int i = 0; i < mTitles.length; i++) {
			mListTitle.add(mTitles[i]);
		}
		mAdapter.setList(mListTitle);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Positions follow mTitles: 0 profile, 1 login password, 2 pay password, 3
				// addresses, 4 about, 5 version check, 6 logout.
				switch (position) {

				case 0:
					// 个人信息
					Intent intent0 = new Intent(SettingActivity.this, UpdateUserInfoActivity.class);
					startActivity(intent0);
					break;
				case 1:
					// 修改登录密码
					Intent intent1 = new Intent(SettingActivity.this, PwdManageActivity.class);
					intent1.putExtra("mode", 1);
					startActivity(intent1);
					break;
				case 2:
					// 修改支付密码
					Intent intent2 = new Intent(SettingActivity.this, PwdManageActivity.class);
					intent2.putExtra("mode", 3);
					startActivity(intent2);
					break;
				case 3:
					// 地址管理
					Intent intent3 = new Intent(SettingActivity.this, AddressManageActivity.class);
					startActivity(intent3);
					break;
				case 4:
					// 关于
					Intent intent4 = new Intent(SettingActivity.this, AboutActivity.class);
					startActivity(intent4);
					break;

				case 5:
					// 版本更新
					VersionUpdateUtils updateUtils = new VersionUpdateUtils(SettingActivity.this, true);
					updateUtils.checkUpdate();
					break;
				case 6:
					// 退出登录
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setMessage("确认注销吗？");
					builder.setTitle("提示");

					// Confirming clears local session state in order: the serialized "data" file,
					// the in-memory Global.USERINFO, any valid QQ session through the Tencent SDK,
					// and the com_weibo_sdk_android preferences.
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 退出登录
							Global.deleteSerializeData(SettingActivity.this, "data");
							Global.USERINFO = null;
							
							Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
									SettingActivity.this.getApplicationContext());
							if (mTencent.isSessionValid()) {
								mTencent.logout(SettingActivity.this);
							}

							// Clearing the editor removes every key in that preference file, and
							// commit writes the change synchronously.
							SharedPreferences pref = getSharedPreferences("com_weibo_sdk_android", MODE_APPEND);
							SharedPreferences.Editor editor = pref.edit();
							editor.clear();
							editor.commit();

							// 通知外面销毁
							if (!Global.verifyLogin(SettingActivity.this)) {
								// Result code 3 tells the caller to close as well; it is sent only
								// when Global.verifyLogin reports no login after the clearing
								// above, and otherwise the screen stays open.
								setResult(3, new Intent());
								finish();
							}
						}
					});

					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.create().show();
					break;
				}

			}
		});

	}

	/**
	 * Cancels the progress dialog when one exists, then casts msg.obj to String, so any sender
	 * must post a String or null.
	 */
	Handler mHandlerForceUpdateView = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mProgress != null) {
				mProgress.cancel();
			}
			String retData = (String) msg.obj;
		}
	};

}
