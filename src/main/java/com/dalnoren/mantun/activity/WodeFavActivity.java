/*
 * Shows the user's favourite goods in a pull-to-refresh list that pages by cursor. Each request
 * posts the last shown goods_id as "lastid", and the reply handler appends the page and moves the
 * cursor to the new last row. Pulling down clears the cursor and the adapter before fetching, so
 * the first page comes back; pulling up fetches with the current cursor. Tapping a row opens its
 * goods detail for a result, and a shopping-cart result from there is relayed to this screen's
 * caller.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.GoodsListAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WodeFavActivity extends BaseActivity {

	PullToRefreshListView mListView;
	GoodsListAdapter mAdapter;
	TopBarView mTopBar;
	ProgressBar mProgress;
	int mCurrGoodsID = 0;
	/**
	 * Paging cursor, sent as "lastid": empty for the first page, otherwise the goods_id of the
	 * last row shown.
	 */
	String mLastID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_fav);
		mAdapter = new GoodsListAdapter(this);
		mAdapter.hideDis(0);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs 300 ms after every resume, the first included, and puts the list into its
		// refreshing state so the favourites load again, e.g. after returning from the detail
		// screen.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mListView.setRefreshing();
			}
		}, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 with flag "intoshoppingcart" from the detail screen passes it on to
		// this screen's caller and closes it.
		if (resultCode == 1) {
			String flag = data.getStringExtra("flag");
			if ("intoshoppingcart".equals(flag)) {
				Intent intent = new Intent();
				intent.putExtra("flag", "intoshoppingcart");
				setResult(1, intent);
				finish();
			}
		}
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.wode_fav_topbar);
		mTopBar.setTitle("我的收藏");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});

		mListView = (PullToRefreshListView) findViewById(R.id.listview_fav_list);
		mProgress = (ProgressBar) findViewById(R.id.progress);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(WodeFavActivity.this, GoodsDetailActivity.class);
				// Positions are shifted by one for the header row the pull-to-refresh list adds,
				// so position 1 is list index 0.
				intent.putExtra("title", mAdapter.getList().get(position - 1).title);
				intent.putExtra("goodsid", mAdapter.getList().get(position - 1).goods_id);
				// Request code 1; a shopping-cart reply is handled in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		// BOTH enables pull-down for a reload and pull-up for the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);

		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Clearing the cursor and the adapter together makes the reply take the setList
				// branch and start from the first page.
				mLastID = "";
				mAdapter.clearList();
				getFavList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {

				getFavList();
			}
		});
	}

	// 获取收藏的商品列表
	private void getFavList() {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastid", mLastID));
		// The reply arrives on mHandlerFavList, which owns the progress bar and the cursor from
		// here on.
		new DownLoadDataLib("post", new GoodsListData()).setHandler(mHandlerFavList).getFavList(params);
	}

	Handler mHandlerFavList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// Done before any branch, so failed, empty or non-1 replies also end the pull state.
			mListView.onRefreshComplete();
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", WodeFavActivity.this);
			} else {
				GoodsListData data = (GoodsListData) msg.obj;
				if (data.code == 1) {
					ArrayList<GoodsListData.GoodsListItemData> list = data.data;
					// An empty page leaves the rows and the cursor as they were, so pulling up
					// again repeats the same request.
					if (list != null && list.size() > 0) {
						ArrayList<GoodsListData.GoodsListItemData> oldlist = mAdapter.getList();
						// With rows present the page is appended in place; otherwise the list is
						// replaced and the adapter attached, which is also the path of the first
						// load.
						if (oldlist != null && oldlist.size() > 0) {
							oldlist.addAll(list);
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.setList(list);
							mListView.setAdapter(mAdapter);
						}
						// Cursor moves to the last row: after rows with goods_id 12, 9 and 5 the
						// next request sends lastid "5".
						mLastID = mAdapter.getList().get(mAdapter.getCount() - 1).goods_id + "";
					}
				}

			}
		}
	};

}
