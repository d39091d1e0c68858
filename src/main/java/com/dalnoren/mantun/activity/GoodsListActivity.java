/*
 * Shows a list of goods, either paged from the server by category or taken whole from a search
 * result passed in the intent, and lets the user re-sort the server list from a slide-in panel.
 * onCreate reads the intent extras and initView wires the views. In category mode getGoodsList
 * posts a request whose reply lands in mHandlerGoodsList, which appends the items and advances
 * mCurrPage and mLastID. Pulling down or choosing a sort clears the list and resets both cursors
 * before reloading, while pulling up just asks for the next page. Tapping an item opens the detail
 * screen, and a shopping-cart result from it is passed back up.
 */
package com.dalnoren.mantun.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.GoodsListAdapter;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.FontIconTextView;
import com.dalnoren.mantun.view.TopBarView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoodsListActivity extends BaseActivity implements View.OnClickListener {

	TopBarView								mTopBar;
	ImageView								mImageShadow;
	LinearLayout							mLinearSort;
	PullToRefreshListView					mListView;
	ProgressBar								mProgress;
	GoodsListAdapter						mAdapter;
	TextView								mTxtSortCanghl;
	TextView								mTxtSortCanglh;
	TextView								mTxtSortXianlh;
	TextView								mTxtSortXianhl;
	TextView								mTxtSortReturn;				//返回
	/**
	 * Sort items in the order the panel reveals them, one every 100 ms; showSortPanelView walks
	 * this array by index and stops at 5, its length.
	 */
	TextView[]								mTxtSort;

	int										mCurrCateID = 0;			//分类ID
	String									mTitle = "";				//标题
	boolean									mIsOpenSortPanel = false;	//是否打开排序面板
	/**
	 * Sent as orderby. The sort items set 3, 4, 1 and 2 in the order they appear in mTxtSort, and
	 * 3 is also the starting order.
	 */
	int										mCurrOrderIndex = 3;		//服务器的排序索引
	/**
	 * initView enables pulling in both directions only for 1 and disables it for 2; any other
	 * value leaves the mode unset there.
	 */
	int										mShowType = 1;				//1：分类模式（从服务器加载）   其他：搜索结果模式
	/**
	 * The last page the server returned; a request asks for the page after it, so 0 means page 1.
	 */
	int										mCurrPage = 0;				//当前页
	/**
	 * Holds the goods_id of the last item shown, as text, and is sent as lastid; empty means start
	 * from the top.
	 */
	String									mLastID = "";				//分页的最后一个ID
	GoodsListData							mSearchResult = new GoodsListData();		//搜索结果的数据
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_list);
		mCurrCateID = getIntent().getIntExtra("cateid", 0);
		mTitle = getIntent().getStringExtra("title");
		mShowType = getIntent().getIntExtra("type", 1);
		// Only read in search mode; in category mode the server fills the list instead.
		mSearchResult = (GoodsListData) getIntent().getSerializableExtra("searchresult");
		mAdapter = new GoodsListAdapter(this);
		initView();
		if(mShowType == 1){
			getGoodsList(mCurrCateID);
		}else{
			// Search results arrive complete, so the sort button is hidden and paging pulls are
			// turned off; an empty result leaves the list without an adapter.
			mTopBar.hideRightView();
			ArrayList<GoodsListData.GoodsListItemData> list = mSearchResult.data;
			if(list != null && list.size()>0){
				mAdapter.setList(list);
				mListView.setAdapter(mAdapter);
				mListView.setMode(PullToRefreshBase.Mode.DISABLED); 
			}
		}
	}
	
	private void initView(){
		mTopBar = (TopBarView) this.findViewById(R.id.topbar_goods_list);
		mTopBar.setTitle(mTitle);
		// The sort icon is built in code and becomes the top bar's right view, whose taps reach
		// the callback below as "right".
		FontIconTextView ftv = new FontIconTextView(this, null);
		ftv.setText(getResources().getString(R.string.icon_sort));
		int padding = Global.dipTopx(this, 10);
		ftv.setPadding(padding, padding, padding, padding);
		ftv.setTextColor(getResources().getColor(R.color.white));
		ftv.setTextSize(18);
		mTopBar.setRightView(ftv);
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			
			@Override
			public void onClickTopbarView(String flag) {
				if("left".equals(flag)){
					finish();
				}else if("right".equals(flag)){
					// Each right tap flips the panel, so a second tap closes what the first
					// opened.
					mIsOpenSortPanel = !mIsOpenSortPanel;
					showSortPanel(mIsOpenSortPanel);
				}
			}
		});
		mImageShadow = (ImageView) this.findViewById(R.id.image_goods_list_shadow);
		mLinearSort = (LinearLayout) this.findViewById(R.id.linear_goods_list_sort);
		mTxtSortCanglh = (TextView) this.findViewById(R.id.tv_goods_list_sort_cang_lh);
		mTxtSortCanghl = (TextView) this.findViewById(R.id.tv_goods_list_sort_cang_hl);
		mTxtSortXianlh = (TextView) this.findViewById(R.id.tv_goods_list_sort_xian_lh);
		mTxtSortXianhl = (TextView) this.findViewById(R.id.tv_goods_list_sort_xian_hl);
		mTxtSortReturn = (TextView) this.findViewById(R.id.tv_goods_list_sort_return);
		mTxtSort = new TextView[]{mTxtSortCanglh,mTxtSortCanghl,mTxtSortXianlh,mTxtSortXianhl,mTxtSortReturn};
		mListView = (PullToRefreshListView) this.findViewById(R.id.listview_goods_list);
		mProgress = (ProgressBar) this.findViewById(R.id.progress);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(GoodsListActivity.this,GoodsDetailActivity.class);
				// The code treats position 1 as the first item: the adapter index is position
				// minus one.
				intent.putExtra("title", mAdapter.getList().get(position-1).title);
				intent.putExtra("goodsid", mAdapter.getList().get(position-1).goods_id);
				// Request code 1; the reply is read in onActivityResult, which checks only the
				// result code.
				startActivityForResult(intent, 1);
			}
		});
		if(mShowType == 1){
			mListView.setMode(PullToRefreshBase.Mode.BOTH); 
		}else if(mShowType == 2){
			mListView.setMode(PullToRefreshBase.Mode.DISABLED); 
		}
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull down restarts paging: clearing the list makes the handler attach a fresh
				// list, and page 0 with an empty lastid asks for page 1.
				mAdapter.clearList();
				mCurrPage = 0;
				mLastID = "";
				getGoodsList(mCurrCateID);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// A pull up keeps mCurrPage and mLastID, so the request continues after the last
				// item shown.
				getGoodsList(mCurrCateID);
			}
		});
		mTxtSortCanglh.setOnClickListener(this);
		mTxtSortCanghl.setOnClickListener(this);
		mTxtSortXianlh.setOnClickListener(this);
		mTxtSortXianhl.setOnClickListener(this);
		mTxtSortReturn.setOnClickListener(this);
		mImageShadow.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 1 with flag intoshoppingcart is passed on with the same code and flag, so
		// this screen closes and hands the same result to the screen that started it.
		if(resultCode == 1){
			String flag = data.getStringExtra("flag");
			if("intoshoppingcart".equals(flag)){
				Intent intent = new Intent();
				intent.putExtra("flag", "intoshoppingcart");
				setResult(1, intent);
				this.finish();
			}
		}
	}
	
	private void getGoodsList(int id){
		// The progress bar stays shown until mHandlerGoodsList runs, whatever the outcome.
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("catid", id+""));
		params.add(new BasicNameValuePair("orderby", mCurrOrderIndex+""));
		// Example: mCurrPage 0 sends page=1; a successful response then overwrites it with the
		// server's page, and a failed one leaves it, so the same page is asked for again.
		params.add(new BasicNameValuePair("page", (mCurrPage + 1)+""));
		params.add(new BasicNameValuePair("lastid", mLastID));
		// The response arrives in mHandlerGoodsList.
		new DownLoadDataLib("post", new GoodsListData()).setHandler(mHandlerGoodsList).getGoodsList(params);
	}
	
	@Override
	public void onClick(View v) {
		//隐藏排序面板
		showSortPanel(false);
		// Any tap closes the panel first, including a tap on the shadow, which matches no case
		// below and so only closes it.
		mIsOpenSortPanel = false;
		// Each sort choice resets paging the same way a pull down does, so the new order starts
		// from page 1 with an empty list.
		switch(v.getId()){
			case R.id.tv_goods_list_sort_cang_lh:
				mCurrOrderIndex = 3;
				//按新的排序从第一页重新加载
				mAdapter.clearList();
				mCurrPage = 0;
				mLastID = "";
				getGoodsList(mCurrCateID);
				break;
			case R.id.tv_goods_list_sort_cang_hl:
				mCurrOrderIndex = 4;
				mAdapter.clearList();
				mCurrPage = 0;
				mLastID = "";
				getGoodsList(mCurrCateID);
				break;
			case R.id.tv_goods_list_sort_xian_lh:
				mCurrOrderIndex = 1;
				mAdapter.clearList();
				mCurrPage = 0;
				mLastID = "";
				getGoodsList(mCurrCateID);
				break;
			case R.id.tv_goods_list_sort_xian_hl:
				mCurrOrderIndex = 2;
				mAdapter.clearList();
				mCurrPage = 0;
				mLastID = "";
				getGoodsList(mCurrCateID);
				break;
			case R.id.tv_goods_list_sort_return:
				this.finish();
				break;
		}
	}
	
	/**
	 * 显示或隐藏排序控件
	 * @param open
	 */
	private void showSortPanel(final boolean open){
		// Opening slides the panel in from the right edge over 200 ms. 100 ms after the slide
		// starts, the panel and shadow become visible and the staggered item reveal begins at
		// index 0.
		if(open){
			//显示遮罩
			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", Global.screenWidth,0);
			ObjectAnimator animatorOpen = ObjectAnimator.ofPropertyValuesHolder(mLinearSort, pvhX);
			animatorOpen.setDuration(200);
			animatorOpen.setInterpolator(new LinearInterpolator());
			animatorOpen.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					//延时100毫秒
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mLinearSort.setVisibility(View.VISIBLE);
							mImageShadow.setVisibility(View.VISIBLE);
							showSortPanelView(open,0);
						}
					}, 100);
					
				}
			});
			animatorOpen.start();
		}else{
			// Closing slides the panel back off screen. Only when that slide ends are the panel
			// and shadow hidden and each item set invisible, so the next opening reveals them one
			// by one again.
			PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", 0,Global.screenWidth);
			ObjectAnimator animatorClose = ObjectAnimator.ofPropertyValuesHolder(mLinearSort, pvhX);
			animatorClose.setDuration(200);
			animatorClose.setInterpolator(new LinearInterpolator());
			animatorClose.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mLinearSort.setVisibility(View.GONE);
					//重置排序子项显示状态
					for(TextView txt:mTxtSort){
						txt.setVisibility(View.INVISIBLE);
					}
					mImageShadow.setVisibility(View.GONE);
				}
			});
			animatorClose.start();
		}
	}
	
	/**
	 * Next index of the item reveal; showSortPanelView raises it before each step and sets it back
	 * to 0 after the fifth item.
	 */
	int count = 0;
	
	/**
	 * Reveals mTxtSort[index], then 100 ms after its animation starts makes it visible and calls
	 * itself with the raised count. Starting from 0 this runs index 0 through 4, and the call with
	 * 5 resets count so the next opening starts at 0 again. Nothing happens when open is false.
	 */
	private void showSortPanelView(final boolean open,final int index){
		if(index>=5){
			count = 0;
		}else{
			//依次显示排序子项
			if(open){
				PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", Global.screenWidth,0);
				// Alpha goes from 0 through 0.5 to 1 while the item slides in.
				PropertyValuesHolder pvhZ = PropertyValuesHolder.ofFloat("alpha", 0.0f,0.5f,1.0f);
				ObjectAnimator animatorOpen = ObjectAnimator.ofPropertyValuesHolder(mTxtSort[index], pvhX,pvhZ);
				animatorOpen.setDuration(200);
				animatorOpen.setInterpolator(new AccelerateInterpolator());
				animatorOpen.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						//延时100毫秒
						new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								mTxtSort[index].setVisibility(View.VISIBLE);
								showSortPanelView(open,++count);
							}
						}, 100);
						
					}
				});
				animatorOpen.start();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		//隐藏排序面板
		showSortPanel(false);
		mIsOpenSortPanel = false;
	}
	
	Handler mHandlerGoodsList = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			// Progress and the pull indicator are cleared before any check, so a failed or empty
			// reply still ends the loading state.
			mListView.onRefreshComplete();
			if(msg.obj == null){
				Global.showToast("数据返回错误，请检查网络重试...", GoodsListActivity.this);
			}else{
				GoodsListData data = (GoodsListData) msg.obj;
				if(data.code == 1){
					ArrayList<GoodsListData.GoodsListItemData> list = data.data;
					// An empty page changes nothing, so mCurrPage and mLastID stay and the next
					// pull up asks for the same page.
					if(list != null && list.size()>0){
						ArrayList<GoodsListData.GoodsListItemData> oldlist = mAdapter.getList();
						// New items are added to the adapter's own list, or become its list when
						// it is empty, as after a reset.
						if(oldlist != null && oldlist.size()>0){
							oldlist.addAll(list);
							mAdapter.notifyDataSetChanged();
						}else{
							mAdapter.setList(list);
							mListView.setAdapter(mAdapter);
						}
						// Example: after a page whose last item has goods_id 57, mLastID becomes
						// "57" and mCurrPage takes the page number the server sent.
						mLastID = mAdapter.getList().get(mAdapter.getCount()-1).goods_id + "";
						mCurrPage = data.page;
					}
				}
			}
		}
	};
}
