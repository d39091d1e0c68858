/*
 * Lists orders in an expandable pull-to-refresh list, with one always-open group per order, and
 * acts on per-order menu taps. getWodeDingzhi posts a status and a last-order-id cursor, and
 * mHandler appends or installs each page, expands every group and advances the cursor. Menu taps
 * either open a confirmation dialog that leads to cancelOrder or deleteOrder, start
 * AddCommentActivity, or call completeOrder directly. All three order calls report to
 * mHandlerXianOrder, which shows the server message, empties the list and starts a new refresh.
 */
package com.dalnoren.mantun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.WodeZengpinAdapter;
import com.dalnoren.mantun.adapter.WodeZengpinAdapter.OnClickMenuListener;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListData;
import com.dalnoren.mantun.data.OrderListData.OrderInfo;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;
import com.dalnoren.mantun.view.TopBarView.OnClickTopbarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的定制
 * 
 */
public class WodeDingzhiActivity extends BaseActivity {

	/**
	 * The menu's comment action reads orders from here by position; after a successful load it
	 * holds the adapter's whole list.
	 */
	ArrayList<OrderListData.OrderInfo> mDingzhiList;
	WodeZengpinAdapter mAdapter;
	PullToRefreshExpandableListView mListView;
	ExpandableListView expandListview;
	TopBarView mTopBar;
	ProgressBar mProgress;
	/**
	 * Paging cursor: the orderid of the last loaded order, empty before the first page and after a
	 * pull-down.
	 */
	String mLastID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_dingzhi);

		mAdapter = new WodeZengpinAdapter(this);
		initView();
		getWodeDingzhi("");
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_wode_dingzhi);
		mTopBar.setTitle("我的定制");
		mTopBar.setOnClickTopbar(new OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mListView = (PullToRefreshExpandableListView) findViewById(R.id.listview_wode_dingzhi);
		expandListview = mListView.getRefreshableView();
		// Hiding the indicator here and consuming group clicks below keeps every group open,
		// because groups are only ever expanded by the handler and a click can no longer collapse
		// them.
		expandListview.setGroupIndicator(null);
		expandListview
				.setOnGroupClickListener(new OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return true;
					}
				});
		expandListview
				.setOnChildClickListener(new OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// groupPosition indexes the adapter's order list directly.
						Intent intent = new Intent(WodeDingzhiActivity.this,
								OrderListDetailActivity.class);
						intent.putExtra("ordersn", mAdapter
								.getList().get(groupPosition).ordersn);
						// Any buy_type other than "1" counts as 2, as in the list.
						intent.putExtra("type", "1".equals(mAdapter
								.getList().get(groupPosition).buy_type) ? 1 : 2);
						startActivity(intent);
						return true;
					}
				});

		mListView.setMode(Mode.BOTH);
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ExpandableListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						mAdapter.clearList();
						mLastID = "";
						// This screen always sends an empty status.
						getWodeDingzhi("");
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ExpandableListView> refreshView) {
						getWodeDingzhi("");
					}
				});

		mAdapter.setOnClickMenuListener(new OnClickMenuListener() {

			@Override
			public void clickMenu(int position, int balance, String orderid,
					int menuid) {

				// Ids 0 and 1 go through a confirmation dialog, 3 opens AddCommentActivity, and 4
				// calls completeOrder at once with no dialog. Any other id, such as 2, does
				// nothing. Every action sends order type "2".
				switch (menuid) {
				case 0:
					// 取消订单
					showChangeOrderDialog(orderid, 1, "2");
					break;
				case 1:
					// 删除订单
					showChangeOrderDialog(orderid, 2, "2");
					break;
				case 3:
					// 评论

					Intent intent = new Intent(WodeDingzhiActivity.this,
							AddCommentActivity.class);
					// position indexes mDingzhiList, which the handler sets to the full adapter
					// list, so a row from a later page still maps to the right order.
					intent.putExtra("orderlist", mDingzhiList.get(position));
					startActivity(intent);

					break;
				case 4:
					// 收货
					completeOrder(orderid, "2");
					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * lastid carries the cursor and status is sent as given; mHandler is passed in as the handler
	 * for the parsed reply.
	 */
	private void getWodeDingzhi(String status) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("status", status));
		params.add(new BasicNameValuePair("lastid", mLastID));
		new DownLoadDataLib("post",new OrderListData()).setHandler(mHandler)
				.getWodeDingzhi(params);
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// Every path through this method calls onRefreshComplete exactly once: the null reply,
			// the early return on an empty page, and the call at the end for all other replies.
			if (null == msg.obj) {

				Global.showToast("数据返回错误，请检查网络重试...",
						WodeDingzhiActivity.this);
				mListView.onRefreshComplete();
			} else {
				OrderListData listdate = (OrderListData) msg.obj;
				if (listdate.code == 1) {
					if ((listdate.data != null)) {
						mDingzhiList = listdate.data;
						// On an empty page, mDingzhiList is pointed back at the adapter's list so
						// the comment action still finds the rows on screen, and the cursor is
						// left as it was.
						if (mDingzhiList == null || mDingzhiList.size() == 0) {
							mDingzhiList = mAdapter.getList();
							mListView.onRefreshComplete();
							return;
						}

						ArrayList<OrderInfo> preList = mAdapter.getList();
						if (preList != null && preList.size() > 0) {
							mAdapter.addList(mDingzhiList);
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.setList(mDingzhiList);
							expandListview.setAdapter(mAdapter);
						}
						// Groups are expanded after each load because new groups start collapsed;
						// for example, after a page of 5 orders is added to 10, all 15 groups are
						// opened.
						for (int i = 0; i < mAdapter.getGroupCount(); i++)
							expandListview.expandGroup(i);
						mLastID = mAdapter.getList()
								.get(mAdapter.getList().size() - 1).orderid;
						// the menu reads an order by its place in the whole list, not in the last page
						mDingzhiList = mAdapter.getList();

					}

				}
				mListView.onRefreshComplete();
			}
		}
	};

	private void showChangeOrderDialog(final String orderid, final int type,
			final String ordertype) {
		// Only type 1 (cancel) and type 2 (delete) get a dialog; any other type returns without
		// showing anything.
		String title;
		if (type == 1) {
			title = "确定取消订单？";
		} else if (type == 2) {
			title = "确定删除订单？";
		} else {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setMessage(title);
		builder.setTitle("提示");

		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (type == 1) {
							cancelOrder(orderid, ordertype);
						} else if (type == 2) {
							deleteOrder(orderid, ordertype);
						}
						// The order request is sent before the dialog closes, and its result
						// arrives later on mHandlerXianOrder.
						dialog.cancel();
					}
				});
		// The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
		// their listener runs.
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	Handler mHandlerXianOrder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if (null == msg.obj) {
				Global.showToast("数据返回错误，请检查网络重试...",
						WodeDingzhiActivity.this);
			} else {
				// The server message is shown whatever code the reply carries. For any arg1 the
				// list is then emptied and setRefreshing hands control to the refresh listener set
				// in initView.
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, WodeDingzhiActivity.this);
				if (msg.arg1 == 1) {
					mAdapter.clearList();
					mListView.setRefreshing();
				} else {
					mAdapter.clearList();
					mListView.setRefreshing();
				}
			}
		}
	};

	private void deleteOrder(String orderid, String ordertype) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("buy_type", ordertype));
		// ordertype is parsed as an int for the call and also sent as buy_type. Integer.parseInt
		// throws NumberFormatException on non-numeric text, and every caller here passes "2".
		new DownLoadDataLib("post",new BaseData())
				.setHandler(mHandlerXianOrder).deleteOrder(Integer
						.parseInt(ordertype), params);
	}

	private void cancelOrder(String orderid, String ordertype) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("buy_type", ordertype));
		new DownLoadDataLib("post",new BaseData())
				.setHandler(mHandlerXianOrder).cancelOrder(Integer.parseInt(ordertype),
						params);
	}

	private void completeOrder(String orderid, String ordertype) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderid", orderid));
		params.add(new BasicNameValuePair("buy_type", ordertype));
		// completeOrder shares the cancel and delete reply handler, so it too ends with the list
		// cleared and refreshed.
		new DownLoadDataLib("post",new BaseData())
				.setHandler(mHandlerXianOrder).completeOrder(Integer
						.parseInt(ordertype), params);
	}
}
