/*
 * Expandable list adapter in which each group is an order and each child is one of its goods.
 * Group rows show the shop name and status name. Child rows show the goods' thumbnail (loaded
 * through ImageLoader), name, description, price and quantity. The last child of each order also
 * shows the order totals. A set of action buttons is chosen by the order's numeric status. Cancel,
 * delete, comment and complete clicks go through clickMenu to the registered OnClickMenuListener
 * with menu ids 0, 1, 3 and 4; pay starts PayActivity for a result instead. mList starts null, so
 * setList must be called before the list view asks for counts.
 */
package com.dalnoren.mantun.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.PayActivity;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListData;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WodeZengpinAdapter extends BaseExpandableListAdapter {

	class GroupViewHodler {
		public TextView mTxtDianPuTitle;
		public TextView mTxtOrderState;
	}

	class ChildViewHodler {
		public ImageView mImageThumb;
		public ImageView mImageSplit1;
		public ImageView mImageSplit2;
		public TextView mTxtTitle;
		public TextView mTxtDescription;
		public TextView mTxtNum;
		public TextView mTxtPrice;
		public TextView mTxtTotal;
		public TextView mTxtLastnums;
		public LinearLayout mLinearOther, mLinearTotal;
		public RelativeLayout mRelativeItem;
		public Button mBtnCancel,mBtnDelete, mBtnPay, mBtnComment, mBtnComplete;
		public Button mBtnCommentComplete;
	}

	GroupViewHodler groupViewHodler;
	ChildViewHodler childViewHodler;

	/**
	 * Null until setList is called; the count and view methods throw until then.
	 */
	ArrayList<OrderListData.OrderInfo> mList;

	RelativeLayout.LayoutParams lp = null;
	/**
	 * Display settings passed to ImageLoader for every thumbnail.
	 */
	public DisplayImageOptions options;

	Context mContext;

	/**
	 * position is the group position; every call in this class passes 0 as total; menuid says
	 * which button was pressed.
	 */
	public interface OnClickMenuListener {
		void clickMenu(int position, int total, String orderid, int menuid);
	}

	/**
	 * While unset, menu clicks are ignored.
	 */
	OnClickMenuListener onclickmenulistener = null;

	float startX = 0, startY = 0, endX, endY, dx, dy;

	public WodeZengpinAdapter(Context c) {
		mContext = c;
		options = new DisplayImageOptionsUtils().init();

		// Quarter-screen square thumbnail, centred vertically with a 5dp left margin converted to
		// pixels by Global.dipTopx.
		lp = new RelativeLayout.LayoutParams(Global.screenWidth / 4,
				Global.screenWidth / 4);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp.leftMargin = Global.dipTopx(mContext, 5);
	}

	/**
	 * Keeps the caller's list by reference and does not notify; the caller must refresh the view.
	 */
	public void setList(ArrayList<OrderListData.OrderInfo> list) {
		mList = list;
	}

	/**
	 * Appends without notifying; does nothing if no list has been set.
	 */
	public void addList(ArrayList<OrderListData.OrderInfo> list) {
		if (mList != null) {
			mList.addAll(list);
		}
	}

	public ArrayList<OrderListData.OrderInfo> getList() {
		return mList;
	}

	/**
	 * Refreshes only when a list exists.
	 */
	public void clearList() {
		if (mList != null) {
			mList.clear();
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getGroupCount() {
		return mList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// An order whose goods_list is null throws here.
		return mList.get(groupPosition).goods_list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mList.get(groupPosition).goods_list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the child's index alone, so the same id repeats across groups.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Reuses the holder stored in the tag of a recycled group row.
		if (convertView == null) {
			groupViewHodler = new GroupViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.a_order_list_group_item, null);
			groupViewHodler.mTxtDianPuTitle = (TextView) convertView
					.findViewById(R.id.tv_order_list_group_item_title);
			groupViewHodler.mTxtOrderState = (TextView) convertView
					.findViewById(R.id.tv_order_list_group_item_state);
			convertView.setTag(groupViewHodler);
		} else {
			groupViewHodler = (GroupViewHodler) convertView.getTag();
		}

		groupViewHodler.mTxtDianPuTitle.setText(mList.get(groupPosition).shopname);
		groupViewHodler.mTxtOrderState.setText(mList.get(groupPosition).statusname);
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition,final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Inflates the child layout once and caches all its views, including the six buttons, in a
		// holder kept as the tag.
		if (convertView == null) {
			childViewHodler = new ChildViewHodler();
			convertView = LayoutInflater
					.from(mContext)
					.inflate(R.layout.a_order_list_child_item,
							null);

			childViewHodler.mImageThumb = (ImageView) convertView
					.findViewById(R.id.image_order_list_child_item_thumb);
			childViewHodler.mImageSplit1 = (ImageView) convertView
					.findViewById(R.id.image_order_list_child_item_split_1);
			childViewHodler.mImageSplit2 = (ImageView) convertView
					.findViewById(R.id.image_order_list_child_item_split_2);
			childViewHodler.mTxtTitle = (TextView) convertView
					.findViewById(R.id.tv_order_list_child_item_title);
			childViewHodler.mTxtDescription = (TextView) convertView
					.findViewById(R.id.tv_order_list_child_item_description);
			childViewHodler.mTxtNum = (TextView) convertView
					.findViewById(R.id.tv_order_list_child_item_nums);
			childViewHodler.mTxtPrice = (TextView) convertView
					.findViewById(R.id.tv_order_list_child_item_price);
			childViewHodler.mTxtTotal = (TextView) convertView
					.findViewById(R.id.tv_order_list_child_item_total);
			childViewHodler.mTxtLastnums = (TextView) convertView
					.findViewById(R.id.tv_order_list_child_item_lastnums);
			childViewHodler.mLinearOther = (LinearLayout) convertView
					.findViewById(R.id.linear_order_list_child_item_other);
			childViewHodler.mLinearTotal = (LinearLayout) convertView
					.findViewById(R.id.linear_order_list_child_item_total);
			childViewHodler.mRelativeItem = (RelativeLayout) convertView
					.findViewById(R.id.relative_order_list_child_item);

			childViewHodler.mBtnCancel = (Button) convertView
					.findViewById(R.id.btn_order_list_child_item_cancel);
			childViewHodler.mBtnDelete = (Button) convertView
					.findViewById(R.id.btn_order_list_child_item_delete);
			childViewHodler.mBtnPay = (Button) convertView
					.findViewById(R.id.btn_order_list_child_item_pay);
			childViewHodler.mBtnComment = (Button) convertView
					.findViewById(R.id.btn_order_list_child_item_comment);
			childViewHodler.mBtnComplete = (Button) convertView
					.findViewById(R.id.btn_order_list_child_item_complete);
			childViewHodler.mBtnCommentComplete = (Button) convertView
					.findViewById(R.id.btn_order_list_child_item_comment_complete);

			convertView.setTag(childViewHodler);
		} else {
			childViewHodler = (ChildViewHodler) convertView.getTag();
		}

		// Layout params and scale type are reapplied on every bind so that recycled rows keep the
		// square, cropped thumbnail.
		childViewHodler.mImageThumb.setLayoutParams(lp);
		childViewHodler.mImageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Loads asynchronously into the reused ImageView using the shared options.
		ImageLoader.getInstance().displayImage(
				mList.get(groupPosition).goods_list.get(childPosition).goods_thumb,
				childViewHodler.mImageThumb, options);
		childViewHodler.mTxtTitle.setText(mList.get(groupPosition).goods_list.get(childPosition).goods_name);
		childViewHodler.mTxtDescription
				.setText(mList.get(groupPosition).goods_list.get(childPosition).description);
		childViewHodler.mTxtPrice.setText("￥"
				+ mList.get(groupPosition).goods_list.get(childPosition).price);

		// The totals cover the whole group, not just this child, so every child of an order
		// computes the same figures. Example: nums "2" at price "3.5" plus nums "1" at "10" gives
		// nums 3 and total 17.00. Non-numeric nums or price throws.
		int nums = 0;
		float itemNums = 0, total = 0;
		for (int i = 0; i < mList.get(groupPosition).goods_list.size(); i++) {
			nums += Integer.parseInt(mList.get(groupPosition).goods_list.get(i).nums);
			// This item's count as a float, used to weight its price in the group total.
			itemNums = Integer.parseInt(mList.get(groupPosition).goods_list.get(i).nums);
			total += Float.parseFloat(mList.get(groupPosition).goods_list.get(i).price)
					* itemNums;
		}
		// The total uses the pattern "##0.00", with two decimals and no grouping, so 0.5 shows as
		// "0.50" and 1234.5 as "1234.50".
		childViewHodler.mTxtTotal.setText(String.format(mContext.getResources()
				.getString(R.string.balance_tip2), nums,
				new DecimalFormat("##0.00").format(total)));
		// The tag receives Global.currencyConvert applied to the float's plain string form, for
		// example "17.0" for a total of 17.
		childViewHodler.mTxtTotal.setTag(Global.currencyConvert(total + ""));

		// The remaining-stock line is hidden for every child here.
		childViewHodler.mTxtLastnums.setVisibility(View.GONE);

		// Only the last child shows the totals row and the second separator; the others show the
		// first separator. In an order with three goods, child 2 is the last.
		int index = mList.get(groupPosition).goods_list.size() - 1;
		if (childPosition == index) {
			childViewHodler.mLinearTotal.setVisibility(View.VISIBLE);
			childViewHodler.mImageSplit1.setVisibility(View.GONE);
			childViewHodler.mImageSplit2.setVisibility(View.VISIBLE);
		} else {
			childViewHodler.mLinearTotal.setVisibility(View.GONE);
			childViewHodler.mImageSplit1.setVisibility(View.VISIBLE);
			childViewHodler.mImageSplit2.setVisibility(View.GONE);
		}

		// buy_type 1 shows price and total with danwei1. Type 2 hides them and uses danwei2. Any
		// other value counts as 2.
		int buytype = "1".equals(mList.get(groupPosition).buy_type) ? 1 : 2;
		if (buytype == 1) {
			childViewHodler.mTxtPrice.setVisibility(View.VISIBLE);
			childViewHodler.mTxtTotal.setVisibility(View.VISIBLE);
			childViewHodler.mTxtNum.setText("x"+ mList.get(groupPosition).goods_list.get(childPosition).nums+ mList.get(groupPosition).goods_list.get(childPosition).danwei1);
		} else if (buytype == 2) {
			childViewHodler.mTxtPrice.setVisibility(View.GONE);
			childViewHodler.mTxtTotal.setVisibility(View.GONE);
			childViewHodler.mTxtNum.setText("x"+ mList.get(groupPosition).goods_list.get(childPosition).nums+ mList.get(groupPosition).goods_list.get(childPosition).danwei2);
		}

		// A non-numeric status throws. Statuses outside -1 to 4 match no case, so the buttons keep
		// whatever visibility the recycled row had before.
		int ordetstate = Integer.parseInt(mList.get(groupPosition).status);
		// Each case sets all six buttons, showing only those named in its comment; for 4 these are
		// delete and the comment-complete button.
		switch (ordetstate) {
		case -1: // 删除
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.VISIBLE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 0: // 取消、支付
			childViewHodler.mBtnCancel.setVisibility(View.VISIBLE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.VISIBLE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 1: // 取消
			childViewHodler.mBtnCancel.setVisibility(View.VISIBLE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 2: // 签收
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.VISIBLE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 3: // 评价
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.VISIBLE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 4: // 删除、已评
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.VISIBLE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.VISIBLE);
			break;
		}

		// Listeners are replaced on every bind so that a recycled row acts on its current group.
		// Each one reads orderid from mList at click time.
		childViewHodler.mBtnCancel
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickMenu(groupPosition, 0,
								mList.get(groupPosition).orderid, 0);
					}
				});
		childViewHodler.mBtnDelete
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickMenu(groupPosition, 0,
								mList.get(groupPosition).orderid, 1);
					}
				});
		// Pay bypasses the menu listener and starts PayActivity with order_type 2 and the order
		// id, using request code 110. This needs mContext to be an Activity, or the cast throws.
		childViewHodler.mBtnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, PayActivity.class);
				intent.putExtra("order_type", 2);
				intent.putExtra("order_id", mList.get(groupPosition).orderid);
				((Activity) mContext).startActivityForResult(intent,
						110);
			}
		});
		// Menu ids sent by the buttons are 0 cancel, 1 delete, 3 comment and 4 complete; no button
		// here sends 2.
		childViewHodler.mBtnComment
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickMenu(groupPosition, 0,
								mList.get(groupPosition).orderid, 3);
					}
				});
		childViewHodler.mBtnComplete
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickMenu(groupPosition, 0,
								mList.get(groupPosition).orderid, 4);
					}
				});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Replaces any earlier listener; passing null stops clicks from being forwarded.
	 */
	public void setOnClickMenuListener(OnClickMenuListener onclickmenulistener) {
		this.onclickmenulistener = onclickmenulistener;
	}

	/**
	 * The single place where button and dialog clicks are handed to the listener, and only when
	 * one is set.
	 */
	private void clickMenu(int groupPosition, int childPosition,
			String orderid, int menustate) {
		if (onclickmenulistener != null) {
			onclickmenulistener.clickMenu(groupPosition, childPosition,
					orderid, menustate);
		}
	}

	/**
	 * Asks for confirmation first. Confirm forwards state for the order at groupPosition, with 0
	 * as the second argument. Cancel only closes the dialog.
	 */
	private void dialogAlert(String msg, final int groupPosition, final int state) {
		AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);

		builder.setMessage(msg);
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The order id is read when Confirm is pressed, not when the dialog is
						// built, so it reflects mList at that moment.
						clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, state);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
	}
}
