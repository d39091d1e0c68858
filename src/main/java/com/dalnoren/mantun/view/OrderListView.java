/*
 * Shows one page-by-page list of the member's orders, filtered by a status string set through
 * setOrderState, as always-expanded groups inside a pull-to-refresh list. Pulling down clears the
 * list and fetches from the start, and pulling up fetches the page after mCurrOrderLastID. Both
 * feed mHandlerOrderList, which appends or installs the rows and advances that cursor. Per-order
 * menu actions from the adapter confirm and post cancel, delete or complete requests, or open
 * other screens. Results come back through mHandlerXianOrder, which empties the list and triggers
 * a refresh.
 */
package com.dalnoren.mantun.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.AddCommentActivity;
import com.dalnoren.mantun.activity.OrderListDetailActivity;
import com.dalnoren.mantun.activity.WebActivity;
import com.dalnoren.mantun.activity.WeiQuanActivity;
import com.dalnoren.mantun.adapter.OrderListAdapter;
import com.dalnoren.mantun.adapter.OrderListAdapter.OnClickMenuListener;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListData;
import com.dalnoren.mantun.data.OrderListData.OrderInfo;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderListView extends RelativeLayout {

	Context mContext = null;
	View mView = null;
	PullToRefreshExpandableListView mListView = null;
	ExpandableListView expandListview;
	OrderListAdapter mAdapter = null;
	ProgressBar mProgress;

	/**
	 * Mirrors the adapter's full list after each successful load, so the menu's position argument
	 * can index it directly.
	 */
	ArrayList<OrderInfo> mOrderList = new ArrayList<OrderInfo>();
	/**
	 * Paging cursor: the orderid of the last loaded order, sent as "lastid"; empty means start
	 * from the first page.
	 */
	String mCurrOrderLastID = "";
	String mCurrOrderState = "";

	public OrderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mAdapter = new OrderListAdapter(mContext);
		
		initView();
	}

	private void initView() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_order_list, null);
		
		mProgress = (ProgressBar) mView.findViewById(R.id.progress);
		mListView = (PullToRefreshExpandableListView) mView.findViewById(R.id.listview_order_list_xian);
		expandListview = mListView.getRefreshableView();
		expandListview.setGroupIndicator(null);//隐藏箭头 
		// Consuming every group click keeps groups from collapsing, so the expanded state set
		// after each load stays in place.
		expandListview.setOnGroupClickListener(new OnGroupClickListener() {			
			@Override
			public boolean onGroupClick(ExpandableListView parent,
					View v, int groupPosition, long id) {
				return true;
			}
		});
		expandListview.setOnChildClickListener(new OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(mContext, OrderListDetailActivity.class);
				intent.putExtra("ordersn", mAdapter.getList().get(groupPosition).ordersn);
				// Any buy_type other than "1" counts as 2, as in the list.
				intent.putExtra("type", "1".equals(mAdapter.getList().get(groupPosition).buy_type) ? 1 : 2);
				mContext.startActivity(intent);
				return true;
			}
		});
	
		// BOTH enables pull-down (reload from start) and pull-up (next page) gestures.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				getMemberOrderList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadMoreOrderList();
			}
		});
		
		mAdapter.setOnClickMenuListener(new OnClickMenuListener() {
			
			@Override
			public void clickMenu(int position, int balance, String orderid, int menuid) {
				// Ids 0 and 1 ask for confirmation before a cancel or delete, and 4 completes the
				// order straight away. These three always send buy_type "2". Ids 3, 5 and 6 open
				// other screens, and 2 and any other id do nothing.
				switch (menuid) {
				case 0:
					showChangeOrderDialog(orderid, 1, "2");
					break;
				case 1:
					showChangeOrderDialog(orderid, 2, "2");
					break;
				case 3:
					Intent intent = new Intent(mContext, AddCommentActivity.class);
					intent.putExtra("orderlist", mOrderList.get(position));
					mContext.startActivity(intent);
					break;
				case 4:
					completeOrder(orderid, "2");
					break;
				case 5:
					Intent intent1 = new Intent(mContext,WeiQuanActivity.class);
					intent1.putExtra("orderid", orderid);
					intent1.putExtra("ordersn", mOrderList.get(position).ordersn);
					((Activity)mContext).startActivityForResult(intent1, 110);
					break;
				case 6:
					Intent intent2 = new Intent(mContext, WebActivity.class);
					intent2.putExtra("orderid", orderid);
					intent2.putExtra("url", "https://app.shop.example/home/mobile/weiquan_detail?ordersn=" + mOrderList.get(position).ordersn);
					((Activity)mContext).startActivityForResult(intent2, 110);
					break;

				default:
					break;
				}
			}
		});
		addView(mView);
	}
	
	public OrderListView setOrderState(String state){
		mCurrOrderState = state;
		return this;
	}

	/**
	 * Clearing the adapter before the request makes the handler take its first-page branch and
	 * call setAdapter.
	 */
	public void getMemberOrderList() {
		mProgress.setVisibility(View.VISIBLE);
		mCurrOrderLastID = "";
		mAdapter.clearList();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastid", mCurrOrderLastID));
		params.add(new BasicNameValuePair("status", mCurrOrderState));
		new DownLoadDataLib("post", new OrderListData()).setHandler(mHandlerOrderList).getMemberOrderList(params);
	}

	/**
	 * Keeps the existing rows and cursor, so the handler appends the new page after them.
	 */
	public void loadMoreOrderList() {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastid", mCurrOrderLastID));
		params.add(new BasicNameValuePair("status", mCurrOrderState));
		new DownLoadDataLib("post", new OrderListData()).setHandler(mHandlerOrderList).getMemberOrderList(params);
	}

	private void deleteOrder(String orderid, String ordertype) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("buy_type", ordertype));
		// ordertype must be a decimal integer string; "2" becomes 2 here, and any other text
		// throws NumberFormatException.
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerXianOrder).deleteOrder(Integer.parseInt(ordertype), params);
	}

	private void cancelOrder(String orderid, String ordertype) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("buy_type", ordertype));
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerXianOrder).cancelOrder(Integer.parseInt(ordertype), params);
	}
	
	private void completeOrder(String orderid, String ordertype) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("buy_type", ordertype));
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerXianOrder).completeOrder(Integer.parseInt(ordertype), params);
	}

	/**
	 * Created without a Looper, so it runs on the thread that constructed this view.
	 */
	Handler mHandlerOrderList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// A null result means the request failed; the list keeps its rows and the refresh
			// spinner is stopped.
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
				mListView.onRefreshComplete();
			} else {
				OrderListData listdate = (OrderListData) msg.obj;
				// On a non-1 code or null data nothing changes except stopping the refresh
				// indicator.
				if (listdate.code == 1 && listdate.data != null) {
					mOrderList = listdate.data;
					// An empty page means no more orders: the mirror is pointed back at the
					// adapter's list so menu positions stay valid.
					if(mOrderList == null || mOrderList.size() == 0){
						mOrderList = mAdapter.getList();
						mListView.onRefreshComplete();
						return;
					}
					ArrayList<OrderInfo> preList = mAdapter.getList();
					// A non-empty adapter means this is a load-more, so the page is appended.
					// Example: 10 rows shown, 10 arrive, and the adapter now holds 20.
					if(preList != null && preList.size() > 0){
						mAdapter.addList(mOrderList);
						mAdapter.notifyDataSetChanged();
					}else{
						mAdapter.setList(mOrderList);
						expandListview.setAdapter(mAdapter);
					}
					for (int i = 0; i < mAdapter.getGroupCount(); i++) {
						expandListview.expandGroup(i);
					}
					// Advances the cursor to the last order overall. In the 20-row example that is
					// the 20th order's orderid, sent as "lastid" on the next pull-up.
					mCurrOrderLastID = mAdapter.getList().get(mAdapter.getList().size()-1).orderid;
					// the menu reads an order by its place in the whole list, not in the last page
					mOrderList = mAdapter.getList();
				} 
				mListView.onRefreshComplete();
			}
		}
	};	

	Handler mHandlerXianOrder = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", mContext);
			} else {
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, mContext);
				// Only arg1 == 1 resets the cursor. Both branches empty the list and put the
				// pull-to-refresh view into its refreshing state.
				if(msg.arg1 == 1){
					 mCurrOrderLastID = "";
					 mAdapter.clearList();
					 mListView.setRefreshing();
				}else {
					mAdapter.clearList();
					mListView.setRefreshing();
				}
			}
		}
	};	
	
	private void showChangeOrderDialog(final String orderid, final int type, final String ordertype) {
		String title = "";
		// Only 1 (cancel) and 2 (delete) are accepted; any other type returns without showing a
		// dialog.
		if(1 == type){
			title = "确定取消订单？";
		}else if(2 == type){
			title = "确定删除订单？";
		}else {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage(title);

		builder.setTitle("提示");

		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(type == 1){
							cancelOrder(orderid, ordertype);
						}else if(type == 2){
							deleteOrder(orderid, ordertype);
						}	
						dialog.cancel();
					}
				});

		// The empty listener still lets the button dismiss the dialog without sending a request.
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.create().show();
	}
}
