/*
 * Shows one order's details, looked up by the "ordersn" extra from the launching intent. onCreate
 * builds the views and then posts a request through DownLoadDataLib. The reply arrives in
 * mHandlerOrder, which hides the progress bar and passes the parsed OrderInfo to fillData.
 * fillData writes the state, times, payment, shipping and address text, shows or hides the payment
 * and shipping sections by the numeric status, and adds one GoodsInfoView per goods item. mType,
 * read from the intent, decides whether prices stay visible.
 */
package com.dalnoren.mantun.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListDetailData;
import com.dalnoren.mantun.data.OrderListDetailData.OrderInfo;
import com.dalnoren.mantun.data.OrderListDetailData.OrderInfo.GoodsInfo;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DateTime;
import com.dalnoren.mantun.view.GoodsInfoView;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderListDetailActivity extends BaseActivity {
	TopBarView mTopBar;

	TextView mTxtOrderState;
	TextView mTxtOrderSN;
	TextView mTxtDatetime;
	
	TextView mTxtPayType;
	TextView mTxtPayTime;
	
	TextView mTxtShipType;
	TextView mTxtShipNo;
	TextView mTxtShipTime;
	TextView mTxtShipDesc;
	
	TextView mTxtUsername;
	TextView mTxtPhone;
	TextView mTxtAddress;
	TextView mTxtZipCode;
	
	TextView mTxtDianpu;
	
	LinearLayout mLinearInfo;
	LinearLayout mLinearAddress;
	LinearLayout mLinearShip;
	LinearLayout mLinearPay;
	
	ProgressBar mProgress;
	
	String mOrderSN;
	/** 1可见 2不可见*/
	int mType =1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xian_order_detail);
		
		mOrderSN = getIntent().getStringExtra("ordersn");
		// When the extra is absent, mType defaults to 2, so prices are hidden.
		mType = getIntent().getIntExtra("type", 2);
		
		// lp must exist before fillData runs, because it gives every goods row after the first a 2
		// dp top margin.
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = Global.dipTopx(OrderListDetailActivity.this, 2);
		
		initView();
		// initView has to run first because getOrderDetail shows mProgress.
		getOrderDetail();
	}
	
	private void initView(){
		mTopBar = (TopBarView) findViewById(R.id.topbar_xian_order_detail);
		mTopBar.setTitle("订单详情");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			
			@Override
			public void onClickTopbarView( String flag ) {
				if("left".equals(flag)) {
					finish();
				}
			}
		});
		
		mProgress = (ProgressBar) findViewById(R.id.progress);
		
		mTxtOrderState = (TextView) findViewById(R.id.tv_xian_order_detail_orderstate);
		mTxtOrderSN = (TextView) findViewById(R.id.tv_xian_order_detail_ordersn);
		mTxtDatetime = (TextView) findViewById(R.id.tv_xian_order_detail_datetime);
		
		mTxtShipType = (TextView) findViewById(R.id.tv_xian_order_detail_shipinfo_type);
		mTxtShipNo = (TextView) findViewById(R.id.tv_xian_order_detail_shipinfo_no);
		mTxtShipTime = (TextView) findViewById(R.id.tv_xian_order_detail_shipinfo_time);
		mTxtShipDesc = (TextView) findViewById(R.id.tv_xian_order_detail_shipinfo_desc);
		
		mTxtUsername = (TextView) findViewById(R.id.tv_xian_order_detail_name);
		mTxtPhone = (TextView) findViewById(R.id.tv_xian_order_detail_phone);
		mTxtAddress = (TextView) findViewById(R.id.tv_xian_order_detail_address);
		
		mTxtPayType = (TextView) findViewById(R.id.tv_xian_order_detail_pay_type);
		mTxtPayTime = (TextView) findViewById(R.id.tv_xian_order_detail_pay_time);
		
		mTxtZipCode = (TextView) findViewById(R.id.tv_xian_order_detail_zipcode);
		
		mTxtDianpu = (TextView) findViewById(R.id.tv_xian_order_detail_dianpu);
		mLinearInfo = (LinearLayout) findViewById(R.id.linear_xian_order_detail_goodsinfo);
		mLinearAddress = (LinearLayout) findViewById(R.id.linear_xian_order_detail_address);
		mLinearShip = (LinearLayout) findViewById(R.id.linear_xian_order_detail_shipinfo);
		mLinearPay = (LinearLayout) findViewById(R.id.linear_xian_order_detail_pay);

	}
	
    /**
     * A null reply shows a network error toast, while a reply whose data is null leaves the screen
     * unfilled with no message.
     */
    Handler mHandlerOrder = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mProgress.setVisibility(View.GONE);
            if(msg.obj == null) {
                Global.showToast("数据返回错误，请检查网络重试...", OrderListDetailActivity.this);
            }else {
            	OrderListDetailData orderdata = (OrderListDetailData)msg.obj;
            	OrderInfo data = orderdata.data;
                if(data != null) {
                	fillData(data);
                }
            }
        };
    }; 
    
    private void getOrderDetail(){
    	mProgress.setVisibility(View.VISIBLE);
        ArrayList< NameValuePair > params = new ArrayList< NameValuePair >();
        // If the intent carries no "ordersn", getStringExtra gives null and that null is sent as
        // the parameter value.
        params.add(new BasicNameValuePair("ordersn",mOrderSN));
    	new DownLoadDataLib("post" , new OrderListDetailData()).setHandler(mHandlerOrder).getMemberOrderDetail(params);
    }
    
    LinearLayout.LayoutParams lp = null;
    private void fillData(OrderInfo data) {
        mTxtOrderState.setText("订单状态：" + data.statusname);
        String str = mTxtOrderState.getText().toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder(str);
        ForegroundColorSpan redSpan2 = new ForegroundColorSpan(Color.RED);
        // The span starts at 5, the length of the "订单状态：" prefix, so only the status name turns
        // red.
        spannable.setSpan(redSpan2, 5, mTxtOrderState.getText().toString().length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        mTxtOrderState.setText(spannable);

        mTxtOrderSN.setText("订单号：" + data.ordersn);
        if(data.addtime == null)
        	data.addtime = "0";
        // Timestamps are in seconds and are multiplied by 1000 for milliseconds, e.g. "1" becomes
        // 1000, and a missing addtime falls back to "0".
        long addtime = Long.parseLong(data.addtime)*1000;
    	String time = DateTime.getDateFormated("yyyy-MM-dd HH:mm:ss", addtime);
        mTxtDatetime.setText("下单时间：" + time);

        //已发货
        if(Integer.parseInt(data.status) >= 2){
        	mLinearShip.setVisibility(View.VISIBLE);
        	mTxtShipType.setText("配送方式：" + data.shiptype);
        	mTxtShipNo.setText("快递运单号：" + data.shipno);
        	// shiptime, like paytime below, gets no null default, so Long.parseLong throws if it
        	// is null or non-numeric.
        	time = DateTime.getDateFormated("yyyy-MM-dd HH:mm:ss", Long.parseLong(data.shiptime) * 1000);
        	mTxtShipTime.setText("配送时间：" + time);
        	mTxtShipDesc.setText("备注：" + data.shipdesc);
        }else{
        	mLinearShip.setVisibility(View.GONE);
        }
        
        //已付款
        if(Integer.parseInt(data.status) >= 1){
        	mLinearPay.setVisibility(View.VISIBLE);
        	mTxtPayType.setText("支付方式：" + data.paytype);
        	time = DateTime.getDateFormated("yyyy-MM-dd HH:mm:ss", Long.parseLong(data.paytime)*1000);
        	mTxtPayTime.setText("付款时间：" + time);
        }else{
        	mLinearPay.setVisibility(View.GONE);
        }
   
        mTxtUsername.setText("收件人：" + data.name);
        mTxtPhone.setText("联系电话：" + data.phone);
        mTxtAddress.setText("收货地址：" + data.address);
        mTxtZipCode.setText("邮政编码：" + data.zipcode);
        
        ArrayList<OrderInfo.GoodsInfo> listinfo = data.goods_list;
        // With no goods the method returns before the shop name is set, so that field keeps its
        // layout text.
        if(listinfo == null || listinfo.size() <= 0 )
        	return ;
        
        mTxtDianpu.setText(data.shopname);
        
        ArrayList<GoodsInfo> list = data.goods_list;
        if(list == null || list.size() <= 0)
        	return;
        	
    	for(int i =0,len = list.size();i<len;i++){
    		OrderInfo.GoodsInfo goods = list.get(i);
    		GoodsInfoView view = new GoodsInfoView(this,null);
    		// buy_type 1 appends danwei1 to the quantity, and any other number appends danwei2.
    		if(Integer.parseInt(goods.buy_type) == 1)
    			view.setData(goods.goods_thumb,goods.goods_name,goods.description,goods.price,goods.nums + goods.danwei1);
    		else
    			view.setData(goods.goods_thumb,goods.goods_name,goods.description,goods.price,goods.nums + goods.danwei2);
    		
    		// Type 2 hides the price, and the star bar is hidden on every row.
    		if(mType == 2){
    			view.hidePrice();
    		}
    		view.hideStarBar();
    		
    		// The first row keeps its default layout params, so only later rows get the top margin
    		// from lp.
    		if(i > 0)
    			view.setLayoutParams(lp);
    		
    		mLinearInfo.addView(view);
    	}
    }
}
