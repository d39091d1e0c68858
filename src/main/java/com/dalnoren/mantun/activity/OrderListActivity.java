/*
 * Shows the user's orders as six swipeable lists, one per order-state filter, with a row of six
 * tabs kept in step with the pages in both directions. Each tab's real content is an empty
 * activity hosted through a LocalActivityManager, and the visible lists live in a ViewPager whose
 * pages are OrderListView instances. mCurrIndex is the shared selected position: page changes set
 * it, and setSelectStyle and onActivityResult read it to colour the tab titles, scroll the tab
 * strip and reload the current list.
 */
package com.dalnoren.mantun.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.view.OrderListView;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表
 *
 */
public class OrderListActivity extends BaseActivity {
	
	TopBarView mTopBar = null;
	ViewPager pager = null;
	LocalActivityManager manager = null;
	TabHost tabHost = null;
	HorizontalScrollView scroll = null;
	int mCurrIndex = 0;
	OrderListView mOrderListView;
	List< OrderListView > listViews;
	String mTitlelist[];
	ArrayList< String > mTaglist;
	/**
	 * Index-aligned with mTitlelist and mTaglist: page i gets mOrderState[i] as its filter, so all
	 * three arrays need the same length.
	 */
	String mOrderState[] = new String[]{ "" , "0" , "1" , "2" , "3" , "-1" };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		this.initView(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 110 triggers a refresh, which re-selects the current tab and reloads
		// the current page's list with its state filter.
		if(resultCode == 110) {
			this.tabHost.setCurrentTab(mCurrIndex);
			this.setSelectStyle();
			// Each tab is scrolled to as 120 px per index, so position 3 scrolls the strip to x =
			// 360.
			this.scroll.smoothScrollTo(this.mCurrIndex*120, 0);
			listViews.get(mCurrIndex).setOrderState(mOrderState[mCurrIndex]).getMemberOrderList();
		}
	}
	
	private void initView( Bundle savedInstanceState ) {
		this.mTopBar = (TopBarView)this.findViewById(R.id.order_list_topbar);
		this.mTopBar.setTitle("我的订单");
		this.mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
			@Override
			public void onClickTopbarView(String flag) {
				if("left".equals(flag)) {
					finish();
				}
			}
		});
		this.pager = (ViewPager)findViewById(R.id.viewpager_order_list);
		this.scroll = (HorizontalScrollView)this.findViewById(R.id.scroll_order_list);
		
        this.listViews = new ArrayList< OrderListView >();
	    // TabHost tabs whose content is an Intent need setup with a LocalActivityManager, and
	    // dispatchCreate forwards the saved state to it before any tab is added.
	    this.manager = new LocalActivityManager(this , true);
	    this.manager.dispatchCreate(savedInstanceState);
        
        this.tabHost = (TabHost)this.findViewById(R.id.tabhost);
        this.tabHost.setup();
        this.tabHost.setup(this.manager);
        
        this.mTitlelist = new String[]{ "全部" , "待付款" , "待发货" , "待收货" , "待评价" , "已取消" };
        this.mTaglist = new ArrayList< String >();
        // The tags A–F are the tab ids that onTabChanged maps back to pager positions 0–5.
        this.mTaglist.add("A");
        this.mTaglist.add("B");
        this.mTaglist.add("C");
        this.mTaglist.add("D");
        this.mTaglist.add("E");
        this.mTaglist.add("F");
        
        for(int i = 0 ; i < this.mTitlelist.length ; i++) {
        	// mOrderListView is reused as a loop temporary and ends up holding the last page's
        	// view.
        	this.mOrderListView = new OrderListView(this, null);
        	this.mOrderListView.setOrderState(this.mOrderState[i]);
        	this.listViews.add(mOrderListView);
        }
        
        for(int i = 0 ; i < this.listViews.size() ; i++) {
        	RelativeLayout tabIndicator = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.tabwidget, null ,false);
        	TextView tvTab = (TextView)tabIndicator.findViewById(R.id.tv_title);
        	tvTab.setText(this.mTitlelist[i]);
        	// The tab content is an empty activity, so the tab row acts only as a header while the
        	// ViewPager shows the lists.
        	Intent intent = new Intent(this , EmptyActivity.class);
        	this.tabHost.addTab(this.tabHost.newTabSpec(mTaglist.get(i)).setIndicator(tabIndicator).setContent(intent));
        }
        
        this.pager.setAdapter(new MyPageAdapter(this.listViews));
        this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			@Override
			public void onPageSelected(int position) {
				mCurrIndex = position;
				// Changing the tab fires onTabChanged, which calls setCurrentItem back with this
				// same position.
				OrderListActivity.this.tabHost.setCurrentTab(position);
				OrderListActivity.this.setSelectStyle();
				OrderListActivity.this.scroll.smoothScrollTo(position*120, 0);
				// Each time a page is selected, its list is fetched again with that page's state
				// filter.
				OrderListActivity.this.listViews.get(position).setOrderState(mOrderState[position]).getMemberOrderList();
			}
        });
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {

				// Any tag outside A–F leaves the pager where it is.
				if("A".equals(tabId)) {
					OrderListActivity.this.pager.setCurrentItem(0);
				}
				if("B".equals(tabId)) {
					OrderListActivity.this.pager.setCurrentItem(1);
				}
				if("C".equals(tabId)) {
					OrderListActivity.this.pager.setCurrentItem(2);
				}
				if("D".equals(tabId)) {
					OrderListActivity.this.pager.setCurrentItem(3);
				}
				if("E".equals(tabId)) {
					OrderListActivity.this.pager.setCurrentItem(4);
				}
				if("F".equals(tabId)) {
					OrderListActivity.this.pager.setCurrentItem(5);
				}
			}
		});
        // The first page is loaded by hand because mCurrIndex starts at 0 and that page is already
        // showing when the pager is set up.
        listViews.get(0).getMemberOrderList();
        this.setSelectStyle();
	}
	
	/**
	 * Colours the title of the tab at mCurrIndex with the theme green and every other title grey,
	 * skipping any index that has no tab child.
	 */
	private void setSelectStyle() {
		int size = this.listViews.size();
		for(int i = 0 ; i < size ; i++) {
			RelativeLayout raltive = (RelativeLayout)this.tabHost.getTabWidget().getChildAt(i);
			if(raltive != null) {
				TextView tvTab = (TextView)raltive.findViewById(R.id.tv_title);
				if(i == mCurrIndex) {
					tvTab.setTextColor(getResources().getColor(R.color.app_theme_green));
				}else {
					tvTab.setTextColor(getResources().getColor(R.color.text_color_grey_2));
				}
			}
		}
	}
	
	/**
	 * Serves the prebuilt list views as pages: each view is added to the pager when instantiated,
	 * removed when destroyed, and is itself the page key, which is why isViewFromObject compares
	 * identity.
	 */
	private class MyPageAdapter extends PagerAdapter {
		private List<OrderListView> list;
		private MyPageAdapter(List<OrderListView> list) {
			this.list = list;
		}
		@Override 
		public void destroyItem(View arg0, int arg1, Object arg2) {	
			ViewPager pViewPager = ((ViewPager) arg0);
			pViewPager.removeView(list.get(arg1));
		}
		@Override
		public void finishUpdate(View arg0) {}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override 
		public Object instantiateItem(View arg0, int arg1){
			ViewPager pViewPager = ((ViewPager) arg0);
			pViewPager.addView(list.get(arg1));
			return list.get(arg1);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {}
		@Override
		public Parcelable saveState() {
			// No adapter state is saved, so restoreState has nothing to restore.
			return null;
		}
		@Override
		public void startUpdate(View arg0) {}
	}
}
