/*
 * Shows the reviews for one product. onCreate reads the goods id from the launching intent,
 * creates the adapter, wires the views and starts the first download. getGoodsComment posts that
 * id through DownLoadDataLib, and mHandlerComment receives the parsed CommentListData. The handler
 * hides the progress bar, ends any pull-to-refresh in progress and hands the review items to the
 * adapter. A pull in either direction clears the adapter and fetches the same list again.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.GoodsCommentListAdapter;
import com.dalnoren.mantun.data.CommentListData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoodsCommentListActivity extends BaseActivity {

	TopBarView mTopBar;

	String mCurrGoodsID = "";
	PullToRefreshListView mListView;

	ProgressBar mProgress;
	
	GoodsCommentListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_comment_list);
		// The id is read as a String; GoodsDetailActivity sends it as goods_id + "" under this
		// key, so the key and the type match.
		mCurrGoodsID = getIntent().getStringExtra("goods_id");
		
		mAdapter = new GoodsCommentListAdapter(this);
		
		// initView has to run before getGoodsComment, because getGoodsComment uses mProgress,
		// which initView looks up.
		initView();

		getGoodsComment();
	}
	
	private void initView(){
		
		mTopBar = (TopBarView) findViewById(R.id.topbar_goods_comment_list);
		mTopBar.setTitle("评价");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});

		mProgress = (ProgressBar) findViewById(R.id.progress);
		
		mListView = (PullToRefreshListView) findViewById(R.id.listview_goods_comment_list);
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			// 下拉刷新、重新加载列表
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				mAdapter.clearList();
				getGoodsComment();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pulling up does the same as pulling down. No page or offset is sent, so the
				// whole list is reloaded instead of more items being appended.
				mAdapter.clearList();
				getGoodsComment();
			}

		});
	}

	Handler mHandlerComment = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// This runs on both success and failure, so the refresh header or footer stops
			// spinning even when no data came back.
			mListView.onRefreshComplete();

			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", GoodsCommentListActivity.this);
			} else {
				CommentListData data = (CommentListData) msg.obj;
				ArrayList<CommentListData.CommentItem> list = data.data;
				mAdapter.setList(list);
				// The adapter is attached again on every response, after setList has replaced its
				// items.
				mListView.setAdapter(mAdapter);
			}
		}
	};

	private void getGoodsComment() {
		mProgress.setVisibility(View.VISIBLE);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id",
				mCurrGoodsID));

		DownLoadDataLib lib = new DownLoadDataLib("post",
				new CommentListData());
		lib.setHandler(mHandlerComment).getGoodsComment(params);
	}
}
