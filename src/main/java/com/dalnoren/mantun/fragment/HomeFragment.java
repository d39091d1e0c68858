/*
 * Shows the home screen: a pull-to-refresh list of goods under a header with a banner, four menu
 * icons and a blurred share overlay. onCreateView inflates the layout, initView wires views and
 * listeners, and getBannerList posts a paged request whose reply reaches mHandler, which fills or
 * extends the adapter and stores the last goods_id as the next page cursor. search sends keywords
 * through mHandlerSearch to open a result screen. The share menu icon screenshots the window,
 * blurs a scaled copy into the shadow view and fades it in with bouncing share icons; tapping the
 * shadow or hiding the fragment fades it out.
 */
package com.dalnoren.mantun.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.DingZhiActivity;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.activity.GoodsListActivity;
import com.dalnoren.mantun.activity.QiangXianActivity;
import com.dalnoren.mantun.activity.YaoYiYaoActivity;
import com.dalnoren.mantun.adapter.HomeAdapter;
import com.dalnoren.mantun.data.BannerListData;
import com.dalnoren.mantun.data.BannerListData.Banner;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.net.utils.ShareAppUtils;
import com.dalnoren.mantun.utils.FastBlur;
import com.dalnoren.mantun.view.BannerView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HomeFragment extends Fragment implements OnClickListener {

	PullToRefreshListView mListView;
	BannerView mBanner;
	HomeAdapter mAdapter;
	/**
	 * Paging cursor sent as "lastid": empty asks for the first page, otherwise it holds the
	 * goods_id of the last loaded row.
	 */
	String mLastID = "";
	ProgressBar mProgress;
	View mHeadView;
	/**
	 * Kept only so the share buttons can hand it to ShareAppUtils.
	 */
	Bundle savedInstanceState;
	ImageView mImageShadow, mImageYaoyiyao, mImageDingzhi, mImageQiangxian, mImageFenxiang, mImageWechat, mImageQQ,
			mImageWeibo;
	/**
	 * Order matters: shareIconAnim slides index 0 (WeChat) left, 1 (QQ) to the centre and 2
	 * (Weibo) right.
	 */
	ImageView[] mImageMenus, mImageShare;
	/**
	 * Screenshot of the window below the status, title and top bars, taken by applyBlur, read by
	 * blur and recycled when the overlay fades out.
	 */
	Bitmap blurImage;

	View view;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		view = inflater.inflate(R.layout.fragment_home, null);
		initView();

		mAdapter = new HomeAdapter(getActivity());
		// The adapter must exist before this request, because mHandler appends the reply to it.
		getBannerList();

		return view;
	}

	private void initView() {
		mListView = (PullToRefreshListView) view.findViewById(R.id.listview_home);
		mImageShadow = (ImageView) view.findViewById(R.id.image_home_shadow);

		mImageWechat = (ImageView) view.findViewById(R.id.image_home_share_wechat);
		mImageQQ = (ImageView) view.findViewById(R.id.image_home_share_qq);
		mImageWeibo = (ImageView) view.findViewById(R.id.image_home_share_weibo);

		mProgress = (ProgressBar) view.findViewById(R.id.progress);

		// Inflated with no parent, so it gets no layout params; full-width AbsListView params are
		// set below before it becomes a list header.
		mHeadView = LayoutInflater.from(getActivity()).inflate(R.layout.view_home_head, null);

		mBanner = (BannerView) mHeadView.findViewById(R.id.banner_home);
		mBanner.setScreenRatio(4);
		mBanner.loadData();

		mImageDingzhi = (ImageView) mHeadView.findViewById(R.id.image_home_dingzhi);
		mImageYaoyiyao = (ImageView) mHeadView.findViewById(R.id.image_home_yaoyiyao);
		mImageFenxiang = (ImageView) mHeadView.findViewById(R.id.image_home_fenxiang);
		mImageQiangxian = (ImageView) mHeadView.findViewById(R.id.image_home_qiangxian);
		mImageMenus = new ImageView[] { mImageDingzhi, mImageYaoyiyao, mImageFenxiang, mImageQiangxian };

		mImageShare = new ImageView[] { mImageWechat, mImageQQ, mImageWeibo };

		LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mHeadView.setLayoutParams(layoutParams);

		ListView lv = mListView.getRefreshableView();
		// Added as not selectable, so taps on the header never reach the item click listener
		// below.
		lv.addHeaderView(mHeadView, null, false);
		// BOTH enables pull-down for a full reload and pull-up for the next page.
		mListView.setMode(Mode.BOTH);
		mListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMenuAnim();
				mBanner.clearList();
				mBanner.loadData();
				// Clearing the rows and the cursor makes the next reply replace the list instead
				// of being appended to it.
				mAdapter.clear();
				mLastID = "";
				getBannerList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getBannerList();
			}
		});
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), GoodsDetailActivity.class);
				// Positions count header rows ahead of the first goods row, one of them mHeadView,
				// so two is subtracted to index the adapter list.
				intent.putExtra("title", mAdapter.getList().get(position - 2).title);
				intent.putExtra("goodsid", Integer.parseInt(mAdapter.getList().get(position - 2).goods_id));
				getActivity().startActivityForResult(intent, 1);
			}

		});

		mImageShadow.setOnClickListener(this);
		mImageDingzhi.setOnClickListener(this);
		mImageYaoyiyao.setOnClickListener(this);
		mImageFenxiang.setOnClickListener(this);
		mImageQiangxian.setOnClickListener(this);

		mImageWechat.setOnClickListener(this);
		mImageQQ.setOnClickListener(this);
		mImageWeibo.setOnClickListener(this);
	}

	/**
	 * Receives banner-list replies from DownLoadDataLib; the refresh indicator and progress bar
	 * are stopped first so they end on error replies too.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			mListView.onRefreshComplete();
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
				return;
			}
			switch (msg.what) {
			// 0 is the what value set in getBannerList.
			case 0:
				BannerListData data = (BannerListData) msg.obj;
				if (data.code == 1) {
					ArrayList<Banner> list = data.data;
					if (list != null && list.size() > 0) {
						ArrayList<Banner> oldlist = mAdapter.getList();
						// A non-empty adapter means this is a further page, so rows are appended;
						// otherwise the list is set and the adapter is attached, which first
						// happens only once data arrives.
						if (oldlist != null && oldlist.size() > 0) {
							oldlist.addAll(list);
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter.setList(list);
							mListView.setAdapter(mAdapter);
						}
						// The last row's goods_id becomes the cursor, so a pull-up asks for the
						// page after it; an empty reply leaves the cursor unchanged.
						mLastID = mAdapter.getList().get(mAdapter.getCount() - 1).goods_id;
					}
				}
			}
		}
	};

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Becoming visible replays the menu icon entrance; being hidden fades out any open share
		// overlay.
		if (!hidden) {
			loadMenuAnim();
		} else {
			shadowAnim(0);
		}
	}

	int mTopBarHeight;

	/**
	 * Height of a bar drawn by the host; getOtherHeight adds it so the blurred screenshot starts
	 * below it.
	 */
	public void setTopBarHeight(int height) {
		this.mTopBarHeight = height;
	}

	private void getBannerList() {
		mProgress.setVisibility(View.VISIBLE);
		// get banner list
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The category id is fixed; only the lastid cursor changes between pages.
		params.add(new BasicNameValuePair("catid", "2"));
		params.add(new BasicNameValuePair("lastid", mLastID));
		new DownLoadDataLib("post", new BannerListData()).setHandlerwhat(0).setHandler(mHandler)
				.getBannerList(params);
	}

	/**
	 * Receives search replies and opens GoodsListActivity with the result and type 2; the activity
	 * check guards against a reply after the fragment has detached.
	 */
	Handler mHandlerSearch = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
				return;
			}
			GoodsListData data = ((GoodsListData) msg.obj);
			if (getActivity() == null)
				return;
			Intent intent = new Intent(getActivity(), GoodsListActivity.class);
			intent.putExtra("searchresult", data);
			intent.putExtra("type", 2);
			getActivity().startActivityForResult(intent, 1);
		}
	};

	public void search(String keywords) {
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("keywords", keywords));
		new DownLoadDataLib("post", new GoodsListData()).setHandler(mHandlerSearch).getGoodsList(params);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Request codes 110 and 1 are passed to the activity's startActivityForResult, so results
		// return to the activity, not to this fragment.
		switch (v.getId()) {
		case R.id.image_home_shadow:
			shadowAnim(0);
			break;
		case R.id.image_home_share_wechat:
			new ShareAppUtils(getActivity(), savedInstanceState, Global.SHARE_URL, Global.SHARE_TITLE,
					Global.SHARE_DESC).shareToWx();
			break;
		case R.id.image_home_share_qq:
			new ShareAppUtils(getActivity(), savedInstanceState, Global.SHARE_URL, Global.SHARE_TITLE,
					Global.SHARE_DESC).shareToQQ();
			break;
		case R.id.image_home_share_weibo:
			new ShareAppUtils(getActivity(), savedInstanceState, Global.SHARE_URL, Global.SHARE_TITLE,
					Global.SHARE_DESC).shareToWB();
			break;

		case R.id.image_home_dingzhi:
			intent = new Intent(getActivity(), DingZhiActivity.class);
			getActivity().startActivityForResult(intent, 110);
			break;
		case R.id.image_home_yaoyiyao:
			intent = new Intent(getActivity(), YaoYiYaoActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.image_home_fenxiang:
			// The share menu icon does not share directly; it opens the blurred overlay holding
			// the three share icons.
			applyBlur(v);
			break;
		case R.id.image_home_qiangxian:
			intent = new Intent(getActivity(), QiangXianActivity.class);
			getActivity().startActivity(intent);
			break;
		}
	}

	/**
	 * Builds a random order of the four menu icons by drawing from 0 to 3 and rejecting repeats
	 * until all four are taken, hides them all, then animates them in that order, for example 2,
	 * 0, 3, 1.
	 */
	public void loadMenuAnim() {
		ImageView[] ms = new ImageView[4];
		Random r = new Random();
		List<Integer> list = new ArrayList<Integer>();
		while (list.size() < 4) {
			int i = r.nextInt(4);
			if (!list.contains(i))
				list.add(i);
		}
		for (int i = 0; i < list.size(); i++) {
			mImageMenus[list.get(i)].setVisibility(View.INVISIBLE);
			ms[i] = mImageMenus[list.get(i)];
		}
		menuAnim(ms, 0);
	}

	/**
	 * Each icon's animation schedules the next one 100 ms after it starts. The 800 ms animations
	 * therefore overlap. The next index follows this chain's own index, so a chain started again
	 * while one runs does not skip icons.
	 */
	private void menuAnim(final ImageView[] view, int index) {
		if (index >= 4) {
			return;
		}
		view[index].setVisibility(View.VISIBLE);
		// Alpha climbs from 0 to 1 while scale overshoots and settles (0.3, 1, 0.7, 1, 0.8, 1,
		// 0.9, 1), giving a bounce over the 800 ms linear run.
		PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 0.3f, 0.4f, 0.5f, 0.7f, 0.8f, 0.9f,
				1.0f);
		PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", 0.3f, 1.0f, 0.7f, 1.0f, 0.8f, 1.0f,
				0.9f, 1.0f);
		PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", 0.3f, 1.0f, 0.7f, 1.0f, 0.8f, 1.0f,
				0.9f, 1.0f);

		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view[index], pvhAlpha, pvhScaleX, pvhScaleY);
		animator.setDuration(800);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						menuAnim(view, index + 1);
					}
				}, 100);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});
		animator.start();
	}

	@SuppressWarnings("deprecation")
	private void applyBlur(View v) {
		// The root view's drawing cache is a bitmap of the whole window, which is then cropped at
		// the top by the bar heights.
		View view = v.getRootView();
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bmp1 = view.getDrawingCache();
		int height = getOtherHeight();
		blurImage = Bitmap.createBitmap(bmp1, 0, height, bmp1.getWidth(), bmp1.getHeight() - height);
		blur();
	}

	/**
	 * frame.top is the status bar height; the content view's top minus it gives the title bar
	 * height, and mTopBarHeight is added. Example: status 50, content top 50 and top bar 120 give
	 * 50 + 0 + 120 = 170 pixels to crop.
	 */
	private int getOtherHeight() {

		Rect frame = new Rect();
		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;

		int contentTop = getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
		// statusBarHeight是上面所求的状态栏的高度
		int titleBarHeight = contentTop - statusBarHeight;
		return (statusBarHeight + titleBarHeight + mTopBarHeight);

	}

	@SuppressLint("NewApi")
	private void blur() {
		// Drawing at one tenth of the size makes the blur cheap: a 1080×1920 shadow view gets a
		// 108×192 overlay, and a radius of 10 there spreads like about 100 pixels at full size.
		float scaleFactor = 10;
		float radius = 10;
		Bitmap overlay = Bitmap.createBitmap((int) (mImageShadow.getMeasuredWidth() / scaleFactor),
				(int) (mImageShadow.getMeasuredHeight() / scaleFactor), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(overlay);
		// Translating by the shadow view's offset divided by ten, then scaling by a tenth, puts
		// the screenshot pixel at the shadow's top-left at the overlay's origin; the filter flag
		// smooths the downscale.
		canvas.translate(-mImageShadow.getLeft() / scaleFactor, -mImageShadow.getTop() / scaleFactor);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(blurImage, 0, 0, paint);

		overlay = FastBlur.doBlur(overlay, (int) radius, true);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), overlay);
		// The small blurred bitmap is stretched back over the full view as its background.
		mImageShadow.setBackground(drawable);
		shadowAnim(1);
	}

	/**
	 * 1 fades the shadow in and starts the share icon chain; any other value fades it out, hides
	 * the share icons 100 ms into the fade, and on end hides the shadow and recycles the
	 * screenshot.
	 */
	public void shadowAnim(int open) {
		PropertyValuesHolder pvhAlpha;
		ObjectAnimator animator;
		if (open == 1) {
			pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageShadow, pvhAlpha);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					mImageShadow.setVisibility(View.VISIBLE);
					shareIconAnim(mImageShare, 0);
				}
			});
		} else {
			pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
			animator = ObjectAnimator.ofPropertyValuesHolder(mImageShadow, pvhAlpha);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							for (int i = 0; i < mImageShare.length; i++) {
								mImageShare[i].setVisibility(View.INVISIBLE);
							}
						}
					}, 100);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					mImageShadow.setVisibility(View.GONE);
					if (blurImage != null)
						blurImage.recycle();
					mImageShadow.setVisibility(View.INVISIBLE);
				}
			});
		}
		animator.setDuration(200);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();
	}

	/**
	 * Index of the share icon being animated, advanced by each icon's delayed callback and reset
	 * to 0 after the third so the next opening, which starts at 0, goes on from 1.
	 */
	int count = 0;

	private void shareIconAnim(final View[] views, final int index) {
		if (index >= 3) {
			count = 0;
			return;
		}
		// Spaces three icons evenly across the shadow: shadow width 1080 and icon width 200 give
		// (1080 − 600) / 4 = 120 between icons, so each step is 320 and icons end at translationX
		// −320, 0 and 320.
		int permargin = (mImageShadow.getWidth() - views.length * views[0].getWidth()) / (views.length + 1);
		int perdis = views[index].getWidth() + permargin;
		PropertyValuesHolder pvhTranslationX = PropertyValuesHolder.ofFloat("translationX", 0, (index - 1) * perdis);
		// endY lifts the icon to the shadow's vertical centre; with shadow height 1600 and icon
		// height 200, endY is −700 and disY 80, so the keyframes are 0, −620, −780, −660, −740,
		// −700, a bounce that settles on −700.
		int endY = -(mImageShadow.getHeight() - mImageWechat.getHeight()) / 2;
		int disY = mImageShadow.getHeight() / 20;
		PropertyValuesHolder pvhTranslationY = PropertyValuesHolder.ofFloat("translationY", 0, endY + disY, endY
				- disY, disY / 2 + endY, endY - disY / 2, endY);
		PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 0.5f, 1.0f);

		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(views[index], pvhTranslationX,
				pvhTranslationY, pvhAlpha);
		animator.setDuration(400);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				views[index].setVisibility(View.VISIBLE);
				// The next icon starts 200 ms after this one starts, halfway through its 400 ms
				// slide, so the three motions overlap.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						views[index].setVisibility(View.VISIBLE);
						shareIconAnim(views, ++count);
					}
				}, 200);
			}
		});
		animator.start();
	}
}
