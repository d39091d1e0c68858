package com.dalnoren.mantun.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.data.BannerListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Image pager with one dot per image that turns itself every few seconds. Its height is its width
 * divided by the screen ratio. Page indexes are list indexes.
 */
public class BannerView extends RelativeLayout {

	public interface PageChangeListener {
		void pageChangeListener(int index);
	}

	private static final int SCROLL_DELAY = 4000;

	Context mContext;
	ViewPager mViewPager;
	LinearLayout mLinearPoint;
	List<String> mList = new ArrayList<String>();
	/**
	 * Set only by loadData; a tap on one of its pages opens that goods. Pages from setList are
	 * not clickable.
	 */
	ArrayList<BannerListData.Banner> mBannerList;
	int mRatio = 2;
	boolean mIsScroll = false;
	PageChangeListener mPageChangeListener;
	DisplayImageOptions options;

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		options = new DisplayImageOptionsUtils().init();
		LayoutInflater.from(context).inflate(R.layout.view_banner, this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager_banner);
		mLinearPoint = (LinearLayout) findViewById(R.id.viewpage_banner_point);
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectPoint(position);
				if (mPageChangeListener != null) {
					mPageChangeListener.pageChangeListener(position);
				}
			}
		});
	}

	/**
	 * 2 makes the banner half as high as it is wide, 4 a quarter.
	 */
	public void setScreenRatio(int ratio) {
		mRatio = ratio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(widthMeasureSpec) / mRatio;
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void setOnPageChangeListener(PageChangeListener listener) {
		mPageChangeListener = listener;
	}

	/**
	 * Shows the images from the first one and starts turning them when there is more than one.
	 */
	public void setList(List<String> list) {
		mList = list;
		mLinearPoint.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			ImageView point = new ImageView(mContext);
			point.setPadding(6, 0, 6, 0);
			mLinearPoint.addView(point);
		}
		mViewPager.setAdapter(new BannerAdapter());
		selectPoint(0);
		mHandler.removeCallbacks(mScrollRunnable);
		mIsScroll = list.size() > 1;
		if (mIsScroll) {
			mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
		}
	}

	public void clearList() {
		mBannerList = null;
		setList(new ArrayList<String>());
	}

	public void stopScroll() {
		mIsScroll = false;
		mHandler.removeCallbacks(mScrollRunnable);
	}

	/**
	 * Home banner: fetches the banner list of ad position 1 and shows its pictures.
	 */
	public void loadData() {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("catid", "1"));
		params.add(new BasicNameValuePair("lastid", ""));
		new DownLoadDataLib("post", new BannerListData()).setHandler(mHandler).getBannerList(params);
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A failed request may hand back the unparsed request object, so code is checked too.
			if (msg.obj == null || ((BannerListData) msg.obj).code != 1) {
				return;
			}
			ArrayList<BannerListData.Banner> list = ((BannerListData) msg.obj).data;
			if (list != null) {
				ArrayList<String> thumbs = new ArrayList<String>();
				for (BannerListData.Banner banner : list) {
					thumbs.add(banner.thumb);
				}
				// Set before the pages are built, which give their pictures a tap.
				mBannerList = list;
				setList(thumbs);
			}
		}
	};

	Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mList.size());
			mHandler.postDelayed(this, SCROLL_DELAY);
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mHandler.removeCallbacks(mScrollRunnable);
		if (mIsScroll) {
			mHandler.postDelayed(mScrollRunnable, SCROLL_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Not turned while off screen; turning goes on when the view comes back.
		mHandler.removeCallbacks(mScrollRunnable);
		super.onDetachedFromWindow();
	}

	private void selectPoint(int index) {
		for (int i = 0; i < mLinearPoint.getChildCount(); i++) {
			((ImageView) mLinearPoint.getChildAt(i)).setImageResource(
					i == index ? R.drawable.pic_select_point : R.drawable.pic_noselect_point);
		}
	}

	class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView image = new ImageView(mContext);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(mList.get(position), image, options);
			if (mBannerList != null) {
				image.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// For result 1 like the home list, so "into cart" from the goods page works.
						Intent intent = new Intent(mContext, GoodsDetailActivity.class);
						intent.putExtra("title", mBannerList.get(position).title);
						intent.putExtra("goodsid", Integer.parseInt(mBannerList.get(position).goods_id));
						((Activity) mContext).startActivityForResult(intent, 1);
					}
				});
			}
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
