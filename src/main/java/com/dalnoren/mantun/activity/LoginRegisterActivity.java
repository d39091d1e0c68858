/*
 * Hosts LoginFragment in the login_register_fragement container, replacing whatever was there when
 * the screen is created. Every activity result is handed to that fragment's weiboCallBack, so the
 * fragment handles the results of screens it starts.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.fragment.LoginFragment;

public class LoginRegisterActivity extends BaseFragmentActivity {

	FragmentManager mFragManager = null;
	FragmentTransaction mFragTran = null;
	LoginFragment mLoginFragment;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_login_register);
		mFragManager = getSupportFragmentManager();
		initView();
	}
	
	private void initView(){
		FragmentTransaction mTransaction = mFragManager.beginTransaction();
		Bundle bundle = new Bundle();
		mLoginFragment = new LoginFragment();
		mLoginFragment.setArguments(bundle);
		mTransaction.replace(R.id.login_register_fragement, mLoginFragment);
		mTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		mTransaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded without checking requestCode; mLoginFragment is set in initView during
		// onCreate, before any result can arrive.
		mLoginFragment.weiboCallBack(requestCode, resultCode, data);
	}
}
