/*
 * Lists goods grouped by shop for one category, with each shop as an always-expanded group and its
 * goods as children. getShopGoodsList posts the category id and mLastID. mHandler appends the
 * returned shops to the adapter and sets mLastID to the last shop's id, which pages the next
 * request. Tapping a good opens its detail, and the top bar's right button opens GoodsListActivity
 * with the same category and title. A shopping-cart result from either screen is passed back up to
 * this screen's caller.
 */
package com.dalnoren.mantun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.DianPuListAdapter;
import com.dalnoren.mantun.data.DianPuListData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.TopBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 商品列表
 * 
 */
public class DianPuListActivity extends BaseActivity
{
	TopBarView mTopBar;
	PullToRefreshExpandableListView mListView;
	ExpandableListView expandListview;
	ProgressBar mProgress;

	DianPuListAdapter mAdapter;
	int mCurrCateID = 0;
	String mTitle = "";
	/**
	 * An empty string asks for the first page; after a load it holds the shopid of the last group
	 * shown.
	 */
	String mLastID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dianpu_list);
		mAdapter = new DianPuListAdapter(this);
		mCurrCateID = getIntent().getIntExtra("cateid", 0);
		mTitle = getIntent().getStringExtra("title");

		initView();

		getShopGoodsList();
	}

	private void initView()
	{
		mTopBar = (TopBarView) findViewById(R.id.topbar_dianpu_list);
		mTopBar.setTitle(mTitle);
		TextView tv = new TextView(this, null);
		tv.setText("所有");
		int padding = Global.dipTopx(this, 10);
		tv.setPadding(padding, padding, padding, padding);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setTextSize(14);

		mTopBar.setRightView(tv);

		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView()
		{
			@Override
			public void onClickTopbarView(String flag)
			{
				if ("left".equals(flag))
				{
					finish();
				} else if ("right".equals(flag))
				{
					Intent intent = new Intent(DianPuListActivity.this, GoodsListActivity.class);
					intent.putExtra("cateid", mCurrCateID);
					intent.putExtra("title", mTitle);
					startActivityForResult(intent, 1);
				}
			}
		});

		mListView = (PullToRefreshExpandableListView) findViewById(R.id.listview_dianpu);
		mProgress = (ProgressBar) findViewById(R.id.progress);
		
		expandListview = mListView.getRefreshableView();
		// No group arrows are drawn, since every group is expanded after each load.
		expandListview.setGroupIndicator(null);
		
		expandListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				Intent intent = new Intent(DianPuListActivity.this, GoodsDetailActivity.class);
				intent.putExtra("title", mAdapter.getList().get(groupPosition).goods.get(childPosition).title);
				intent.putExtra("goodsid", mAdapter.getList().get(groupPosition).goods.get(childPosition).goods_id);
				startActivityForResult(intent, 1);
				// Returning true marks the click as handled.
				return true;
			}
		});

		// With pulling disabled, the refresh callbacks below are not reached by gestures, so the
		// request made in onCreate is the only load.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>()
		{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView)
			{
				// Pull-down starts over: clearing the adapter and mLastID makes the next response
				// install a fresh list from the first page.
				mAdapter.clear();
				mLastID = "";
				getShopGoodsList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView)
			{
				getShopGoodsList();
			}
		});
	}

	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// Ends any refresh animation before the result is checked, so it also stops on
			// failure.
			mListView.onRefreshComplete();
			
			if (msg.obj == null)
			{
				Global.showToast("数据返回错误，请检查网络重试...", DianPuListActivity.this);
				return;
			}

			DianPuListData data = (DianPuListData) msg.obj;
			if (data.code == 1)
			{
				ArrayList<DianPuListData.ShopListData> list = data.data;
				if (list != null && list.size() > 0)
				{
					ArrayList<DianPuListData.ShopListData> oldlist = mAdapter.getList();
					// Later pages are appended to the adapter's existing list; the first page
					// installs both the list and the adapter.
					if (oldlist != null && oldlist.size() > 0)
					{
						oldlist.addAll(list);
						mAdapter.notifyDataSetChanged();
					} else
					{
						mAdapter.setList(list);
						expandListview.setAdapter(mAdapter);
					}

					// For example, if the list now ends with a shop whose shopid is "12", the next
					// request sends lastid=12.
					mLastID = mAdapter.getList().get(mAdapter.getList().size() - 1).shopid;
					
					for (int i = 0; i < mAdapter.getGroupCount(); i++)
					{
						expandListview.expandGroup(i);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Both child screens are started with request code 1, so only the result code and the flag
		// are checked; the cart flag is forwarded with the same result, and this screen closes as
		// well.
		if (resultCode == 1)
		{
			String flag = data.getStringExtra("flag");
			if ("intoshoppingcart".equals(flag))
			{
				Intent intent = new Intent();
				intent.putExtra("flag", "intoshoppingcart");
				setResult(1, intent);
				finish();
			}
		}

	}

	private void getShopGoodsList()
	{
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("catid", mCurrCateID + ""));
		params.add(new BasicNameValuePair("lastid", mLastID));

		new DownLoadDataLib("post", new DianPuListData()).setHandler(mHandler).getShopGoodsList(params);
	}
}
