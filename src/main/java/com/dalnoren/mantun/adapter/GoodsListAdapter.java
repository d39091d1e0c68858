/*
 * Shows a flat list of goods, each row with a title, a description, an optional distance, up to
 * two prices and a thumbnail, read from the list given to setList. hideDis switches the distance
 * field for every row. It only takes effect on the next bind, so rows already on screen need
 * notifyDataSetChanged. Row views are cached in the view tag.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

//商品列表适配器
public class GoodsListAdapter extends BaseAdapter {
	ArrayList<GoodsListData.GoodsListItemData> mList = new ArrayList<GoodsListData.GoodsListItemData>();
	/**
	 * Starts at 1, so distance is shown unless hideDis(0) is called; any nonzero value shows it.
	 */
	int mIsHide = 1; //0:隐藏距离 非0：显示距离
	Context mContext;
	public DisplayImageOptions options ;
	
	ViewHodler viewHodler;
	
	public GoodsListAdapter(Context context){
		mContext = context;
		
		options = new DisplayImageOptionsUtils().init();
	}
	
	//设置和获取外部定义的数据
	public void setList(ArrayList<GoodsListData.GoodsListItemData> list){
		mList = list;
	}
	public ArrayList<GoodsListData.GoodsListItemData> getList(){
		return mList;
	}
	public void hideDis(int isHide ){
		mIsHide = isHide;
	}

	//清除所有的数据
	public void clearList(){
		// Clears the same list object the caller passed in, then refreshes; a null list is
		// skipped.
		if(mList != null){
			mList.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			viewHodler = new ViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_goods_list_item, null);
			viewHodler.mTxtTitle = (TextView) convertView.findViewById(R.id.tv_goods_list_title);
			viewHodler.mTxtSubtitle = (TextView) convertView.findViewById(R.id.tv_goods_list_subtitle);
			viewHodler.mTxtDis = (TextView) convertView.findViewById(R.id.tv_goods_list_dis);
			viewHodler.mTxtPriceXian = (TextView) convertView.findViewById(R.id.tv_goods_list_price_xian);
			viewHodler.mTxtPriceCang = (TextView) convertView.findViewById(R.id.tv_goods_list_price_cang);
			viewHodler.mImageThumb = (ImageView) convertView.findViewById(R.id.image_goods_list_item_thumb);
			viewHodler.mImageShoppingCart = (ImageView) convertView.findViewById(R.id.image_goods_list_shoppingcart);
			convertView.setTag(viewHodler);
		}else{
			viewHodler = (ViewHodler) convertView.getTag();
		}
		
		viewHodler.mTxtTitle.setText(mList.get(position).title);
		viewHodler.mTxtSubtitle.setText(mList.get(position).description);
		// Both branches set visibility because a recycled row may have been hidden by an earlier
		// bind; the distance prints with a km suffix, so 0.8 shows as 0.8km.
		if(mIsHide == 0){
			viewHodler.mTxtDis.setVisibility(View.GONE);
		}else{
			viewHodler.mTxtDis.setVisibility(View.VISIBLE);
			viewHodler.mTxtDis.setText(mList.get(position).distance + "km");
		}
		
		//商品价格1判断
		float hasPrice1 = Float.parseFloat(mList.get(position).price1);
		// price1 must parse as a float or NumberFormatException is thrown. Zero hides the field;
		// otherwise the float is printed, so "12" shows as 12.0元/ followed by danwei1.
		if(hasPrice1 == 0){
			viewHodler.mTxtPriceXian.setVisibility(View.GONE);
		}else{
			viewHodler.mTxtPriceXian.setVisibility(View.VISIBLE);
			viewHodler.mTxtPriceXian.setText(hasPrice1 + "元/" + mList.get(position).danwei1);
		}
		//商品价格2判断
		float hasPrice2 = Float.parseFloat(mList.get(position).price2);
		// price2 and danwei2 use the same zero-hides rule in the second price field.
		if(hasPrice2 == 0){
			viewHodler.mTxtPriceCang.setVisibility(View.GONE);
		}else{	
			viewHodler.mTxtPriceCang.setVisibility(View.VISIBLE);
			viewHodler.mTxtPriceCang.setText(hasPrice2 + "元/" + mList.get(position).danwei2);
		}
		
		ImageLoader.getInstance().displayImage(mList.get(position).thumb, viewHodler.mImageThumb, options);
		return convertView;
	}

	/**
	 * Caches a goods row's views so findViewById runs only when a row is inflated.
	 */
	public class ViewHodler{
		//商品标题,子标题,距离,价格1和价格2,缩略图,购物车
		TextView mTxtTitle,mTxtSubtitle,mTxtDis,mTxtPriceXian,mTxtPriceCang;
		ImageView mImageThumb,mImageShoppingCart;
	}
}
