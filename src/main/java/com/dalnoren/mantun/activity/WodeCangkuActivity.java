/*
 * Shows a paged pull-to-refresh list of orders and opens CangkuTihuoActivity with the tapped
 * order's ordersn. getWodeCangkuList posts the last loaded order id as a cursor, and
 * mHandlerCangkuList takes the parsed page. It either appends the page or installs it in the
 * adapter, then moves the cursor to the new last row. Pulling down clears the rows and the cursor
 * before fetching; pulling up reuses the cursor to ask for the following rows.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.WodeCangkuAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListData;
import com.dalnoren.mantun.data.OrderListData.OrderInfo;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;
import com.dalnoren.mantun.view.TopBarView.OnClickTopbarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 我的仓库
 * 
 */
public class WodeCangkuActivity extends BaseActivity {

	PullToRefreshListView mListView;// 订单列表
	WodeCangkuAdapter mAdapter;
	/**
	 * Paging cursor: the orderid of the adapter's last row, or an empty string before any page has
	 * loaded and after a pull-down reset.
	 */
	String mCurrOrderID="";
	TopBarView mTopBar;
	ProgressBar mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_cangku);
		mAdapter = new WodeCangkuAdapter(this);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, not only after onCreate, so coming back from the tapped
		// order's screen starts a new refresh through the listener set in initView.
		new Handler().postDelayed(new Runnable() {// 初始化界面，延迟0.3s后执行list的下拉刷新。
					@Override
					public void run() {
						mListView.setRefreshing();
					}
				}, 300);
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.wode_cangku_topbar);
		mTopBar.setTitle("我的仓库");
		mTopBar.setOnClickTopbar(new OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mListView = (PullToRefreshListView) findViewById(R.id.listview_wode_cangku);
		mListView.setMode(Mode.BOTH);
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The cursor is reset and the rows cleared before fetching; otherwise the
						// refreshed rows would be appended below the old ones.
						mCurrOrderID = "";
						mAdapter.clearList();
						getWodeCangkuList();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getWodeCangkuList();
					}
				});

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(WodeCangkuActivity.this,
						CangkuTihuoActivity.class);
				// Position counts the header row the pull-to-refresh list puts before the data, so
				// data row 0 arrives as position 1.
				intent.putExtra("ordersn", mAdapter.getList()
						.get(position - 1).ordersn);
				startActivity(intent);
			}
		});
		
	}

	private void getWodeCangkuList() {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// lastid carries the cursor; the parsed reply reaches mHandlerCangkuList, which is passed
		// in as the handler.
		params.add(new BasicNameValuePair("lastid", mCurrOrderID));
		new DownLoadDataLib("post",new OrderListData()).setHandler(mHandlerCangkuList)
				.getWodeCangkuList(params);
	}
	
	Handler mHandlerCangkuList = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// Progress and the pull indicator are stopped first, so they end on every reply,
			// failed ones included.
			mProgress.setVisibility(View.GONE);
			mListView.onRefreshComplete();
			if (null == msg.obj) {
				Global.showToast("数据返回错误，请检查网络重试...",
						WodeCangkuActivity.this);
			} else {
				OrderListData listdate = (OrderListData) msg.obj;
				if(listdate.code==1){
					if(listdate.data!=null){
						ArrayList<OrderInfo> list = listdate.data;
						// An empty page returns early and leaves the cursor unchanged, so a later
						// pull-up sends the same lastid again.
						if (list == null || list.size() == 0) {
							return;
						}
						ArrayList<OrderInfo> preList = mAdapter.getList();
						// When rows are already shown, the page is appended. Otherwise it becomes
						// the adapter's list and the adapter is attached to the view.
						if (preList != null && preList.size() > 0) {//刷新
							mAdapter.addList(list);
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.setList(list);
							mListView.setAdapter(mAdapter);
						}
						// For example, if the last page ends with an order whose orderid is "20",
						// the next request sends lastid "20".
						mCurrOrderID = mAdapter.getList()
								.get(mAdapter.getList().size() - 1).orderid;
					}
				}
			}
		}
	};
	
}
