/*
 * Shows a paged pull-to-refresh list of WodeCommentItem rows, starting with a request made
 * straight from onCreate. getWodeCommentList posts the current cursor, and mHandlerWodeComment
 * adds each returned page to the adapter and moves the cursor to the last row. Pulling down clears
 * the rows and the cursor first; pulling up continues from the cursor.
 */
package com.dalnoren.mantun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.WodeCommentAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.WodeCommentData;
import com.dalnoren.mantun.data.WodeCommentData.WodeCommentItem;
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
 * 我的评论
 * 
 */
public class WodeCommentActivity extends BaseActivity {

	PullToRefreshListView mListView;// 列表
	WodeCommentAdapter mAdapter;
	/**
	 * Cursor for the next page, made from the goods_id of the last loaded row; it is empty until a
	 * page arrives and after a pull-down.
	 */
	String mLastID = "";
	TopBarView mTopBar;
	ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_comment);
		mAdapter = new WodeCommentAdapter(this);
		initView();
		// This has to follow initView, because the request shows mProgress at once and the reply
		// uses mListView, both of which initView looks up.
		getWodeCommentList();
	}

	private void initView() {
		mTopBar = (TopBarView) findViewById(R.id.wode_comment_topbar);
		mTopBar.setTitle("我的评论");
		mTopBar.setOnClickTopbar(new OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if ("left".equals(flag)) {
					finish();
				}
			}
		});
		mProgress = (ProgressBar) findViewById(R.id.progress);
		mListView = (PullToRefreshListView) findViewById(R.id.listview_wode_comment);
		mListView.setMode(Mode.BOTH);
		mListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Clearing before the fetch stops the refreshed first page from being
						// appended to the old rows.
						mAdapter.clearList();
						mLastID = "";
						getWodeCommentList();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						getWodeCommentList();
					}
				});

	}

	private void getWodeCommentList() {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("lastid", mLastID));
		new DownLoadDataLib("post",new WodeCommentData())
				.setHandler(mHandlerWodeComment).getWodeComment(params);
	}

	Handler mHandlerWodeComment = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// Stops the progress bar and the pull indicator on every reply, whether it succeeded
			// or not.
			mListView.onRefreshComplete();
			if (null == msg.obj) {
				Global.showToast("数据返回错误，请检查网络重试...",
						WodeCommentActivity.this);
			} else {
				WodeCommentData data = (WodeCommentData) msg.obj;
				if (data.code == 1) {
					ArrayList<WodeCommentItem> list = data.data;
					if (list != null && list.size() > 0) {
						ArrayList<WodeCommentItem> oldlist = mAdapter.getList();
						// Later pages are added into the list the adapter returns, and the adapter
						// is told to redraw. The first page instead becomes the adapter's list,
						// and the adapter is attached.
						if (oldlist != null && oldlist.size() > 0) {
							oldlist.addAll(list);
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.setList(list);
							mListView.setAdapter(mAdapter);
						}
						// Concatenating with an empty string turns goods_id into the text sent as
						// lastid. An empty page skips this step, so the cursor stays where it was.
						mLastID = mAdapter.getList()
								.get(mAdapter.getCount() - 1).goods_id
								+ "";
					}
				}
			}
		}
	};
}
