/*
 * Shows the signed-in member's profile header (avatar, name, phone, points and balance) above a
 * fixed list of account menu entries, and opens the matching screen when an entry or the recharge
 * button is tapped. onCreateView inflates the layout, then initView binds the widgets and
 * listeners, and only after that is the adapter attached to the list. Each time the fragment
 * resumes or is shown again, getUserInfo sends a member-index request whose reply reaches
 * mHandler, which fills the header views. The titles array and the click switch share indices, so
 * their order must change together.
 */
package com.dalnoren.mantun.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.OrderListActivity;
import com.dalnoren.mantun.activity.PayActivity;
import com.dalnoren.mantun.activity.WebActivity;
import com.dalnoren.mantun.activity.WodeCangkuActivity;
import com.dalnoren.mantun.activity.WodeCommentActivity;
import com.dalnoren.mantun.activity.WodeDingzhiActivity;
import com.dalnoren.mantun.activity.WodeFavActivity;
import com.dalnoren.mantun.activity.WodeZengpinActivity;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.MemberIndexData;
import com.dalnoren.mantun.data.UserInfoData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.dalnoren.mantun.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserInfoFragment extends Fragment {
	View view;

	CircleImageView mImageAvatar = null;
	TextView mTxtUsername;
	TextView mTxtPhone;
	TextView mTxtJifen;
	TextView mTxtCash;
	Button mBtnRecharge;

	ListView mListMenu;
	UserInfoMenuAdapter mAdapter;

	/**
	 * Row labels shown by the adapter. Index i here must lead to the same destination as case i in
	 * the menu click switch; for example, index 6 is the entry that opens the coupon web page.
	 */
	String[] mMenuTitles = new String[] { "我的订单", "我的仓库", "我的收藏", "我的评论",
			"我的定制", "我的赠品", "我的优惠券", "我的积分记录", "我的资金记录", "我的售后维权记录",
			"帮助中心" };

	public DisplayImageOptions options;
	LinearLayout.LayoutParams lp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_userinfo, null);

		options = new DisplayImageOptionsUtils().init();
		mAdapter = new UserInfoMenuAdapter();

		lp = new LinearLayout.LayoutParams(Global.screenWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// initView must run after the inflate, since it looks up every widget in view. It must
		// also run before setAdapter, which needs the mListMenu it assigns.
		initView();

		mListMenu.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume, so the header reflects changes made on screens opened from this
		// one.
		getUserInfo();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		// Show/hide transactions between fragments do not call onResume, so becoming visible again
		// also triggers a reload. Hiding triggers nothing.
		if (!hidden)
			getUserInfo();
	}

	private void initView() {
		mImageAvatar = (CircleImageView) view
				.findViewById(R.id.image_userinfo_avatar);
		mTxtUsername = (TextView) view.findViewById(R.id.tv_userinfo_username);
		mTxtPhone = (TextView) view.findViewById(R.id.tv_userinfo_phone);
		mTxtJifen = (TextView) view.findViewById(R.id.tv_userinfo_jifen);
		mTxtCash = (TextView) view.findViewById(R.id.tv_userinfo_cash);
		mBtnRecharge = (Button) view.findViewById(R.id.btn_userinfo_recharge);

		mListMenu = (ListView) view.findViewById(R.id.list_userinfo_menu);

		mListMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions 0 to 10 follow mMenuTitles. Positions 0 to 5 open native activities,
				// and 6 to 10 open WebActivity with a title extra and a page url extra. Any other
				// position does nothing.
				switch (position) {
				case 0: {
					Intent intent = new Intent(getActivity(),
							OrderListActivity.class);
					startActivity(intent);
					break;
				}

				case 1: {
					Intent intent = new Intent(getActivity(),
							WodeCangkuActivity.class);
					startActivity(intent);
					break;
				}

				case 2: {
					Intent intent = new Intent(getActivity(),
							WodeFavActivity.class);
					// Only the favourites screen is started for a result, with request code 1, so
					// its result is delivered back to this fragment.
					startActivityForResult(intent, 1);
					break;
				}
				case 3: {
					Intent intent = new Intent(getActivity(),
							WodeCommentActivity.class);
					startActivity(intent);
					break;
				}
				case 4: {
					Intent intent = new Intent(getActivity(),
							WodeDingzhiActivity.class);
					startActivity(intent);
					break;
				}

				case 5: {
					Intent intent = new Intent(getActivity(),
							WodeZengpinActivity.class);
					startActivity(intent);
					break;
				}

				case 6: {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("title", "我的优惠券");
					intent.putExtra(
							"url",
							"https://app.shop.example/home/mobile/discount");
					startActivity(intent);
					break;
				}

				case 7: {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("title", "我的积分记录");
					intent.putExtra(
							"url",
							"https://app.shop.example/home/mobile/pointlog");
					startActivity(intent);
					break;
				}

				case 8: {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("title", "我的资金记录");
					intent.putExtra(
							"url",
							"https://app.shop.example/home/mobile/paylog");
					startActivity(intent);
					break;
				}

				case 9: {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra("title", "我的售后维权记录");
					intent.putExtra(
							"url",
							"https://app.shop.example/home/mobile/weiquan");
					startActivity(intent);
					break;
				}

				case 10: {
					Intent intent = new Intent(getActivity(), WebActivity.class);
					intent.putExtra(
							"url",
							"https://app.shop.example/home/mobile/help");
					intent.putExtra("title", "帮助中心");
					startActivity(intent);
					break;
				}

				}
			}
		});

		mBtnRecharge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PayActivity.class);
				// Starts PayActivity through the host activity, passing the int extra paymode with
				// the value 2, which is the value this button uses for recharge.
				intent.putExtra("paymode", 2);
				getActivity().startActivity(intent);
			}
		});
	}

	private void getUserInfo() {
		// Builds a new request for each refresh, with a fresh MemberIndexData and this fragment's
		// handler. Because setHandler returns DownLoadDataLib, the endpoint call can follow in the
		// same chain.
		new DownLoadDataLib("post", new MemberIndexData())
				.setHandler(mHandler).getUserInfo();
	}

	// Receives the member info loaded by getUserInfo() and fills the header views
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A null payload counts as a failed load and only shows a toast. The header keeps
			// whatever values it showed before.
			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			} else {
				MemberIndexData data = (MemberIndexData) msg.obj;
				UserInfoData userinfo = data.data;
				// isAdded guards getResources and the views, because the reply can arrive after
				// the fragment is detached, and getResources would then throw.
				if (userinfo != null && isAdded()) {
					ImageLoader.getInstance().displayImage(userinfo.avatar,
							mImageAvatar, options);

					mTxtUsername.setText(userinfo.showname);
					// Phone, points and balance are each substituted into their own format string
					// resource with String.format, so the label text around each value lives in
					// resources.
					mTxtPhone.setText(String.format(getResources().getString(
							R.string.phone_tip), userinfo.phone));
					mTxtJifen.setText(String.format(getResources().getString(
							R.string.jifen_tip), userinfo.point));
					mTxtCash.setText(String.format(
							getResources().getString(R.string.cash_tip),
							userinfo.amount));
				}
			}
		}

	};

	/**
	 * Backs the menu list with one text row per entry in mMenuTitles, so getCount is 11. getItem
	 * and getItemId both return the position itself.
	 */
	public class UserInfoMenuAdapter extends BaseAdapter {
		/**
		 * Holder of the row currently being bound. It is reassigned on every getView call, so it
		 * only means something within that call.
		 */
		ViewHodler viewHodler;

		@Override
		public int getCount() {
			return mMenuTitles.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row already carries its holder as its tag, so only new rows inflate the
			// layout and look up the title view.
			if (view == null) {
				viewHodler = new ViewHodler();
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.a_userinfo_menu_item, null);
				viewHodler.mTxtTitle = (TextView) view
						.findViewById(R.id.tv_userinfo_menu_title);

				view.setTag(viewHodler);
			} else {
				viewHodler = (ViewHodler) view.getTag();
			}

			viewHodler.mTxtTitle.setText(mMenuTitles[position]);

			return view;
		}

		public class ViewHodler {
			public TextView mTxtTitle;
		}
	}

}
