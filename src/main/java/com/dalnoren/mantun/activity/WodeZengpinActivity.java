/*
 * Lists the user's gift orders in a pull-to-refresh expandable list, one group per order, paged by
 * a cursor that holds the last order's orderid. onCreate fetches the first page at once; pulling
 * down clears the adapter and the cursor and fetches again, and pulling up fetches the next page
 * with the cursor. Each reply is appended to or set on the adapter, then every group is expanded
 * and the cursor moves to the last order. Tapping a group does nothing, and tapping a child opens
 * that order's detail.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.WodeZengpinAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WodeZengpinActivity extends BaseActivity {

	PullToRefreshExpandableListView mListView;
	WodeZengpinAdapter mAdapter;
	TopBarView mTopBar;
	/**
	 * Holds the last page received; it is read only inside the reply handler.
	 */
	ArrayList<OrderListData.OrderInfo> mZengpinList;
	ProgressBar mProgress;
	ExpandableListView expandListview;
	/**
	 * Paging cursor sent as "lastid": empty for the first page, otherwise the orderid of the last
	 * order shown.
	 */
	String mCurrZengpinLastID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_zengpin);
		mAdapter = new WodeZengpinAdapter(this);
		initView();
		// Every call in this class passes an empty status, so only the lastid cursor changes
		// between requests.
		getWodeZengpin("");
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_wode_zengpin);
		mTopBar.setTitle("我的赠品");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mListView = (PullToRefreshExpandableListView) findViewById(R.id.listview_wode_zengpin);
		// The adapter, the indicator and the click listeners go on the inner ExpandableListView
		// that the pull-to-refresh wrapper holds.
		expandListview = mListView.getRefreshableView();
		expandListview.setGroupIndicator(null); // hide the group indicator arrow
		expandListview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the group click, so groups stay expanded as the reply
				// handler leaves them.
				return true;
			}
		});
		expandListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				Intent intent = new Intent(WodeZengpinActivity.this, OrderListDetailActivity.class);
				// groupPosition indexes the adapter's order list directly and childPosition is
				// unused, so any child of an order opens the same detail.
				intent.putExtra("ordersn", mAdapter.getList().get(groupPosition).ordersn);
				// Any buy_type other than "1" counts as 2, as in the list.
				intent.putExtra("type", "1".equals(mAdapter.getList().get(groupPosition).buy_type) ? 1 : 2);
				startActivity(intent);
				return true;
			}
		});

		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Clearing both makes the next reply take the setList branch and start from the
				// first page.
				mAdapter.clearList();
				mCurrZengpinLastID = "";
				getWodeZengpin("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				getWodeZengpin("");
			}
		});
	}

	private void getWodeZengpin(String status) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("status", status));
		params.add(new BasicNameValuePair("lastid", mCurrZengpinLastID));
		new DownLoadDataLib("post", new OrderListData()).setHandler(mHandlerZengPin).getWodeZengpin(params);
	}

	Handler mHandlerZengPin = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);

			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", WodeZengpinActivity.this);
				// The refresh is ended here on failure, because the other branch ends it at its
				// own points.
				mListView.onRefreshComplete();
			} else {
				OrderListData listdate = (OrderListData) msg.obj;
				if (listdate.code == 1) {
					if (listdate.data != null) {
						mZengpinList = listdate.data;
						// An empty page ends the refresh and returns before the cursor changes, so
						// the next pull-up repeats the same request.
						if (mZengpinList == null || mZengpinList.size() == 0) {
							mListView.onRefreshComplete();
							return;
						}
						ArrayList<OrderListData.OrderInfo> preList = mAdapter.getList();
						// With orders present the page is appended; otherwise the list is set and
						// the adapter attached, which is also the first-load path.
						if (preList != null && preList.size() > 0) {
							mAdapter.addList(mZengpinList);
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.setList(mZengpinList);
							expandListview.setAdapter(mAdapter);
						}

						// Every group, old and new, is expanded after each page, since group taps
						// are consumed and can't expand them.
						for (int i = 0; i < mAdapter.getGroupCount(); i++) {
							expandListview.expandGroup(i);
						}

						// Cursor becomes the last order's orderid: after orders 31 and 27 the next
						// request sends lastid "27".
						mCurrZengpinLastID = mAdapter.getList().get(mAdapter.getList().size() - 1).orderid;
					}
				}
				// Also reached when code isn't 1 or data is null, so those replies end the refresh
				// and change nothing else.
				mListView.onRefreshComplete();
			}
		}
	};
}
