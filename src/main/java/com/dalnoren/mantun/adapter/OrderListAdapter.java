/*
 * Adapts a list of orders for an expandable list: each order is a group row showing shop name,
 * goods-type icon and status text, and each of its goods is a child row with thumbnail, name,
 * description, price, count and, under the order's last item, the order total. The order's numeric
 * status decides which action buttons a child row shows. Cancel, delete, comment, complete and the
 * two WeiQuan buttons report an operation code through OnClickMenuListener. Pay instead starts
 * PayActivity for a result. setList must supply a non-null list before the view asks for counts,
 * because every getter dereferences mList directly.
 */
package com.dalnoren.mantun.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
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

import java.util.ArrayList;

public class OrderListAdapter extends BaseExpandableListAdapter{
	/**
	 * Owned by the caller: setList stores the reference, so the caller and the adapter share and
	 * mutate the same list.
	 */
	ArrayList<OrderListData.OrderInfo> mList;
	/**
	 * Scratch holder refilled on each getGroupView call; it is valid only during that call, since
	 * the next bind overwrites it.
	 */
	GroupViewHodler groupViewHodler;
	ChildViewHodler childViewHodler;
	Context mContext;
	public DisplayImageOptions options; 
	/**
	 * One LayoutParams instance shared by every thumbnail, built once in the constructor so it is
	 * not reallocated per row.
	 */
	RelativeLayout.LayoutParams lp = null;
	public OrderListAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		options = new DisplayImageOptionsUtils().init();
		// Square thumbnail a quarter of the screen wide, vertically centred with a 5dp left
		// margin; for example, a screenWidth of 1080 gives a 270 by 270 px box.
		lp = new RelativeLayout.LayoutParams(Global.screenWidth / 4, Global.screenWidth / 4);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp.leftMargin = Global.dipTopx(mContext, 5);
	}
	/**
	 * Swaps in the caller's list without calling notifyDataSetChanged; the caller must notify
	 * after this call.
	 */
	public void setList(ArrayList<OrderListData.OrderInfo> mList) {
		this.mList = mList;
	}
	/**
	 * Appends onto the current list only when one has been set, so calling this before setList
	 * drops the new items; it also does not notify.
	 */
	public void addList(ArrayList<OrderListData.OrderInfo> list) {
		if(mList != null)
			mList.addAll(list);
	}
	public ArrayList<OrderListData.OrderInfo> getList(){
		return mList;
	}
	/**
	 * Empties the shared list in place and refreshes, so the caller's reference becomes empty too.
	 */
	public void clearList(){
		if(mList!= null){
			mList.clear();
			notifyDataSetChanged();
		}
	}
	/**
	 * Throws if setList was never called, since mList starts out null.
	 */
	@Override
	public int getGroupCount() {
		return mList.size();
	}

	/**
	 * Number of goods in the order; the order's goods_list must be non-null.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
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

	/**
	 * Ids are plain positions, which matches hasStableIds returning false below.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Inflates the group layout once per recycled view and caches its two TextViews in a tag;
	 * later calls only rebind text and icon.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null){
			groupViewHodler = new GroupViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_order_list_group_item, null);
			groupViewHodler.mTxtDianPuTitle = (TextView) convertView.findViewById(R.id.tv_order_list_group_item_title);
			groupViewHodler.mTxtOrderState = (TextView) convertView.findViewById(R.id.tv_order_list_group_item_state);
			convertView.setTag(groupViewHodler);
		}else{
			groupViewHodler = (GroupViewHodler) convertView.getTag();
		}
		groupViewHodler.mTxtDianPuTitle.setText(mList.get(groupPosition).shopname);
		String buytype = mList.get(groupPosition).buy_type;
		Drawable drawable;
		// A buy_type of "1" picks the xian icon; any other value, including null, picks the cang
		// icon.
		if("1".equals(buytype))
			drawable = mContext.getResources().getDrawable(R.drawable.pic_goods_type_xian_icon);
		else
			drawable = mContext.getResources().getDrawable(R.drawable.pic_goods_type_cang_icon);
		if(drawable != null){
			// setCompoundDrawables draws with the bounds already on the drawable, so they are set
			// to its intrinsic minimum size first; otherwise the icon could draw at zero size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			groupViewHodler.mTxtDianPuTitle.setCompoundDrawables(drawable, null, null, null);
			groupViewHodler.mTxtDianPuTitle.setCompoundDrawablePadding(Global.dipTopx(mContext, 10));
		}
		groupViewHodler.mTxtOrderState.setText(mList.get(groupPosition).statusname);
		return convertView;
	}

	/**
	 * Binds one goods row; fields of the whole order, such as total, shipping, status and
	 * buy_type, are read from the parent group, so each child of an order repeats them.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null){
			childViewHodler = new ChildViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_order_list_child_item, null);
			childViewHodler.mImageThumb = (ImageView) convertView.findViewById(R.id.image_order_list_child_item_thumb);
			childViewHodler.mImageSplit1 = (ImageView) convertView.findViewById(R.id.image_order_list_child_item_split_1);
			childViewHodler.mImageSplit2 = (ImageView) convertView.findViewById(R.id.image_order_list_child_item_split_2);
			childViewHodler.mTxtTitle = (TextView) convertView.findViewById(R.id.tv_order_list_child_item_title);
			childViewHodler.mTxtDescription = (TextView) convertView.findViewById(R.id.tv_order_list_child_item_description);
			childViewHodler.mTxtNum = (TextView) convertView.findViewById(R.id.tv_order_list_child_item_nums);
			childViewHodler.mTxtPrice = (TextView) convertView.findViewById(R.id.tv_order_list_child_item_price);
			childViewHodler.mTxtTotal = (TextView) convertView.findViewById(R.id.tv_order_list_child_item_total);
			childViewHodler.mTxtLastnums = (TextView) convertView.findViewById(R.id.tv_order_list_child_item_lastnums);
			childViewHodler.mLinearOther = (LinearLayout) convertView.findViewById(R.id.linear_order_list_child_item_other);
			childViewHodler.mLinearTotal= (LinearLayout) convertView.findViewById(R.id.linear_order_list_child_item_total);
			childViewHodler.mRelativeItem = (RelativeLayout) convertView.findViewById(R.id.relative_order_list_child_item);
			childViewHodler.mBtnCancel = (Button) convertView.findViewById(R.id.btn_order_list_child_item_cancel);
			childViewHodler.mBtnDelete = (Button) convertView.findViewById(R.id.btn_order_list_child_item_delete);
			childViewHodler.mBtnPay = (Button) convertView.findViewById(R.id.btn_order_list_child_item_pay);
			childViewHodler.mBtnComment= (Button) convertView.findViewById(R.id.btn_order_list_child_item_comment);
			childViewHodler.mBtnComplete = (Button) convertView.findViewById(R.id.btn_order_list_child_item_complete);
			childViewHodler.mBtnWeiQuan = (Button) convertView.findViewById(R.id.btn_order_list_child_item_weiquan);
			childViewHodler.mBtnWeiQuanDetail = (Button) convertView.findViewById(R.id.btn_order_list_child_item_weiquan_detail);
			childViewHodler.mBtnCommentComplete = (Button) convertView.findViewById(R.id.btn_order_list_child_item_comment_complete);
			convertView.setTag(childViewHodler);
		}else{
			childViewHodler = (ChildViewHodler) convertView.getTag();
		}
		// Reapplied on every bind, so recycled rows always get the shared square size and crop.
		childViewHodler.mImageThumb.setLayoutParams(lp);
		childViewHodler.mImageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image loader loads goods_thumb asynchronously into the view using the options built
		// in the constructor.
		ImageLoader.getInstance().displayImage(mList.get(groupPosition).goods_list.get(childPosition).goods_thumb, childViewHodler.mImageThumb, options);
		childViewHodler.mTxtTitle.setText(mList.get(groupPosition).goods_list.get(childPosition).goods_name);
		childViewHodler.mTxtDescription.setText(mList.get(groupPosition).goods_list.get(childPosition).description);
		childViewHodler.mTxtPrice.setText("￥"+mList.get(groupPosition).goods_list.get(childPosition).price);
		
		// nums must be an integer string; anything else throws NumberFormatException out of
		// getView.
		int goodsnum = Integer.parseInt(mList.get(groupPosition).goods_list.get(childPosition).nums);
		String goodstotal = mList.get(groupPosition).totalprice;
		String shipprice = mList.get(groupPosition).ship_price;
		// A missing or unparsable other_price is caught and leaves otherprice at 0, so the row
		// shows the no-refund text.
		float otherprice = 0;
		try {
			otherprice = Float.parseFloat(mList.get(groupPosition).other_price);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("other_price", otherprice+"--");
		// Zero shows count, total and shipping. A positive value adds the refunded amount, printed
		// as a float; for example, other_price "5" appears as ￥5.0. A negative value leaves the
		// text the recycled view had before.
		if(otherprice == 0){
			childViewHodler.mTxtTotal.setText(String.format(mContext.getResources().getString(R.string.balance_tip2), goodsnum,goodstotal) + "（含运费：￥"+shipprice+"）" );
		}else if(otherprice>0){
			childViewHodler.mTxtTotal.setText(String.format(mContext.getResources().getString(R.string.balance_tip2), goodsnum,goodstotal) + "（已退款：￥"+otherprice+"\t\t含运费：￥"+shipprice+"）" );
		}
		// Concatenating with "" turns a null totalprice into the string "null" before conversion;
		// the tag carries the converted total alongside the displayed text.
		childViewHodler.mTxtTotal.setTag(Global.currencyConvert(goodstotal+""));
		childViewHodler.mTxtLastnums.setVisibility(View.GONE);
		
		// Only the order's last goods row shows the total block and the second split image;
		// earlier rows show the first split image, so the order's summary appears once, under its
		// final item.
		final int lastIndex = mList.get(groupPosition).goods_list.size()-1;
		if(childPosition == lastIndex){
			childViewHodler.mLinearTotal.setVisibility(View.VISIBLE);
			childViewHodler.mImageSplit1.setVisibility(View.GONE);
			childViewHodler.mImageSplit2.setVisibility(View.VISIBLE);
		}else{
			childViewHodler.mLinearTotal.setVisibility(View.GONE);
			childViewHodler.mImageSplit1.setVisibility(View.VISIBLE);
			childViewHodler.mImageSplit2.setVisibility(View.GONE);
		}
		// buy_type 1 shows the count with danwei1, 2 with danwei2; any other value, as with the
		// group's icon, counts as 2.
		int type = "1".equals(mList.get(groupPosition).buy_type) ? 1 : 2;
		if(type == 1){//鲜菜
			// Both branches make price and total visible; they differ only in which unit field
			// follows the count, for example "x" plus nums "3" plus the unit string.
			childViewHodler.mTxtPrice.setVisibility(View.VISIBLE);
			childViewHodler.mTxtTotal.setVisibility(View.VISIBLE);
			childViewHodler.mTxtNum.setText("x"+mList.get(groupPosition).goods_list.get(childPosition).nums +mList.get(groupPosition).goods_list.get(childPosition).danwei1);
		}else if(type == 2){//仓位
			childViewHodler.mTxtPrice.setVisibility(View.VISIBLE);
			childViewHodler.mTxtTotal.setVisibility(View.VISIBLE);
			childViewHodler.mTxtNum.setText("x"+mList.get(groupPosition).goods_list.get(childPosition).nums +mList.get(groupPosition).goods_list.get(childPosition).danwei2);
		}
		
		// status must be an integer string, or parseInt throws here.
		int status = Integer.parseInt(mList.get(groupPosition).status);
		// Status to buttons: -1 delete; 0 cancel and pay; 1 cancel; 2 complete and WeiQuan; 3
		// comment; 4 delete and comment-complete; 5 complete and WeiQuan detail; 6 comment and
		// WeiQuan detail. Every listed case sets all eight buttons, so nothing carries over from a
		// recycled row.
		switch (status) {
		case -1:
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.VISIBLE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 0:
			childViewHodler.mBtnCancel.setVisibility(View.VISIBLE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.VISIBLE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 1:

			childViewHodler.mBtnCancel.setVisibility(View.VISIBLE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 2:
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.VISIBLE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.VISIBLE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 3:
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.VISIBLE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 4:
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.VISIBLE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.GONE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.VISIBLE);
			break;
		case 5:
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.GONE);
			childViewHodler.mBtnComplete.setVisibility(View.VISIBLE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.VISIBLE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;
		case 6:
			childViewHodler.mBtnCancel.setVisibility(View.GONE);
			childViewHodler.mBtnDelete.setVisibility(View.GONE);
			childViewHodler.mBtnPay.setVisibility(View.GONE);
			childViewHodler.mBtnComment.setVisibility(View.VISIBLE);
			childViewHodler.mBtnComplete.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuan.setVisibility(View.GONE);
			childViewHodler.mBtnWeiQuanDetail.setVisibility(View.VISIBLE);
			childViewHodler.mBtnCommentComplete.setVisibility(View.GONE);
			break;

		// Any other status changes no button visibility.
		default:
			break;
		}
		
		// Listeners are re-set on each bind so a recycled row's buttons capture this row's
		// groupPosition. The order id is read from mList only when the click happens. Operation
		// codes sent: cancel 0, delete 1, comment 3, complete 4, WeiQuan 5, WeiQuan detail 6; the
		// status argument is 0 in each call.
		childViewHodler.mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, 0);
			}
		});
		childViewHodler.mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, 1);
			}
		});
		// Pay bypasses the menu listener and opens PayActivity directly.
		childViewHodler.mBtnPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mContext must be an Activity for the cast below. The result arrives in that
				// Activity's onActivityResult with request code 110, and order_type 2 and order_id
				// tell PayActivity which order to pay.
				Intent mIntent = new Intent(mContext, PayActivity.class);
				mIntent.putExtra("order_type", 2);
				mIntent.putExtra("order_id", mList.get(groupPosition).orderid);
				((Activity)mContext).startActivityForResult(mIntent, 110);
			}
		});
		childViewHodler.mBtnComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, 3);
			}
		});
		childViewHodler.mBtnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, 4);
			}
		});
		childViewHodler.mBtnWeiQuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, 5);
			}
		});
		childViewHodler.mBtnWeiQuanDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, 6);
			}
		});
		
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches the group row's views in the row's tag so rebinding skips findViewById.
	 */
	class GroupViewHodler{
		public TextView mTxtDianPuTitle;
		public TextView mTxtOrderState;
	}
	
	/**
	 * Caches every view of a goods row found once at inflation.
	 */
	class ChildViewHodler{
		public ImageView mImageThumb;
		public ImageView mImageSplit1;
		public ImageView mImageSplit2;
		public TextView mTxtTitle;
		public TextView mTxtDescription;
		public TextView mTxtNum;
		public TextView mTxtPrice;
		public TextView mTxtTotal;
		public TextView mTxtLastnums;
		public LinearLayout mLinearOther;
		public LinearLayout mLinearTotal;
		public RelativeLayout mRelativeItem;
		public Button mBtnCancel;
		public Button mBtnDelete;
		public Button mBtnPay;
		public Button mBtnComment;
		public Button mBtnComplete;
		public Button mBtnWeiQuan;
		public Button mBtnWeiQuanDetail;
		public Button mBtnCommentComplete;
	}
	
	/**
	 * Implemented by the host to carry out the operation codes listed above for the order at
	 * groupPosition.
	 */
	public interface OnClickMenuListener{
		public void clickMenu(int groupPosition, int status, String orderid, int operation);
	}
	
	public void setOnClickMenuListener(OnClickMenuListener onclickmenulistener) {
		this.onclickmenulistener = onclickmenulistener;
	}
	
	OnClickMenuListener onclickmenulistener = null;
	/**
	 * Clicks are silently ignored when no listener has been set.
	 */
	private void clickMenu(int groupPosition, int status, String orderid, int operation) {
		if(onclickmenulistener!=null)
			onclickmenulistener.clickMenu(groupPosition, status, orderid, operation);
	}

	float startX = 0.0f;
	float startY = 0.0f;
	float endX = 0.0f;
	float endY = 0.0f;
	float dx=0.0f;
	float dy =0.0f;

	
	//确认后执行对应操作
	private void dialogAlert(String message, final int groupPosition, final int operation){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		dialog.setMessage(message);
		
		dialog.setTitle("提示");
		dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				clickMenu(groupPosition, 0, mList.get(groupPosition).orderid, operation);
			}
		});
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				
			}
		});
		
		dialog.create().show();		
	}
}
