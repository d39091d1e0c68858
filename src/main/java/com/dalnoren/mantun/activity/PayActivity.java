/*
 * Runs a checkout screen with two flows, chosen by the "paymode" extra: modes 1 and 3 pay an
 * existing order, and mode 2 tops up the balance. For orders, onCreate fetches the order detail
 * through DownLoadDataLib, mHandlerOrder stores it in mCurrOrderInfo and fills the labels, and the
 * pay button then hands the amount to PayUtils. For top-ups, the button posts the entered amount,
 * mHandlerPaiPriceZc receives a server order id and number, and only then builds PayUtils. Both
 * flows read payType, which the radio group sets, and when PayUtils reports payMode 1 they refresh
 * Global.USERINFO through mHandler and close.
 */
package com.dalnoren.mantun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.MemberIndexData;
import com.dalnoren.mantun.data.OrderDetailData;
import com.dalnoren.mantun.data.OrderSNReturnData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DateTime;
import com.dalnoren.mantun.utils.PayUtils;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayActivity extends BaseActivity {

	TopBarView mTopBar;
	TextView mTxtPayTip, mTxtOrderSN, mTxtOrderTime, mTxtOrderBalance;
	LinearLayout mLinearInfo;
	EditText mEditRecharge;
	RadioGroup mRgPay;
	RadioButton mRbWeixin, mRbAli, mRbMantun;
	Button mBtnPay;
	ProgressBar mProgress;

	int mPayMode = 1; // 1、3 为订单支付；2 为充值
	float rechargeBalance = 0;
	String mOrderID = "";
	int mOrderType = 1; // 1、2 决定获取订单详情的接口
	/**
	 * Holds the parsed tag of the last radio button the user checked; initView checks the first
	 * button before the listener is attached, so payType stays 0 until the user changes the
	 * selection.
	 */
	int payType = 0;
	OrderDetailData.OrderInfo mCurrOrderInfo;

	/**
	 * Subtracted from mCurrPayBalance to get the amount charged; nothing shown here changes it
	 * from 0, so an order with totalprice 25.5 is charged 25.5.
	 */
	Float mCurrCouPonPrice = 0f;
	Float mCurrPayBalance= 0f;
	
	PayUtils mPayUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);

		/**
		 * Intent.putExtra("key", value) -> getIntent().getStringExtra("key")
		 */
		mPayMode = getIntent().getIntExtra("paymode", 1); // 1、3 为订单支付；2 为充值
		mOrderID = getIntent().getStringExtra("order_id"); // 网络订单号
		// Defaults to 0 when the extra is absent, and getRealOrderDetail rejects 0 with a toast;
		// the field's initial 1 is always overwritten here.
		mOrderType = getIntent().getIntExtra("order_type", 0);

		initView();

		if (mPayMode == 1 || mPayMode == 3) {
			// 获取订单详情
			getRealOrderDetail();
		}
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_pay);
		mTopBar.setTitle("邻牧收银台");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {

			@Override
			public void onClickTopbarView(String action) {
				if ("left".equals(action)) {
					quitMessage();
				}
			}
		});

		mTxtPayTip = (TextView) findViewById(R.id.tv_pay_tip);
		mTxtOrderSN = (TextView) findViewById(R.id.tv_pay_ordersn);
		mTxtOrderTime = (TextView) findViewById(R.id.tv_pay_order_addtime);
		mTxtOrderBalance = (TextView) findViewById(R.id.tv_pay_order_balance);
		mLinearInfo = (LinearLayout) findViewById(R.id.linear_pay_order_info);
		mEditRecharge = (EditText) findViewById(R.id.edit_pay_recharge);
		mRgPay = (RadioGroup) findViewById(R.id.rg_pay);
		mRbWeixin = (RadioButton) findViewById(R.id.rb_weixin_pay);
		mRbWeixin.setChecked(true);
		mRbAli = (RadioButton) findViewById(R.id.rb_ali_pay);
		mRbMantun = (RadioButton) findViewById(R.id.rb_mantun_pay);
		mBtnPay = (Button) findViewById(R.id.btn_pay);
		mProgress = (ProgressBar) findViewById(R.id.progress);

		mRgPay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each radio button's tag must hold an integer string; Integer.parseInt turns it
				// into the code passed to PayUtils.choosePayMode and to recharge.
				payType = Integer.parseInt((String) ((RadioButton) PayActivity.this.findViewById(checkedId)).getTag());
			}
		});

		mBtnPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mPayMode == 1 || mPayMode == 3) {

					// 验证手机号
					if (!Global.verifyPhone(Global.USERINFO.phone) && payType == 2) {
						// The binding prompt only appears when payType is 2 and the stored phone
						// fails Global.verifyPhone; the bind button opens PwdManageActivity in
						// mode 5 and leaves this screen open underneath.
						AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
						builder.setMessage("还未绑定手机号");
						builder.setTitle("提示");

						builder.setPositiveButton("绑定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent regIntent = new Intent(PayActivity.this, PwdManageActivity.class);
								regIntent.putExtra("mode", 5);
								startActivity(regIntent);
							}
						});

						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						builder.create().show();
					} else if (mCurrOrderInfo != null) {
						// Needs mCurrOrderInfo, which is set only after the order-detail callback
						// returns data; until then the tap does nothing.
						mPayUtils = new PayUtils(PayActivity.this, "商品购买", mOrderID, mCurrOrderInfo.ordersn,
								Global.currencyConvert((mCurrPayBalance - mCurrCouPonPrice) + ""), mOrderType);
						mPayUtils.choosePayMode(payType);
						mPayUtils.setOnPayCompleteListener(new PayUtils.OnPayCompleteListener() {
							
							@Override
							public void payComplete(int payMode) {
								// setResult(110) lets the caller detect a completed order payment;
								// any other payMode leaves the screen open with no result set.
								if (payMode == 1) {
									setResult(110);
									updateUserInfo();
									finish();
								}
							}
						});
					}

				} else if (mPayMode == 2) {
					if (TextUtils.isEmpty(mEditRecharge.getText().toString())) {
						Global.showToast("请输入充值金额", PayActivity.this);
					} else {
						//选择支付方式
						rechargeBalance = Float.parseFloat(mEditRecharge.getText().toString());
						// The amount is kept in rechargeBalance because mHandlerPaiPriceZc reuses
						// it when it builds PayUtils after the server replies.
						recharge(rechargeBalance, payType+"");

					}
				}
			}
		});

		// Mode 2 swaps the order summary for the amount field and hides the balance-pay button, so
		// only the remaining payment methods can be chosen.
		if (mPayMode == 2) {
			mTopBar.setTitle("充值");
			mTxtPayTip.setText("充值金额");
			mLinearInfo.setVisibility(View.GONE);
			mEditRecharge.setVisibility(View.VISIBLE);
			mRbMantun.setVisibility(View.GONE);
		}

	}

	/**
	 * 获取订单详情
	 */
	private void getRealOrderDetail() {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", mOrderID)); // orderid

		/**
		 * 根据不同的类型发送请求获取订单详情
		 */
		if (mOrderType == 2) {
			// Both branches send the same orderid parameter and report to mHandlerOrder; only the
			// endpoint differs.
			new DownLoadDataLib("post", new OrderDetailData()).setHandler(mHandlerOrder)
					.getMemberOrderDetailPay(params);
		} else if (mOrderType == 1) {
			new DownLoadDataLib("post", new OrderDetailData()).setHandler(mHandlerOrder).getOrderDetail(params);
		} else {
			Global.showToast("订单类型错误，请重试", this);
			mProgress.setVisibility(View.GONE);
		}

	}

	/**
	 * 充值
	 */
	public void recharge(float price, String paytype) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The price is sent as Float text, so an input of 50 goes out as 50.0.
		params.add(new BasicNameValuePair("price", price + "")); // price
		params.add(new BasicNameValuePair("paytype", paytype)); // payType
		new DownLoadDataLib("post", new OrderSNReturnData()).setHandler(mHandlerPaiPriceZc).recharge(params);
	}

	/**
	 * 成功之后更新检测下用户信息
	 */
	private void updateUserInfo() {
		// The reply goes to mHandler, which replaces Global.USERINFO, so later reads of it see the
		// refreshed data.
		new DownLoadDataLib("post", new MemberIndexData()).setHandler(mHandler).getUserInfo();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through quitMessage instead of the default handling. Every other key
		// gets the default handling.
		boolean returnKey = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitMessage();
			returnKey = false;
		}
		return returnKey && super.onKeyDown(keyCode, event);
	}

	private void quitMessage() {
		// Only mode 1 asks for confirmation; modes 2 and 3 close at once.
		if (mPayMode == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setMessage("确认要离开收银台？");

			builder.setPositiveButton("确认离开", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});

			builder.setNegativeButton("继续支付", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		} else {
			finish();
		}
	}
	/**
	 * 获取订单信息回调
	 */
	Handler mHandlerOrder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Hides the spinner on every reply. A null msg.obj means the download failed, and a
			// reply with null data leaves mCurrOrderInfo null, so the pay button keeps doing
			// nothing.
			mProgress.setVisibility(View.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", PayActivity.this);
			} else {
				OrderDetailData retData = (OrderDetailData) msg.obj;
				if (retData.data != null) {
					mCurrOrderInfo = retData.data;

					mTxtOrderSN.setText("订单号：" + mCurrOrderInfo.ordersn);
					// addtime is multiplied by 1000 to turn seconds into milliseconds, so an
					// addtime of "1000" is formatted from 1000000.
					mTxtOrderTime.setText("下单时间：" + new DateTime().getDateFormated("yyyy-MM-dd HH:mm:ss",
							Long.parseLong(mCurrOrderInfo.addtime) * 1000));
					mCurrPayBalance = Float.valueOf(mCurrOrderInfo.totalprice);
					mTxtOrderBalance.setText("订单金额：" +  mCurrPayBalance);
					// The balance shown comes from Global.USERINFO as it stood when the reply
					// arrived, not from the order reply.
					mRbMantun.setText("余额支付 （账户余额：" + Global.USERINFO.amount + "元）");
				}
			}
		}
	};

	/**
	 * 会员信息回调
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				MemberIndexData retData = (MemberIndexData) msg.obj;
				// Overwrites the shared user info, which the phone check in the pay button also
				// reads.
				Global.USERINFO = retData.data;
			}
		}
	};
	
	/**
	 * 充值金额回调
	 */
	Handler mHandlerPaiPriceZc = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// A failed request and a reply without data both end here with a toast, and no
			// PayUtils is created.
			if (msg.obj == null || ((OrderSNReturnData) msg.obj).data == null) {
				Global.showToast("数据返回错误，请检查网络重试...", PayActivity.this);
			} else {
				
				OrderSNReturnData mOrderSNReturnData = ((OrderSNReturnData) msg.obj);
				OrderSNReturnData.OrderSN orderdata = mOrderSNReturnData.data;
				
				String orderid = orderdata.orderid;
				String ordersn = orderdata.ordersn;
				// Order type 1 is always used for top-ups, whatever order_type extra this screen
				// received.
				mPayUtils = new PayUtils(PayActivity.this, "充值", orderid, ordersn,
						rechargeBalance , 1);
				mPayUtils.choosePayMode(payType);
				mPayUtils.setOnPayCompleteListener(new PayUtils.OnPayCompleteListener() {
					
					@Override
					public void payComplete(int payMode) {
						// Unlike the order flow, no result code is set before closing.
						if (payMode == 1) {
							updateUserInfo();
							finish();
						}
					}
				});
			}
		}
	};
}
