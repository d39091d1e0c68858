/*
 * Handles payment for one order through three modes chosen by index. Mode 0 asks the server for a
 * prepay id and hands it to WXPayUtils. Mode 1 calls AliPayUtils directly. Mode 2 checks whether a
 * payment password exists, then shows PayDialogView to submit a balance payment. The order serial
 * number is static and shared by every instance, while the other order details belong to each
 * instance. Results reach OnPayCompleteListener from the balance-payment reply and from a
 * "paycomplete" broadcast. Each network step is asynchronous: DownLoadDataLib posts the parsed
 * reply to the matching Handler.
 */
package com.dalnoren.mantun.utils;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.PwdManageActivity;
import com.dalnoren.mantun.alipay.AliPayUtils;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.PayResultData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.MyProgressDialog;
import com.dalnoren.mantun.view.PayDialogView;
import com.dalnoren.mantun.wxapi.WXPayUtils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 
 * @类名称：PayUtils
 * @类的功能说明：支付的总管理类
 */

public class PayUtils {
	Context mContext;
	PayDialogView mPayDialog; // 余额支付的对话框
	MyProgressDialog mLoadingProgress;
	String mOrderID = ""; // 订单ID
	String mGoodsName = ""; // 商品名称
	float mPayBalance = 0; // 支付的总价格
	int mOrderType = 0; // 订单类型
	/**
	 * Because this is static, constructing another PayUtils replaces the serial number that every
	 * instance's choosePayMode sends.
	 */
	public static String CURRENT_ORDER_SN = "";

	private ReceiveBroadCast receiveBroadCast;

	public PayUtils(Context context, String goodsname, String orderId, String ordersn, float paybalance, int ordertype) {
		super();
		this.mContext = context;
		this.mOrderID = orderId;
		this.mGoodsName = goodsname;
		CURRENT_ORDER_SN = ordersn;
		this.mPayBalance = paybalance;
		this.mOrderType = ordertype;

		mPayDialog = new PayDialogView(mContext, R.style.custom_dialog);
		mPayDialog.setPayListener(new PayDialogView.PayListener() {
			@Override
			public void pay(String paypwd) {
				// A password entered in the dialog submits orderPay with paymode 1, the only pay
				// type that mHandlerPay acts on.
				orderPay(paypwd, 1);
			}
		});

		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter filter = new IntentFilter("flag");
		filter.addAction("paycomplete");
		// The receiver is registered in the constructor, so "paycomplete" or "flag" broadcasts
		// reach this instance as soon as it exists.
		mContext.registerReceiver(receiveBroadCast, filter);// 动态注册广播
	}

	/**
	 * 选择支付方式：0 微信，1 支付宝，2 余额
	 */
	public void choosePayMode(int index) {
		// Any index other than 0, 1 or 2 does nothing.
		switch (index) {
		case 0:
			wxPay(CURRENT_ORDER_SN, mPayBalance);
			break;

		case 1:
			AliPayUtils alipay = new AliPayUtils(mContext);
			alipay.pay(CURRENT_ORDER_SN, mGoodsName, mGoodsName, mPayBalance);
			break;
		case 2:
			checkPayPwd();
			break;
		}
	}

	Handler mHandlerCheckPayPwd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			} else {
				BaseData data = (BaseData) msg.obj;
				// A code of 0 means no password is set yet, so the user is offered
				// PwdManageActivity in mode 2. Any other code opens the payment dialog with the
				// user's balance and the price.
				if (data.code == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setMessage("还未设置支付密码");
					builder.setTitle("提示");
					// 按钮
					builder.setPositiveButton("设置", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(mContext, PwdManageActivity.class);
							intent.putExtra("mode", 2);
							mContext.startActivity(intent);
						}
					});
					builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				} else {
					mPayDialog.setTitle("付款");
					// mPayBalance + "" prints the float, so 12.5f gives "12.5" and 12f gives
					// "12.0".
					mPayDialog.setBalancePrice(Global.USERINFO.amount, mPayBalance + "");
					mPayDialog.show();

				}
			}
		}
	};

	/**
	 * 检查是否已设置支付密码
	 */
	private void checkPayPwd() {
		DownLoadDataLib downLoadDataLib = new DownLoadDataLib("post", new BaseData());
		downLoadDataLib.setHandler(mHandlerCheckPayPwd).checkPayPwd();
	}

	Handler mHandlerWXPay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// mLoadingProgress is set by wxPay just before its request, so this handler depends on
			// wxPay having run first.
			mLoadingProgress.cancel();
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			} else {
				PayResultData data = (PayResultData) msg.obj;
				final String prepay_id = data.data.prepay_id;
				// An empty prepay id shows an error toast instead of starting the pay request.
				if (TextUtils.isEmpty(prepay_id)) {
					Global.showToast("网络错误，请重试...", mContext);
				} else {
					WXPayUtils payutils = new WXPayUtils(mContext, prepay_id);
					// genPayReq must run before sendPayReq, because it builds the request that
					// sendPayReq sends.
					payutils.genPayReq();
					payutils.sendPayReq();
				}
			}
		}
	};

	/**
	 * 微信支付 查询到微信订单编号
	 */
	private void wxPay(String ordersn, float paybalance) {
		mLoadingProgress = MyProgressDialog.show(mContext, "正在调用微信支付，请稍候...", false, true);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", mOrderID));
		params.add(new BasicNameValuePair("ordersn", ordersn));
		params.add(new BasicNameValuePair("price", paybalance + ""));
		DownLoadDataLib downLoadDataLib = new DownLoadDataLib("post", new PayResultData());
		downLoadDataLib.setHandler(mHandlerWXPay).wxPayOrder(params);
	}

	Handler mHandlerPay = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// This shares mLoadingProgress with wxPay; orderPay sets it right before its own
			// request.
			mLoadingProgress.cancel();
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			} else {
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, mContext);
				// The server message is toasted in every case. Only pay type 1 in arg1 closes the
				// dialog and reports the result.
				int paytype = msg.arg1;
				switch (paytype) {
				case 1:
					mPayDialog.cancel();
					// The listener gets the server's data.code as the state, while the broadcast
					// path below always reports 1.
					onPayComplete(data.code);
					break;
				default:
					break;
				}

			}
		}
	};

	
	/**
	 * 使用支付密码提交订单支付
	 */
	private void orderPay(String paypwd, int paymode) {
		mLoadingProgress = MyProgressDialog.show(mContext, "正在支付，请稍候...", false, true);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", mOrderID));
		params.add(new BasicNameValuePair("password", paypwd));
		params.add(new BasicNameValuePair("paytype", paymode + ""));
		params.add(new BasicNameValuePair("ordertype", mOrderType + ""));// 订单类型
		DownLoadDataLib downLoadDataLib = new DownLoadDataLib("post", new BaseData());
		downLoadDataLib.setHandler(mHandlerPay).orderPay(paymode, params);
	}

	public interface OnPayCompleteListener {
		public void payComplete(int state);
	}

	OnPayCompleteListener onpaycompletelistener;

	public void setOnPayCompleteListener(OnPayCompleteListener listener) {
		this.onpaycompletelistener = listener;
	}

	private void onPayComplete(int state) {
		if (onpaycompletelistener != null) {
			onpaycompletelistener.payComplete(state);
		}
	}

	private class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("paycomplete".equals(action)) {
				// Only the "paycomplete" action triggers completion; "flag" broadcasts are
				// received but ignored.
				onPayComplete(1);
			}
		}

	}

}
