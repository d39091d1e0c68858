/*
 * Shows a paged goods list in a pull-to-refresh list view and opens GoodsDetailActivity for a
 * tapped item. Paging is keyed by mCurrGoodsID, sent as "lastid": 0 asks for the first page, and
 * each non-empty successful reply stores the goods_id of the last adapter item. Pull-down resets
 * the key and clears the adapter before reloading, pull-up requests the next page, and
 * mHandlerQiangXianList handles every reply.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.QiangXianAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QiangXianActivity extends BaseActivity {

	TopBarView mTopBar;
	PullToRefreshListView mListView;
	ProgressBar mProgress;
	QiangXianAdapter mAdapter;
	int mCurrGoodsID = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qiangxian);

		mAdapter = new QiangXianAdapter(this);

		initView();
		getQiangXianList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.topbar_qiang_xian);
		mTopBar.setTitle("抢鲜");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {

			@Override
			public void onClickTopbarView(String action) {
				if ("left".equals(action)) {
					finish();
				}
			}
		});

		mListView = (PullToRefreshListView) findViewById(R.id.listview_qiang_xian_list);
		mProgress = (ProgressBar) findViewById(R.id.progress);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
				Intent i = new Intent(QiangXianActivity.this, GoodsDetailActivity.class);
				// position counts the list view's header row, so one is subtracted to index the
				// adapter list; the item at position 1 maps to index 0.
				i.putExtra("title", mAdapter.getList().get(position - 1).title);
				i.putExtra("goodsid", mAdapter.getList().get(position - 1).goods_id);
				startActivity(i);
			}
		});

		// BOTH allows pulling from either end, which drives the two refresh callbacks below.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				mCurrGoodsID = 0;
				mAdapter.clearList();
				getQiangXianList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getQiangXianList();
			}

		});
	}

	/**
	 * 获取列表商品
	 */
	private void getQiangXianList() {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastid", mCurrGoodsID + ""));
		new DownLoadDataLib("post", new GoodsListData()).setHandler(mHandlerQiangXianList).getQiangXianList(params);
	}

	/**
	 * 获取列表回调
	 */
	Handler mHandlerQiangXianList = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// Ends the refresh animation on every reply, failures included, so the list does not
			// stay in the refreshing state.
			mListView.onRefreshComplete();
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", QiangXianActivity.this);
			} else {
				GoodsListData retData = (GoodsListData) msg.obj;
				if (retData.code == 1) {
					ArrayList<GoodsListData.GoodsListItemData> mListEnd = retData.data;
					// An empty or null page leaves mCurrGoodsID unchanged, so another pull-up
					// resends the same lastid; a code other than 1 is ignored without a message.
					if (mListEnd != null && mListEnd.size() > 0) {
						mAdapter.setList(mListEnd);
						mListView.setAdapter(mAdapter);

						// Taking the last adapter item means that if it has goods_id 17, the next
						// pull-up sends lastid 17.
						mCurrGoodsID = mAdapter.getList()
								.get(mAdapter.getCount() - 1).goods_id;
					}
				}
			}
		}
	};
}
