/*
 * Customization screen with two pages, a private one and a group one, shown in a ViewPager and
 * kept in step with a TabHost. The tabs carry only title indicators. Their content is
 * EmptyActivity, hosted through a LocalActivityManager, while the real views live in the pager.
 * Swiping selects the matching tab and restyles the titles, and choosing a tab moves the pager.
 * Image results for requests 0 and 1 go to the private view.
 */
package com.dalnoren.mantun.activity;

import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import com.dalnoren.mantun.view.PrivateDingzhiView;
import com.dalnoren.mantun.view.QiyeDingzguView;
import com.dalnoren.mantun.view.TopBarView;

import java.util.ArrayList;
import java.util.List;

public class DingZhiActivity extends BaseActivity
{
	TopBarView mTopBar;
	ViewPager pager;
	HorizontalScrollView scroll;

	LocalActivityManager manager = null;
	TabHost tabHost = null;

	String[] mTitlelist;
	ArrayList<String> mTaglist;

	List<RelativeLayout> viewS;
	PrivateDingzhiView mPrivateView;
	QiyeDingzguView mQiyeView;
	
	ProgressDialog mProgress;

	int mCurrIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dingzhi);
		
		initView(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnIntent);
		// Request 0 carries the chosen image's Uri in the result data; request 1 carries none, so
		// the private view reads the camera picture itself.
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK && imageReturnIntent != null)
			{
				Uri selectedImageUri = imageReturnIntent.getData();
				mPrivateView.getPicBySDCard(selectedImageUri);
			}
		} else if (requestCode == 1)
		{
			if (resultCode == RESULT_OK)
			{
				mPrivateView.getPicByCamera();
			}
		}else if(resultCode == 110)
		{
			// Any other request that ends with result 110 passes 110 on to this screen's caller
			// and closes this screen.
			setResult(110);
			finish();
		}
	}
	

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
	}

	private void initView(Bundle savedInstanceState)
	{
		mTopBar = (TopBarView) findViewById(R.id.topbar_dingzhi);
		mTopBar.setTitle("定制");
		mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView()
		{
			@Override
			public void onClickTopbarView(String flag)
			{
				if ("left".equals(flag))
				{
					finish();
				}
			}
		});

		pager = (ViewPager) findViewById(R.id.viewpager_dingzhi);
		scroll = (HorizontalScrollView) findViewById(R.id.scroll_dingzhi);

		// Tabs whose content is an Intent need a LocalActivityManager; it must receive
		// dispatchCreate and be handed to setup before any tab is added.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.setup(manager);
		
		// Titles and tags are matched by index to viewS, one tab per page; the tags A and B are
		// the values onTabChanged compares against.
		mTitlelist = new String[] { "私人定制", "集团定制" };
		mTaglist = new ArrayList<String>();
		mTaglist.add("A");
		mTaglist.add("B");

		viewS = new ArrayList<RelativeLayout>();
		mPrivateView = new PrivateDingzhiView(DingZhiActivity.this, null);
		mQiyeView = new QiyeDingzguView(DingZhiActivity.this, null);
		
		viewS.add(mPrivateView);
		viewS.add(mQiyeView);

		for (int i = 0; i < viewS.size(); i++)
		{
			RelativeLayout tabIndicator = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tabwidget, null);
			TextView tvTab = (TextView) tabIndicator.findViewById(R.id.tv_title);
			tvTab.setText(mTitlelist[i]);

			Intent intent = new Intent(this, EmptyActivity.class);
			tabHost.addTab(tabHost.newTabSpec(mTaglist.get(i)).setIndicator(tabIndicator).setContent(intent));
		}

		pager.setAdapter(new MyPageAdapter(viewS));
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				mCurrIndex = position;
				// Setting the tab fires onTabChanged, which calls setCurrentItem with the page
				// already current, so the two listeners do not keep triggering each other.
				tabHost.setCurrentTab(position);
				setSelectStyle();
				// Moves the tab strip by 360 pixels per page; for example, page 1 scrolls to x =
				// 360.
				scroll.smoothScrollTo(position * 360, 0);
			}
		});

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{
				if ("A".equals(tabId))
				{
					pager.setCurrentItem(0);
				}
				
				// This also runs when a swipe selects tab B, so the group view's URL is set again
				// each time that tab becomes current.
				if ("B".equals(tabId))
				{
					pager.setCurrentItem(1);
					mQiyeView.setUrl("https://shop.example/home/mobile/pageshow/id/31");
				}
			}
		});

		// mCurrIndex starts at 0, so the first tab is highlighted before any swipe.
		setSelectStyle();
	}

	private void setSelectStyle()
	{
		int size = viewS.size();
		for (int i = 0; i < size; i++)
		{
			RelativeLayout raltive = (RelativeLayout) tabHost.getTabWidget().getChildAt(i);
			if (raltive != null)
			{
				TextView tvTab = (TextView) raltive.findViewById(R.id.tv_title);
				if (i == mCurrIndex)
				{
					tvTab.setTextColor(getResources().getColor(R.color.app_theme_green));

				} else
				{
					tvTab.setTextColor(getResources().getColor(R.color.text_color_grey_2));
				}
			}
		}

	}

	/**
	 * ViewPager适配器
	 */
	private class MyPageAdapter extends PagerAdapter
	{
		private List<RelativeLayout> list;

		/**
		 * Holds the caller's list of views. The pages are these same instances, added when
		 * instantiated and removed when destroyed, so each keeps its state while detached.
		 */
		private MyPageAdapter(List<RelativeLayout> list)
		{
			this.list = list;
		}

		@Override
		public void destroyItem(View view, int position, Object object)
		{
			ViewPager pViewPager = ((ViewPager) view);
			pViewPager.removeView(list.get(position));
		}

		@Override
		public void finishUpdate(View view)
		{
		}

		@Override
		public int getCount()
		{
			return list.size();

		}

		@Override
		public Object instantiateItem(View view, int position)
		{
			ViewPager pViewPager = ((ViewPager) view);
			pViewPager.addView(list.get(position));
			return list.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the view itself as the page key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1)
		{
		}

		@Override
		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public void startUpdate(View view)
		{
		}

	}
}
