/*
 * Runs phone-number verification by SMS code for several account flows, chosen by the "mode"
 * argument. Tapping the get-code button validates the number. Modes 0, 4, 5 and 6 first ask the
 * server whether the phone exists, and mHandler decides whether to send the code; modes 1 to 3
 * send it at once. Each send starts a countdown thread that relabels the button once a second.
 * SMSSDK reports results to eventHandler. A verified code either saves the new phone (mode 4) or
 * opens RegisterPwdFragment (other modes, mode 5 after also saving the phone).
 */
package com.dalnoren.mantun.fragment;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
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

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;
import cn.smssdk.gui.SMSReceiver;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhoneFragment extends Fragment implements View.OnClickListener {

	/**
	 * Used as the Message.what of the phone-existence request, so mHandler can recognise the
	 * reply.
	 */
	private static final int mCheckPhoneRequestCode = 0x00;
	EditText mEditPhone;
	EditText mEditPhoneVerify;
	Button mBtnGetCode;
	Button mBtnNext;
	FragmentTransaction mFragTran = null;
	FragmentManager mFragManager = null;
	RegisterPwdFragment mRegisterPwdFragment;
	EventHandler eventHandler;
	TopBarView mTopBar = null;
	//当前模式0:注册  1:修改密码
	int mCurrMode = 0;
	private BroadcastReceiver smsReceiver;
	String mCurrPhone;
	ProgressBar mProgress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_register_phone,null);
		// Arguments must be set, since getInt is called on the returned Bundle; a missing "mode"
		// key falls back to 0.
		mCurrMode = getArguments().getInt("mode",0);
		initView(view);
		mFragManager = getActivity().getSupportFragmentManager();
		// On a failed result, data is treated as a Throwable whose message is JSON. A non-empty
		// "detail" field is shown; otherwise, or if parsing throws, the generic network-error
		// string is shown.
		eventHandler = new EventHandler() {
			public void afterEvent(final int event, final int result, final Object data) {
				if (result == SMSSDK.RESULT_COMPLETE) {
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){//提交验证码成功
						afterSubmit(result,data);
					}else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){//获取验证码成功;
						afterGet(result,data);
					}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
	                            ((Throwable) data).printStackTrace();
	                            Throwable throwable = (Throwable) data;
	                            JSONObject object = new JSONObject(throwable.getMessage());
	                            String des = object.optString("detail");//错误描述
	                            if (!TextUtils.isEmpty(des)) {
	                            	Global.showToast(des, getActivity());
	                                return;
	                                
	                            }
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
							Global.showToast(getResources().getString(R.string.smssdk_network_error), getActivity());
						}
					});
				}
			}

		};
		// Fills the verification field from an incoming SMS. Setting isTime to false ends the
		// countdown loop, and the button stays unclickable with a fixed label.
		smsReceiver = new SMSReceiver(new SMSSDK.VerifyCodeReadListener() {
			@Override
			public void onReadVerifyCode(String verifyCode) {
				mEditPhoneVerify.setText(verifyCode);
				time = 60;
				isTime=false;
				mBtnGetCode.setClickable(false);
				mBtnGetCode.setText("验证码已获取");
			}
		});
		// Both registrations are paired with teardown. The event handler is removed in
		// onDestroyView. The receiver is removed after a successful submit or in onDestroy, where
		// a try block absorbs the exception from unregistering it twice.
		getActivity().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		SMSSDK.registerEventHandler(eventHandler); 
		return view;
	}
	private void initView(View view) {
		mTopBar = (TopBarView) view.findViewById(R.id.topbar_register_phone);
		mEditPhone = (EditText) view.findViewById(R.id.edit_register_phone_phone);
		mEditPhoneVerify = (EditText) view.findViewById(R.id.edit_register_phone_verify);
		mBtnGetCode = (Button) view.findViewById(R.id.btn_register_phone_getcode);
		mBtnNext = (Button) view.findViewById(R.id.btn_register_phone_next);
		mProgress = (ProgressBar) view.findViewById(R.id.progress);
		
		// Back arrow pops the fragment back stack when it has entries and finishes the activity
		// only when it is empty.
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			
			@Override
			public void onClickTopbarView(String flag) {
				if("left".equals(flag)){
					FragmentManager mngr = getActivity().getSupportFragmentManager();
					FragmentTransaction tran = mngr.beginTransaction();
					// to back . pop out
				    int n = mngr.getBackStackEntryCount();
				    if(n != 0){
				    	
				    	mngr.popBackStack();
						tran.commit();
				    	return;
				    }else{
				    	getActivity().finish();
				    } 
				}
				
			}
		});
		
		mBtnGetCode.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
		
		
		// Modes 1 to 4 prefill the logged-in user's phone. Modes 1 to 3 lock the field, while 4 to
		// 6 leave it editable; 5 and 6 start empty.
		switch (mCurrMode) {
			case 0:
				mTopBar.setTitle("注册");
				break;
			case 1:
				mEditPhone.setText(Global.USERINFO.phone);
				mEditPhone.setEnabled(false);
				mTopBar.setTitle("修改登录密码");
				break;
			case 2:
				mEditPhone.setText(Global.USERINFO.phone);
				mEditPhone.setEnabled(false);
				mTopBar.setTitle("设置支付密码");
				break;
			case 3:
				mEditPhone.setText(Global.USERINFO.phone);
				mEditPhone.setEnabled(false);
				mTopBar.setTitle("修改支付密码");
				break;
			case 4:
				mEditPhone.setText(Global.USERINFO.phone);
				mEditPhone.setEnabled(true);
				mTopBar.setTitle("修改手机号");
				break;
			case 5:
				mEditPhone.setEnabled(true);
				mTopBar.setTitle("绑定手机号");
				break;
			case 6:
				mEditPhone.setEnabled(true);
				mTopBar.setTitle("找回密码");
				break;

			default:
				break;
		}
	}
	
	/**
	 * Posts the "code sent" toast to the UI thread; it is only called for completed get-code
	 * events.
	 */
	private void afterGet(final int result, final Object data) {
		try {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (result == SMSSDK.RESULT_COMPLETE) {//获取验证码成功
				    	Global.showToast(getResources().getString(R.string.smssdk_virificaition_code_sent), getActivity());
				    }else{
				        	((Throwable) data).printStackTrace();
							Throwable throwable = (Throwable) data;
				        	try {
								JSONObject object = new JSONObject(throwable.getMessage());
								String des = object.optString("detail");//错误描述
								if (!TextUtils.isEmpty(des)) {
									Global.showToast(des, getActivity());
									return;
								    
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
				    	Global.showToast(getResources().getString(R.string.smssdk_network_error), getActivity());
				    }
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * mCurrPhone was just refreshed by onClick. The number is submitted with country code "86",
	 * and the result comes back through eventHandler to afterSubmit.
	 */
	private void submitCode(String phoneVerify) {
		if (TextUtils.isEmpty(phoneVerify)) {
			Global.showToast(getResources().getString(R.string.smssdk_write_identify_code), getActivity());
			return;
		}else
			SMSSDK.submitVerificationCode("86", mCurrPhone, phoneVerify);
	}
	/**
	 * Returns early when the fragment is no longer attached, because the UI work needs the
	 * activity.
	 */
	private void afterSubmit(final int result, final Object data) {
		
		if (getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProgress.setVisibility(View.GONE);
					if (result == SMSSDK.RESULT_COMPLETE) {//提交验证码成功，用户验证完成。
					    //输入验证码一致 分发到下一个阶段
						Global.showToast(getResources().getString(R.string.smssdk_your_ccount_is_verified), getActivity());
						// Mode 4 only changes the phone: it stops the countdown and lets
						// mHandlerBuyyer finish the activity, without opening the password screen.
						if(mCurrMode == 4){
							time = 0;
							updateUserInfo("phone", mCurrPhone);
							return;
							
						}else if(mCurrMode == 5){
							updateUserInfo("phone", mCurrPhone);
						}
						FragmentTransaction tran = mFragManager.beginTransaction();
						Bundle b = new Bundle();
						b.putString("phone", mCurrPhone);
						b.putInt("mode", mCurrMode);
						mRegisterPwdFragment = new RegisterPwdFragment();
						mRegisterPwdFragment.setArguments(b);
						tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						// Registration (mode 0) lives in a different activity layout than the
						// other flows, so the container id depends on the mode.
						if(mCurrMode == 0){
							tran.replace(R.id.login_register_fragement, mRegisterPwdFragment);
						}else{
							tran.replace(R.id.pwd_manage_fragement, mRegisterPwdFragment);
						}
						
						// Back-stack entry lets the top bar's back arrow return to this screen.
						tran.addToBackStack(null);
						tran.commit();
						// Zeroing time lets the countdown thread end within about one more tick,
						// so it stops touching the button.
						time = 0;
						getActivity().unregisterReceiver(smsReceiver);
					}else{
						
						((Throwable) data).printStackTrace();
						Global.showToast(getResources().getString(R.string.smssdk_virificaition_code_wrong), getActivity());
					}
				}
			});
		}
		
	}
	/**
	 * Volatile because the countdown thread, the UI handler and the SMS receiver all read and
	 * write these two fields.
	 */
	volatile int time=60;
	volatile boolean isTime=true;
	/**
	 * Resets to 60 and sends one empty message per second to mHandlerUpdateUI, decrementing after
	 * each sleep. Starting from 60, messages go out for 60 down to 0 (61 ticks) unless isTime is
	 * cleared first.
	 */
	private void countDown() {
		time=60;
		isTime=true;
		new Thread(){
			public void run() {
				super.run();
				while (isTime && time>=0) {
					Message mess=new Message();
					mHandlerUpdateUI.sendMessage(mess);
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					time--;
				}
			};
		}.start();
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment, so button updates run there
	 * rather than on the countdown thread.
	 */
	Handler mHandlerUpdateUI=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// At zero the button is re-enabled and the countdown is reset, so a new countDown call
			// starts cleanly.
			if (time==0) {
				mBtnGetCode.setClickable(true);
    			String s = getActivity().getString(R.string.smssdk_unreceive_identify_code,time);
	    		mBtnGetCode.setText(s);
	    		isTime=false;
	    		time=60;
	    	}else{
	    		mBtnGetCode.setClickable(false);
	    		try {
	    			String s = getActivity().getString(R.string.smssdk_receive_msg,time);
		    		mBtnGetCode.setText(s);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
		}
	};
	/**
	 * Both buttons share this validation. An empty or invalid phone stops either action, so
	 * submitting a code also needs a valid number in the field.
	 */
	@Override
	public void onClick(View v) {
		//如果判断是手机号
		mCurrPhone = mEditPhone.getText().toString().trim();
		
		if(TextUtils.isEmpty(mCurrPhone)){
			Global.showToast("手机号不能为空", getActivity());
		}else if(false == Global.verifyPhone(mCurrPhone)){
			Global.showToast(getResources().getString(R.string.smssdk_write_right_mobile_phone), getActivity());
		}else{
			switch (v.getId()) {
				case R.id.btn_register_phone_getcode:
					if(mCurrMode == 0 || mCurrMode == 4 || mCurrMode == 5 || mCurrMode == 6){
						checkPhoneExist();
					}else{
						// Shows the current time value, normally 60 when idle, before countDown
						// resets it.
						String s = getActivity().getString(R.string.smssdk_receive_msg,time);
						mBtnGetCode.setText(s);
						countDown();
						SMSSDK.getVerificationCode("86", mCurrPhone);
					}
					
					break;
				case R.id.btn_register_phone_next:
					submitCode(mEditPhoneVerify.getText().toString().trim());
					break;

				default:
					break;
			}
		}
		
	}
	/**
	 * Posts field=phone and value=mCurrPhone. The reply arrives in mHandler tagged with
	 * mCheckPhoneRequestCode, and the progress bar stays visible until then.
	 */
	private void checkPhoneExist() {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> paramsBuyer = new ArrayList<NameValuePair>();
    	paramsBuyer.add(new BasicNameValuePair("field", "phone"));
    	paramsBuyer.add(new BasicNameValuePair("value", mCurrPhone));
    	
		new DownLoadDataLib("post",new BaseData()).setHandlerwhat(mCheckPhoneRequestCode).setHandler(mHandler).checkPhoneExist(paramsBuyer);
	}
		
	/**
	 * Hides progress for every reply and ignores replies after the fragment is detached.
	 */
	Handler mHandler =new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if (msg.obj==null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
				return;
			}else if (getActivity() == null) {
				return;
			}else {
				switch (msg.what) {
					case mCheckPhoneRequestCode:{
						BaseData base=(BaseData)msg.obj;
						int code=base.code;
                		// Server code 1 means opposite things per flow. In mode 6 (password
                		// recovery) code 1 blocks with "number does not exist". In modes 0, 4 and
                		// 5 code 1 is the only case that sends the SMS, after showing the server
                		// message.
                		if (mCurrMode == 6) {
                			if(code == 1){
								Global.showToast("号码不存在，请确定手机号码是否正确", getActivity());
							}else{
								String s = getActivity().getString(R.string.smssdk_receive_msg,time);
	    						mBtnGetCode.setText(s);
								countDown();
								SMSSDK.getVerificationCode("86", mCurrPhone);
							}
                		}else {
                			Global.showToast(base.msg, getActivity());
							if(code == 1){
								String s = getActivity().getString(R.string.smssdk_receive_msg,time);
	    						mBtnGetCode.setText(s);
								countDown();
								SMSSDK.getVerificationCode("86", mCurrPhone);
								
							}
                		}
						
						break;
						}

					default:
						break;
				}
				
			}
		};
	};
	
	/**
	 * Handles the reply to updateUserInfo. Only code 1 stores mCurrPhone into Global.USERINFO and
	 * serializes it under "data". Mode 4 then closes the activity; mode 5 has already moved on to
	 * the password screen.
	 */
	Handler mHandlerBuyyer = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.obj==null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
				return;
			}else if (((BaseData) msg.obj).code != 1) {
				Global.showToast(((BaseData) msg.obj).msg, getActivity());
			}else {
				Global.USERINFO.phone = mCurrPhone;
				Global.serializeData(getActivity(), Global.USERINFO, "data");
				
				if (mCurrMode == 4) {
					if (getActivity() != null)
						getActivity().finish();
				}
				
			}
		};
	};

	/**
	 * Removes the SMSSDK callback registered in onCreateView, so events no longer reach a
	 * destroyed view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SMSSDK.unregisterEventHandler(eventHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing isTime ends the countdown loop at its next check.
		isTime=false;
		try {
			getActivity().unregisterReceiver(smsReceiver);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/** 修改用户信息 **/
    public void updateUserInfo(String key,String value) {
    	
    	// Sends a single key/value change. The only caller passes "phone", and the reply goes to
    	// mHandlerBuyyer.
    	ArrayList<NameValuePair> paramsBuyer = new ArrayList<NameValuePair>();
    	paramsBuyer.add(new BasicNameValuePair(key, value));
    	new DownLoadDataLib("post",new BaseData()).setHandler(mHandlerBuyyer).changeUserInfo(paramsBuyer);
	}
	
	
	
}
