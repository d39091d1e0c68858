/*
 * Shows one password form whose title, visible fields and server request depend on an integer mode
 * and a phone number passed in the fragment arguments. onCreateView reads both arguments before
 * initView uses the mode to set the title and pick which EditTexts are visible. The Complete
 * button's onClick then reads the visible field and calls one of five request methods. Each
 * request shows the progress bar and posts name-value params through DownLoadDataLib, and the
 * reply arrives as a Message on that request's own Handler field. Each handler hides the bar,
 * shows a toast, and finishes the host activity when the reply code is 1.
 */
package com.dalnoren.mantun.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.BindignLoginData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.LoginData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterPwdFragment extends Fragment implements View.OnClickListener{

	/**
	 * Message.what tag for the register and binding requests; mHandler only acts on messages
	 * carrying this value, and it is a compile-time constant so it can be used as a case label
	 * there.
	 */
	private static final int mRegisterRequestCode = 0;

	FragmentManager mFragManager = null;
	
	TopBarView mTopBar;
	
	ProgressBar mProgress;
	
	/**
	 * Mode selector: 0 and 4 register, 1 changes the login password, 2 and 5 set the pay password,
	 * 3 changes it, and 6 resets by phone; it defaults to 0 when the argument is absent.
	 */
	int mCurrMode = 0;
	
	EditText mEditPwdOld;
	EditText mEditPwdNew;
	
	EditText mEditPwd;
	EditText mEditResetPwd;
	
	Button mBtnComplete;
	
	String mCurrPhone;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_pwd, null);
		
		// Callers must supply an arguments Bundle; "phone" is only read by the register, binding
		// and reset requests, so it may be absent in modes 1, 2, 3 and 5.
		mCurrPhone = getArguments().getString("phone");
		mCurrMode = getArguments().getInt("mode", 0);

		initView(view);
		
		mFragManager = getActivity().getSupportFragmentManager();
		
		return view;
	}
	
	private void initView( View view ) {
		
		mTopBar = (TopBarView) view.findViewById(R.id.topbar_register_pwd);
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			
			@Override
			public void onClickTopbarView(String flag) {
				// Only the "left" flag is handled: it pops one back-stack entry if there is one,
				// otherwise it closes the activity; other flags are ignored.
				if( "left".equals(flag)) {
					FragmentManager manager = getActivity().getSupportFragmentManager();
					
					FragmentTransaction fs = manager.beginTransaction();
					
					int i = manager.getBackStackEntryCount();
					if (i != 0) {
						manager.popBackStack();
						fs.commit();
					} else {
						// 栈中没有Fragment时直接关闭Activity
						getActivity().finish();
					}
				}
			}
		});
		
		// Mode 4 and any unlisted value match no case, so setTitle is not called for them.
		switch (mCurrMode) {
		case 0:
			mTopBar.setTitle("设置登录密码");
			break;
		case 1:
			mTopBar.setTitle("修改登录密码");
			break;
		case 2:
			mTopBar.setTitle("设置支付密码");
			break;
		case 3:
			mTopBar.setTitle("修改支付密码");
			break;
		case 5:
			mTopBar.setTitle("设置支付密码");
			break;		
		case 6:
			mTopBar.setTitle("重置密码");
			break;

		default:
			break;
		}
		
		mEditPwdOld = (EditText) view.findViewById(R.id.edit_update_pwd_old);
		mEditPwdNew = (EditText) view.findViewById(R.id.edit_update_pwd_new);
		
		mEditPwd = (EditText) view.findViewById(R.id.edit_register_pwd_pwd);
		
		mEditResetPwd = (EditText) view.findViewById(R.id.edit_register_reset_pwd);
		
		mBtnComplete = (Button) view.findViewById(R.id.btn_register_pwd_complete);
		
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		
		mBtnComplete.setOnClickListener(this);
		
		// Which fields are visible here must match which field onClick reads for the same mode.
		// Modes 0/4 and 2/5 show only the single password field, 6 shows only the reset field, and
		// all other values, such as 1 and 3, show the old/new pair.
		if( mCurrMode == 0 || mCurrMode == 4 ) {
			mEditPwdOld.setVisibility(EditText.GONE);
			mEditPwdNew.setVisibility(EditText.GONE);
			
			mEditPwd.setVisibility(EditText.VISIBLE);
			mEditResetPwd.setVisibility(EditText.GONE);
			
		}else if(mCurrMode == 2 || mCurrMode == 5){
			mEditPwdOld.setVisibility(EditText.GONE);
			mEditPwdNew.setVisibility(EditText.GONE);
			
			mEditPwd.setVisibility(EditText.VISIBLE);
			mEditResetPwd.setVisibility(EditText.GONE);
			
		}else if( mCurrMode == 6 ) {
			mEditPwdOld.setVisibility(EditText.GONE);
			mEditPwdNew.setVisibility(EditText.GONE);
			
			mEditPwd.setVisibility(EditText.GONE);
			mEditResetPwd.setVisibility(EditText.VISIBLE);
			
		}else{
			mEditPwdOld.setVisibility(EditText.VISIBLE);
			mEditPwdNew.setVisibility(EditText.VISIBLE);
			
			mEditPwd.setVisibility(EditText.GONE);
			mEditResetPwd.setVisibility(EditText.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_register_pwd_complete:

			// Single-field modes reject an empty trimmed password with a toast before any request
			// is sent; for example, input of three spaces trims to "" and stops here.
			if( mCurrMode == 0 || mCurrMode == 2 || mCurrMode == 4 || mCurrMode == 5) {
				String pwd = mEditPwd.getText().toString().trim();
				
				if( TextUtils.isEmpty(pwd)) {
					Global.showToast("密码不能为空", getActivity());
					return;
				}

				if( mCurrMode == 0 || mCurrMode == 4) {
					register( pwd );
				}else if( mCurrMode == 2 || mCurrMode == 5){
					setPayPwd(pwd);
				}
				
			}else if( mCurrMode == 6 ) {
				String pwd = mEditResetPwd.getText().toString().trim();
				
				if( TextUtils.isEmpty(pwd)) {
					Global.showToast("密码不能为空", getActivity());
					return;
				}
				
				resetPwd(pwd);
			}else{
				String oldpwd = mEditPwdOld.getText().toString().trim();
				String newpwd = mEditPwdNew.getText().toString().trim();
				
				
				// Only modes 1 and 3 send a request from this branch; any other mode that reaches
				// it sends nothing and leaves the progress bar hidden.
				if( mCurrMode == 1 ) {
					updateLoginPwd( oldpwd, newpwd );
				}else if( mCurrMode == 3 ){
					updatePayPwd( oldpwd, newpwd );
				}
			}

			
			break;

		default:
			break;
		}
		
	}
	
	// 注册
	private void register( String pwd ) {

		// Shown before the request; the matching handler hides it on every reply, including a null
		// one.
		mProgress.setVisibility(ProgressBar.VISIBLE);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// Mode 4 reads the serializable "qqlogin" argument and sends its openid, nickname and
		// avatar_url together with the phone and password to bindingLogin. Mode 0 instead sends
		// the phone as "username" to register.
		if( mCurrMode == 4 ) {
			BindignLoginData qqlogin = (BindignLoginData) getArguments().getSerializable("qqlogin");
			
			params.add(new BasicNameValuePair("qqkey", qqlogin.openid ));
			params.add(new BasicNameValuePair("nickname", qqlogin.nickname ));
			params.add(new BasicNameValuePair("avatar", qqlogin.avatar_url ));
			params.add(new BasicNameValuePair("phone", mCurrPhone));
			params.add(new BasicNameValuePair("password", pwd));
			
			// Both branches tag the reply with mRegisterRequestCode so that mHandler's switch
			// handles it; the other requests set no tag because their handlers don't check
			// msg.what.
			new DownLoadDataLib("post", new LoginData())
			.setHandlerwhat(mRegisterRequestCode)
			.setHandler(mHandler)
			.bindingLogin(params);			
		}else{
			
			params.add(new BasicNameValuePair("username", mCurrPhone));
			params.add(new BasicNameValuePair("password", pwd));
			new DownLoadDataLib("post", new LoginData())
			.setHandlerwhat(mRegisterRequestCode)
			.setHandler(mHandler)
			.register(params);
		}
	}
	
	/**
	 * Created with the no-argument constructor, so it delivers replies on the Looper of the thread
	 * that constructed the fragment.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mProgress.setVisibility(ProgressBar.GONE);
			
			// A null msg.obj is treated as a network or parse failure, and a generic retry toast
			// is shown.
			if( msg.obj == null ) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}else{

				switch (msg.what) {
				case mRegisterRequestCode:
					
					LoginData data = (LoginData) msg.obj;
					Global.showToast(data.msg, getActivity());
					// On code 1 the activity is finished, then the returned user record becomes
					// Global.USERINFO. Its password is filled from the field and the record is
					// serialized under the key "data".
					if( data.code == 1 ) {
						if (getActivity() != null)
							getActivity().finish();
						
						Global.USERINFO = data.data;
						// Reads mEditPwd again rather than reusing register's argument; in modes 0
						// and 4 this is the same trimmed field, so the values match unless it was
						// edited meanwhile.
						Global.USERINFO.password = mEditPwd.getText().toString().trim();
						Global.serializeData(getActivity(), Global.USERINFO, "data");
					}
					
					break;

				default:
					break;
				}
			
			}
			
		}
		
	};
	

	// 修改登录密码
	private void updateLoginPwd( String oldpassword, String password) {

		mProgress.setVisibility(ProgressBar.VISIBLE);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// Old and new passwords are sent trimmed, exactly as onClick read them.
		params.add(new BasicNameValuePair("oldpassword", oldpassword));
		params.add(new BasicNameValuePair("password", password));
		
		new DownLoadDataLib("post", new BaseData())
		.setHandler(mHandlerUpdateLoginPwd)
		.changeLoginPwd(params);
	}
	
	/**
	 * Reply handler for the login-password change: it hides the bar, shows the server's msg, and
	 * finishes the activity on code 1.
	 */
	Handler mHandlerUpdateLoginPwd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mProgress.setVisibility(ProgressBar.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			} else {
				
				
				BaseData data = (BaseData) msg.obj;
				
				Global.showToast(data.msg, getActivity());
				
				if( data.code == 1 ) {
					if (getActivity() != null)
						getActivity().finish();

				}
				
			}

		}
	};
	
	// 设置支付密码
	private void setPayPwd( String password ) {

		mProgress.setVisibility(ProgressBar.VISIBLE);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// Only the new password is sent; no phone or old password is included for this request.
		params.add(new BasicNameValuePair("password", password));
		
		new DownLoadDataLib("post", new BaseData())
		.setHandler(mHandlerSetPayPwd)
		.setPayPwd(params);
	}
	
	/**
	 * Same reply handling as mHandlerUpdateLoginPwd, used by modes 2 and 5.
	 */
	Handler mHandlerSetPayPwd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mProgress.setVisibility(ProgressBar.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			} else {
				
				BaseData data = (BaseData) msg.obj;
				
				Global.showToast(data.msg, getActivity());
				
				if( data.code == 1 ) {
					if (getActivity() != null)
						getActivity().finish();
				}
				
			}

		}
	};
	
	// 修改支付密码
	private void updatePayPwd( String oldpassword, String password) {

		mProgress.setVisibility(ProgressBar.VISIBLE);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("oldpassword", oldpassword));
		params.add(new BasicNameValuePair("password", password));
		
		new DownLoadDataLib("post", new BaseData())
		.setHandler(mHandlerUpdatePayPwd)
		.changePayPwd(params);
	}
	
	/**
	 * Reply handler for mode 3; it follows the same null check, toast and finish-on-code-1 steps.
	 */
	Handler mHandlerUpdatePayPwd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mProgress.setVisibility(ProgressBar.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			} else {
				
				BaseData data = (BaseData) msg.obj;
				
				Global.showToast(data.msg, getActivity());
				
				if( data.code == 1 ) {
					if (getActivity() != null)
						getActivity().finish();
				}
				
			}

		}
	};
	
	// 重置密码
	private void resetPwd( String password ) {

		mProgress.setVisibility(ProgressBar.VISIBLE);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The reset request identifies the account by the phone taken from the arguments, not by
		// any old password.
		params.add(new BasicNameValuePair("phone", mCurrPhone));
		params.add(new BasicNameValuePair("password", password));
		
		new DownLoadDataLib("post", new BaseData())
		.setHandler(mHandlerResetPwd)
		.resetPwd(params);
	}
	
	/**
	 * Reply handler for mode 6; on success it only closes the activity and stores no user data,
	 * unlike mHandler.
	 */
	Handler mHandlerResetPwd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			mProgress.setVisibility(ProgressBar.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			} else {
				
				BaseData data = (BaseData) msg.obj;
				
				Global.showToast(data.msg, getActivity());
				
				if( data.code == 1 ) {
					if (getActivity() != null)
						getActivity().finish();
				}
			}

		}
	};

}
