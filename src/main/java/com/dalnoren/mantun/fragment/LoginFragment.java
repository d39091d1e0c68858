/*
 * Runs the sign-in screen. There are two ways to sign in. In the first, the typed username and
 * password are checked and posted with the push registration id, and mHandler gets the reply. In
 * the second, the QQ, WeChat or Weibo helper runs; its completion listener stores the returned
 * account data and provider type, and bindingLogin then posts them, with mHandlerBanding getting
 * the reply. A reply code of 1 puts the user data in Global.USERINFO, serializes it under the key
 * "data" and finishes the host activity. mProgress is shown before every request and cancelled by
 * whichever listener or handler runs next.
 */
package com.dalnoren.mantun.fragment;

import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.PwdManageActivity;
import com.dalnoren.mantun.data.BindignLoginData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.LoginData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.net.utils.QQLoginUtils;
import com.dalnoren.mantun.net.utils.WeiBoLoginUtils;
import com.dalnoren.mantun.net.utils.WeiXinLoginUtils;
import com.dalnoren.mantun.view.MyProgressDialog;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户登录fragment
 */
public class LoginFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Used as the message what for the password login, so mHandler's switch can recognize the
	 * reply; the binding request sets no what.
	 */
	private static final int mLoginRequestCode = 0;
	View view;
	EditText mEditUsername;
	EditText mEditPwd;
	TextView mTxtResetPwd;
	Button mBtnLogin;
	Button mBtnRegister;
	ImageView mImageQQ;
	ImageView mImageWeChat;
	ImageView mImageWeiBo;
	RegisterPhoneFragment mRegisterPhoneFragment;
	FragmentTransaction mFragTran = null;
	FragmentManager mFragManager = null;
	MyProgressDialog mProgress;
	WeiXinLoginUtils mWeixinLogin;
	WeiBoLoginUtils mWeiboLogin;
	BindignLoginData mLogindata;
	/**
	 * Set to "qq", "weixin" or "weibo" just before bindingLogin. It is sent as logintype and later
	 * saved as the user's bindingtype.
	 */
	String mCurrBindingType = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login, null);
		initView(view);
		// Taken from the host activity, so the register screen replaces a container in the
		// activity's hierarchy rather than a view inside this fragment.
		mFragManager = this.getActivity().getSupportFragmentManager();
		return view;
	}
	/**
	 * 初始化控件相关
	 */
	private void initView(View view)
	{
		mEditUsername = (EditText) view.findViewById(R.id.edit_login_username);
		mEditPwd = (EditText) view.findViewById(R.id.edit_login_pwd);
		mTxtResetPwd = (TextView) view.findViewById(R.id.tv_login_resetpwd);
		mBtnLogin = (Button) view.findViewById(R.id.btn_login_login);
		mBtnRegister = (Button) view.findViewById(R.id.btn_login_register);

		mImageQQ = (ImageView) view.findViewById(R.id.image_login_qq);
		mImageWeChat = (ImageView) view.findViewById(R.id.image_login_wechat);
		mImageWeiBo = (ImageView) view.findViewById(R.id.image_login_weibo);

		mTxtResetPwd.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);

		mImageQQ.setOnClickListener(this);
		mImageWeChat.setOnClickListener(this);
		mImageWeiBo.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.tv_login_resetpwd:
				Intent intent = new Intent(this.getActivity(), PwdManageActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("mode", 6);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
			case R.id.btn_login_login:
				// Both fields are trimmed, so input made only of spaces counts as empty in
				// checkData.
				String username = mEditUsername.getText().toString().trim();
				String pwd = mEditPwd.getText().toString().trim();
				if (checkData(username, pwd))
				{
					userLogin(username, pwd);
				}
				break;
			case R.id.btn_login_register:
				FragmentTransaction transaction = mFragManager.beginTransaction();
				Bundle args = new Bundle();
				mRegisterPhoneFragment = new RegisterPhoneFragment();
				mRegisterPhoneFragment.setArguments(args);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.replace(R.id.login_register_fragement, mRegisterPhoneFragment);
				// Putting the transaction on the back stack lets Back pop the register screen and
				// show the login form again.
				transaction.addToBackStack(null);
				transaction.commit();
				break;
			case R.id.image_login_qq:
				// The dialog opens before the QQ flow starts. The listener cancels it even when no
				// data comes back, and in that case nothing more is shown to the user.
				mProgress = MyProgressDialog.show(getActivity(), "正在绑定qq登录，请稍候...", false, true);
				new QQLoginUtils(getActivity()).login().setQQLoginCompleteListener(new QQLoginUtils.QQLoginCompleteListener()
				{
					@Override
					public void logincomplete(BindignLoginData logindata)
					{
						mProgress.cancel();
						mLogindata = logindata;
						if (mLogindata != null)
						{
							mCurrBindingType = "qq";
							bindingLogin();
						}
					}
				});
				break;
			case R.id.image_login_wechat:
				mWeixinLogin = new WeiXinLoginUtils(getActivity());
				mProgress = MyProgressDialog.show(getActivity(), "正在绑定微信登录，请稍候...", false, true);
				mWeixinLogin.login().setWXLoginCompleteListener(new WeiXinLoginUtils.WXLoginCompleteListener()
				{
					@Override
					public void logincomplete(BindignLoginData logindata)
					{
						mProgress.cancel();
						mLogindata = logindata;
						// WeChat also needs a non-null openid before binding, while the QQ and
						// Weibo listeners only check that the data is non-null.
						if (mLogindata != null && mLogindata.openid != null)
						{
							mCurrBindingType = "weixin";
							bindingLogin();
						}
					}
				});
				break;
			case R.id.image_login_weibo:
				mWeiboLogin = new WeiBoLoginUtils(getActivity());
				mProgress = MyProgressDialog.show(getActivity(), "正在绑定微博登录，请稍候...", false, true);
				mWeiboLogin.login().setWeiboLoginCompleteListener(new WeiBoLoginUtils.WeiboLoginCompleteListener()
				{
					
					@Override
					public void logincomplete(BindignLoginData logindata)
					{
						mProgress.cancel();
						mLogindata = logindata;
						if (mLogindata != null)
						{
							mCurrBindingType = "weibo";
							bindingLogin();
						}
					}
				});
				break;
		}
	}
	/**
	 * 检查数据合法性
	 */
	private boolean checkData(String username, String pwd)
	{
		boolean isValid = false;
		// Checks run in order and only the first failure shows a toast. For example, if both
		// fields are empty, only the username message appears.
		if (TextUtils.isEmpty(username))
		{
			Global.showToast("用户名或手机号不能为空", getActivity());
		}
		else if (TextUtils.isEmpty(pwd))
		{
			Global.showToast("密码不能为空", getActivity());
		}
		else
		{
			isValid = true;
		}
		return isValid;
	}
	/**
	 * 用户登录
	 */
	private void userLogin(String username, String pwd)
	{
		mProgress = MyProgressDialog.show(getActivity(), "正在登录，请稍候...", false, true);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", pwd));
		// The push registration id goes with the credentials, just as bindingLogin sends it.
		params.add(new BasicNameValuePair("uuid", Global.JPUSH_REGISTERID));
		new DownLoadDataLib("post", new LoginData()).setHandlerwhat(mLoginRequestCode).setHandler(mHandler)
				.login(params);
	}
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// The dialog is cancelled before anything else, so it also closes when the reply is
			// null.
			mProgress.cancel();
			if (msg.obj == null)
			{
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}
			else
				switch (msg.what)
				{
					case mLoginRequestCode:
						LoginData data = (LoginData) msg.obj;
						int code = data.code;
						// The server's message is shown whatever the code is.
						Global.showToast(data.msg, getActivity());
						// Any code other than 1 only shows the toast above, and the user stays on
						// this screen.
						if (code == 1)// 登录成功
						{
							Global.USERINFO = data.data;
							// The password is read again from the edit field and stored with the
							// user info before it is serialized, so it is kept along with the rest
							// of the data.
							Global.USERINFO.password = mEditPwd.getText().toString().trim();
							Global.serializeData(getActivity(), Global.USERINFO, "data");
							if (getActivity() != null)
								getActivity().finish();
						}
						break;
					default:
						break;
				}

		}
	};

	private void bindingLogin()
	{
		mProgress = MyProgressDialog.show(getActivity(), "正在登录，请稍候...", false, true);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The provider's openid is sent under the key qqkey for all three providers; logintype
		// tells the server which provider it came from.
		params.add(new BasicNameValuePair("qqkey", mLogindata.openid));
		params.add(new BasicNameValuePair("logintype", mCurrBindingType));
		params.add(new BasicNameValuePair("nickname", mLogindata.nickname));
		params.add(new BasicNameValuePair("avatar", mLogindata.avatar_url));
		params.add(new BasicNameValuePair("uuid", Global.JPUSH_REGISTERID));
		// No handler what is set here because mHandlerBanding does not switch on msg.what.
		new DownLoadDataLib("post", new LoginData()).setHandler(mHandlerBanding).bindingLogin(params);
	}

	Handler mHandlerBanding = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			mProgress.cancel();
			if (msg.obj == null)
			{
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}
			else
			{
				LoginData data = (LoginData) msg.obj;
				// Unlike mHandler, this handler shows no toast for codes other than 1.
				if (data.code == 1)
				{
					if (getActivity() != null)
						getActivity().finish();
					Global.USERINFO = data.data;
					Global.USERINFO.password = mEditPwd.getText().toString().trim();
					// The openid and provider type come from the fields set by the completion
					// listener before bindingLogin ran.
					Global.USERINFO.openid = mLogindata.openid;
					Global.USERINFO.bindingtype = mCurrBindingType;
					Global.serializeData(getActivity(), Global.USERINFO, "data");
				}
			}
		}
	};
	/**
	 * The host activity must pass its activity results here for the Weibo flow to finish. If the
	 * Weibo login was never started, the call does nothing.
	 */
	public void weiboCallBack(int requestCode, int resultCode, Intent data)
	{
		if (mWeiboLogin != null)
		{
			mWeiboLogin.callBack(requestCode, resultCode, data);
		}
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The WeChat helper exists only if its button was tapped, and only then is its receiver
		// unregistered.
		if(mWeixinLogin!=null)
		{
			mWeixinLogin.unregisterReceiver();
		}
	}
}
