/*
 * Hosts a single RegisterPhoneFragment and forwards the integer "mode" extra to it as the fragment
 * argument "mode", using 0 when the extra is absent. Callers in this code pass 1 and 3 from
 * settings and 5 from checkout.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.fragment.RegisterPhoneFragment;

/**
 * 设置管理
 * 
 */
public class PwdManageActivity extends BaseFragmentActivity {

	// 传给 RegisterPhoneFragment 的模式
	int mCurrMode;
	RegisterPhoneFragment mPhoneFragment;
	FragmentManager mFragManager = null;
	FragmentTransaction mFragTran = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_manage);

		mCurrMode = getIntent().getIntExtra("mode", 0);
		mFragManager = getSupportFragmentManager();

		initView();
	}

	private void initView() {

		// replace drops any fragment already in the pwd_manage_fragement container, and the mode
		// must be in the arguments before commit.
		FragmentTransaction ft = mFragManager.beginTransaction();
		Bundle args = new Bundle();
		args.putInt("mode", mCurrMode);
		mPhoneFragment = new RegisterPhoneFragment();
		mPhoneFragment.setArguments(args);
		ft.replace(R.id.pwd_manage_fragement, mPhoneFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();
	}
}
