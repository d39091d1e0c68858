/*
 * Lets the user rate and comment on each item of an order passed in the "orderlist" extra.
 * onCreate checks the order, then fillData adds one GoodsInfoView with a star bar per goods item.
 * Each view's commit callback posts that item's goods_id, buy_type, text and star count, together
 * with the order id, through DownLoadDataLib. mHandlerCommit then hides the progress bar and shows
 * either the server's message or a network error toast.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.GoodsInfoView;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddCommentActivity extends BaseActivity {

	TopBarView mTopBar;
	ProgressBar mProgress;
	LinearLayout mLinearGoodsList = null;

	OrderListData.OrderInfo mOrderInfo = null;
	String mCurrOrderID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);
		mOrderInfo = (OrderListData.OrderInfo) getIntent().getSerializableExtra(
				"orderlist");
		// An order without goods has nothing to review, so the activity closes before any view is
		// built; the return keeps initView from running after finish.
		if (mOrderInfo != null && mOrderInfo.goods_list != null
				&& mOrderInfo.goods_list.size() > 0) {
			mCurrOrderID = mOrderInfo.orderid;
		} else {
			finish();
			return;
		}
		initView();
	}

	private void initView() {
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mTopBar = (TopBarView) findViewById(R.id.topbar_add_comment);
		mTopBar.setTitle("评论");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mLinearGoodsList = (LinearLayout) findViewById(R.id.linear_add_comment_goodslist);
		fillData();
	}
	
	private void fillData() {
		ArrayList<OrderListData.OrderInfo.GoodsInfoByOrder> list = mOrderInfo.goods_list;
		// data is final so each commit listener captures its own item; tapping commit on the third
		// view sends the third item's goods_id and buy_type.
		for (final OrderListData.OrderInfo.GoodsInfoByOrder data : list) {
			GoodsInfoView goodsinfoview = new GoodsInfoView(
					AddCommentActivity.this, null);
			goodsinfoview.showStarBar();
			goodsinfoview.setData(data.goods_thumb, data.goods_name, "", "", "");
			goodsinfoview.setOnClickCommitListener(new GoodsInfoView.OnClickCommitListener() {
				@Override
				public void clickCommitListener(int num, String comment) {
					commitComment(data.goods_id, data.buy_type, comment, num);
				}
			});
			mLinearGoodsList.addView(goodsinfoview);
		}
	}
	
	Handler mHandlerCommit = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// A null obj means the request gave no parsed result, so a fixed retry message is
			// shown instead of the server's.
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...",AddCommentActivity.this);
			} else {
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, AddCommentActivity.this);
			}
		};
	};
	
	private void commitComment(String goods_id, String buy_type, String comment, int num) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", mCurrOrderID));
		params.add(new BasicNameValuePair("goods_id", goods_id));
		params.add(new BasicNameValuePair("buy_type", buy_type));
		params.add(new BasicNameValuePair("content", comment));
		// The star count is sent as text, so 4 stars becomes "4".
		params.add(new BasicNameValuePair("score", num+""));
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerCommit).addComment(params);
	}

}
