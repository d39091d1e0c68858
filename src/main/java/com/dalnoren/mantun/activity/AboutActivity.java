/*
 * Shows the about screen: a top bar titled from a string resource whose left button closes the
 * activity, and a text view filled with the app version returned by Global.getAppVersion.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.view.TopBarView;

public class AboutActivity extends BaseActivity {
	
	TopBarView mTopBar = null;
	TextView mTxtVersion = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initView();
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_about);
		mTopBar.setTitle(getResources().getString(R.string.setting_about));
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				// Only the left top-bar button acts here; any other flag is ignored.
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mTxtVersion = (TextView) findViewById(R.id.tv_about_version);
		mTxtVersion.setText(Global.getAppVersion(this));
	}

}
