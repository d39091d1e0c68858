/*
 * Shows shops as the groups of an expandable list and each shop's goods as that group's children,
 * all read from the list handed in through setList. Every count, item and row lookup indexes mList
 * when it is called, so positions must be in range for the list as it stands at that moment. Row
 * views are found once per inflated view and cached in the view tag through the holder classes.
 * Each bind writes every changing field again, so a reused row shows the current item. Tapping a
 * shop title opens its page in WebActivity, and tapping the location area opens
 * LocationGPSActivity with the shop's coordinates.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.LocationGPSActivity;
import com.dalnoren.mantun.activity.WebActivity;
import com.dalnoren.mantun.data.DianPuListData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

//继承树形列表适配器
public class DianPuListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Holds the very reference passed to setList, not a copy, so changes the caller makes to that
	 * list appear on the next notifyDataSetChanged.
	 */
	ArrayList<DianPuListData.ShopListData> mList = new ArrayList<DianPuListData.ShopListData>();
	Context mContext;
	public com.nostra13.universalimageloader.core.DisplayImageOptions options ;
	
	/**
	 * These holder slots are shared by all calls; getGroupView and getChildView reassign them
	 * before each use, so they carry no row state from one call to the next.
	 */
	GroupViewHodler groupViewHodler;
	ChildViewHodler childViewHodler;
	
	RelativeLayout.LayoutParams lp = null;
	
	public DianPuListAdapter(Context context){
		mContext = context;
		
		options = new DisplayImageOptionsUtils().init();
		
		lp = new RelativeLayout.LayoutParams(Global.screenWidth / 4, Global.screenWidth / 4);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp.leftMargin = Global.dipTopx(mContext, 5);
	}
	
	//设置和获取外部定义的数据
	public void setList(ArrayList<DianPuListData.ShopListData> list){
		mList = list;
	}
	public ArrayList<DianPuListData.ShopListData> getList(){
		return mList;
	}

	//清空当前显示的数据
	public void clear(){
		// Empties the same list object that was given to setList, so the caller's list is emptied
		// too; a null list is left alone and no refresh is requested.
		if(mList != null){
			mList.clear();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getGroupCount() {
		return mList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each shop needs a non-null goods list; an empty one gives a group that expands to no
		// children.
		return mList.get(groupPosition).goods.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mList.get(groupPosition).goods.get(childPosition);
	}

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
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null){
			groupViewHodler = new GroupViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_order_list_group_item, null);
			groupViewHodler.mTxtDianPuTitle = (TextView) convertView.findViewById(R.id.tv_order_list_group_item_title);
			groupViewHodler.mTxtDistance = (TextView) convertView.findViewById(R.id.tv_order_list_group_item_state);
			// Color and size are set only when the view is first inflated, and recycled views keep
			// them because no bind changes them.
			groupViewHodler.mTxtDistance.setTextColor(mContext.getResources().getColor(R.color.smssdk_gray));
			groupViewHodler.mTxtDistance.setTextSize(12);
			groupViewHodler.mImageIcon = (ImageView) convertView.findViewById(R.id.image_order_list_group_item_icon);
			groupViewHodler.mImageSplit = (ImageView) convertView.findViewById(R.id.image_ooder_list_group_split);
			groupViewHodler.mLinearToGps = (LinearLayout) convertView.findViewById(R.id.linear_order_list_group_item_to_gps);
			convertView.setTag(groupViewHodler);
		}else{
			groupViewHodler = (GroupViewHodler) convertView.getTag();
		}
		groupViewHodler.mTxtDianPuTitle.setText(mList.get(groupPosition).shopname);
		// The distance is printed as it is stored, followed by km; for example, a distance of 1.2
		// shows as 1.2km.
		groupViewHodler.mTxtDistance.setText(mList.get(groupPosition).distance + "km");
		
		Drawable drawable = mContext.getResources().getDrawable(R.drawable.pic_shoppingcart_icon);
		if(drawable != null){
			// setCompoundDrawables draws with the bounds already on the drawable, so they are set
			// here to its minimum width and height first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			groupViewHodler.mTxtDianPuTitle.setCompoundDrawables(drawable, null, null, null);
			groupViewHodler.mTxtDianPuTitle.setCompoundDrawablePadding(Global.dipTopx(mContext, 10));
		}

		// The divider above a shop is hidden only for the first group; both branches set
		// visibility because a recycled row may come from any position.
		if(groupPosition != 0){
			groupViewHodler.mImageSplit.setVisibility(View.VISIBLE);
		}else{
			groupViewHodler.mImageSplit.setVisibility(View.GONE);
		}
		groupViewHodler.mImageIcon.setVisibility(View.VISIBLE);
		
		// 点击店铺标题直接进入店铺主页
		groupViewHodler.mTxtDianPuTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, WebActivity.class);
				i.putExtra("url", getList().get(groupPosition).shopurl);
				mContext.startActivity(i);
			}
		});
		
		// 点击店铺定位图标，前往 GPS 地图
		groupViewHodler.mLinearToGps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, LocationGPSActivity.class);
				i.putExtra("lat", getList().get(groupPosition).lat);
				i.putExtra("lng", getList().get(groupPosition).lng);
				mContext.startActivity(i);
			}
		});
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView == null){
			childViewHodler = new ChildViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_goods_list_item, null);
			childViewHodler.mTxtTitle = (TextView) convertView.findViewById(R.id.tv_goods_list_title);
			childViewHodler.mTxtSubtitle = (TextView) convertView.findViewById(R.id.tv_goods_list_subtitle);
			childViewHodler.mTxtDis = (TextView) convertView.findViewById(R.id.tv_goods_list_dis);
			childViewHodler.mTxtPriceXian = (TextView) convertView.findViewById(R.id.tv_goods_list_price_xian);
			childViewHodler.mTxtPriceCang = (TextView) convertView.findViewById(R.id.tv_goods_list_price_cang);
			childViewHodler.mImageThumb = (ImageView) convertView.findViewById(R.id.image_goods_list_item_thumb);
			childViewHodler.mImageShoppingCart = (ImageView) convertView.findViewById(R.id.image_goods_list_shoppingcart);
			childViewHodler.mImageSplit = (ImageView) convertView.findViewById(R.id.image_goods_list_split);
			childViewHodler.mLinearBaseInfo = (LinearLayout) convertView.findViewById(R.id.linear_goods_list_baseinfo);
			// The background is set once at inflation and is kept when the view is reused.
			childViewHodler.mLinearBaseInfo.setBackgroundColor(mContext.getResources().getColor(R.color.listview_item_bg));
			convertView.setTag(childViewHodler);
		}else{
			childViewHodler = (ChildViewHodler) convertView.getTag();
		}
		childViewHodler.mTxtTitle.setText(mList.get(groupPosition).goods.get(childPosition).title);
		childViewHodler.mTxtSubtitle.setText(mList.get(groupPosition).goods.get(childPosition).description);
		
		// 隐藏商品距离
		childViewHodler.mTxtDis.setVisibility(View.GONE);
		
		//商品价格1判断
		float hasPrice1 = Float.parseFloat(mList.get(groupPosition).goods.get(childPosition).price1);
		// price1 must be a numeric string, because Float.parseFloat throws NumberFormatException
		// otherwise. Zero hides the field; any other value prints the parsed float, so "12" shows
		// as 12.0元/ followed by danwei1.
		if(hasPrice1 == 0){
			childViewHodler.mTxtPriceXian.setVisibility(View.GONE);
		}else{
			childViewHodler.mTxtPriceXian.setVisibility(View.VISIBLE);
			childViewHodler.mTxtPriceXian.setText(hasPrice1 + "元/" + mList.get(groupPosition).goods.get(childPosition).danwei1);
		}
		//商品价格2判断
		float hasPrice2 = Float.parseFloat(mList.get(groupPosition).goods.get(childPosition).price2);
		// price2 and danwei2 follow the same rule in the second price field.
		if(hasPrice2 == 0){
			childViewHodler.mTxtPriceCang.setVisibility(View.GONE);
		}else{
			childViewHodler.mTxtPriceCang.setVisibility(View.VISIBLE);
			childViewHodler.mTxtPriceCang.setText(hasPrice2 + "元/" + mList.get(groupPosition).goods.get(childPosition).danwei2);
		}
		
		ImageLoader.getInstance().displayImage(mList.get(groupPosition).goods.get(childPosition).thumb, childViewHodler.mImageThumb, options);
		
		// The divider under a goods row is hidden only for the last child of its shop; with 3
		// goods, childPosition 2 has none and positions 0 and 1 show it.
		if(childPosition == mList.get(groupPosition).goods.size() - 1){
			childViewHodler.mImageSplit.setVisibility(View.GONE);
		}else{
			childViewHodler.mImageSplit.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches the group row's views so findViewById runs only when a row is inflated.
	 */
	class GroupViewHodler{
		public TextView mTxtDianPuTitle,mTxtDistance;
		public ImageView mImageIcon,mImageSplit;
		public LinearLayout mLinearToGps;
	}
	
	/**
	 * Cached views of one goods row, filled at inflation and read again on every rebind.
	 */
	public class ChildViewHodler{
		//商品标题,子标题,距离,价格1和价格2,缩略图,购物车,分割线
		TextView mTxtTitle,mTxtSubtitle,mTxtDis,mTxtPriceXian,mTxtPriceCang;
		ImageView mImageThumb,mImageShoppingCart,mImageSplit;
		LinearLayout mLinearBaseInfo;
	}
}
