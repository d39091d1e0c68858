/*
 * A payment-password dialog that shows a title, the user's balance and the price, and warns when
 * the price exceeds the balance. Confirm hands a non-empty password to the registered PayListener.
 * Cancel closes the dialog, and recharge opens the top-up screen. A caller sets the title, amounts
 * and listener and then calls show, which clears the password field each time.
 */
package com.dalnoren.mantun.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.PayActivity;
import com.dalnoren.mantun.data.Global;

public class PayDialogView extends  Dialog implements android.view.View.OnClickListener {

	Context mContext;
	View mView;
	TextView mTxtPayTitle, mTxtPayBalanceTip,mTxtPriceTip, mTxtErrorTip;
	EditText mEditPayPwd;
	Button  mBtnConfirm, mBtnRecharge, mBtnCancel;
	
	public PayDialogView(Context context, int theme) {
		super(context, theme);
		mContext = context;
		// Touching outside does not close it, while the back key still cancels.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
		initView();
	}

	private void initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_paydialog, null);
		mTxtPayTitle = (TextView) mView.findViewById(R.id.tv_pay_title);
		mTxtPayBalanceTip = (TextView) mView.findViewById(R.id.tv_pay_balance_tip);
		mTxtPriceTip = (TextView) mView.findViewById(R.id.tv_pay_price_tip);
		mTxtErrorTip = (TextView) mView.findViewById(R.id.tv_pay_error_tip);
		mEditPayPwd = (EditText) mView.findViewById(R.id.edit_pay_pwd);
		mBtnConfirm = (Button) mView.findViewById(R.id.btn_confirm);
		mBtnRecharge = (Button) mView.findViewById(R.id.btn_recharge);
		mBtnCancel = (Button) mView.findViewById(R.id.btn_cancel);

		mBtnConfirm.setOnClickListener(this);
		mBtnRecharge.setOnClickListener(this);
	    mBtnCancel.setOnClickListener(this);

		super.setContentView(mView);
	}

	/**
	 * Overloads Dialog.setTitle for String. A null or empty title keeps the layout's default text.
	 */
	public void setTitle(String title){
		if(!TextUtils.isEmpty(title)){
			mTxtPayTitle.setText(title);
		}
	}
	
	/**
	 * Both strings must parse as floats, or Float.parseFloat throws. Example: balance "5.00" and
	 * price "12.50" shows the error tip because 12.5 > 5. Equal amounts hide it.
	 */
	public void setBalancePrice(String balance, String price){
		mTxtPayBalanceTip.setText(String.format(mContext.getResources().getString(R.string.pay_user_balance), balance));
		mTxtPriceTip.setText(String.format(mContext.getResources().getString(R.string.pay_user_price), price));
		float bal = Float.parseFloat(balance);
		float pri = Float.parseFloat(price);
		if(pri > bal){
			mTxtErrorTip.setVisibility(View.VISIBLE);
		}else {
			mTxtErrorTip.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			String paypwd = mEditPayPwd.getText().toString();
			// An empty password only shows a toast; the dialog stays open.
			if(TextUtils.isEmpty(paypwd)){
				Global.showToast("请输入支付密码", mContext);
			}else {
				pay(paypwd);
			}
			break;
		case R.id.btn_cancel:
			cancel();
			break;
		case R.id.btn_recharge:
			// the recharge screen, as the user centre's 充值 opens it
			mContext.startActivity(new Intent(mContext, PayActivity.class).putExtra("paymode", 2));
			break;
		}
	}

	PayListener paylistener = null;
	public interface PayListener {
		public void pay(String paypwd);
	}

	public void setPayListener(PayListener paylistener) {
		this.paylistener = paylistener;
	}
	
	/**
	 * With no listener registered, confirm does nothing.
	 */
	private void pay(String paypwd){
		if(paylistener != null){
			paylistener.pay(paypwd);
		}
	}
	@Override
	public void show() {
		super.show();
		mEditPayPwd.setText("");
	}
}
