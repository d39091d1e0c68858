/*
 * Adapts a flat list of goods for a countdown list: each row shows title, description, price per
 * unit and a thumbnail. Each row also restarts a TimerView with the time left from now until the
 * item's endday. Rows are recycled through a tagged view holder, and every bind rebinds all fields
 * and restarts the timer for the item now shown.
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
import com.dalnoren.mantun.utils.DateTime;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.dalnoren.mantun.view.TimerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class QiangXianAdapter extends BaseAdapter{
	/**
	 * Starts as an empty list, so getCount returns 0 before setList; setList then replaces it with
	 * the caller's list without notifying.
	 */
	ArrayList<GoodsListData.GoodsListItemData> mList = new ArrayList<GoodsListData.GoodsListItemData>();
	ViewHodler viewHodler;
	Context mContext;
	public DisplayImageOptions options; 
	int mIsHide = 1;
	public QiangXianAdapter(Context mContext) {
		super();
		this.mContext  = mContext;
		options = new DisplayImageOptionsUtils().init();
	}
	public void setList(ArrayList<GoodsListData.GoodsListItemData> mList) {
		this.mList = mList;
	}
	public ArrayList<GoodsListData.GoodsListItemData> getList(){
		return mList;
	}
	/**
	 * Clears the shared list in place, so the caller's reference empties as well, then refreshes
	 * the view.
	 */
	public void clearList(){
		if(mList!= null){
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_qiangxian_item, null);
			viewHodler.mTimeView = (TimerView) convertView.findViewById(R.id.tv_qiangxian_item_time);
			viewHodler.mTxtTitle = (TextView) convertView.findViewById(R.id.tv_qiangxian_item_title);
			viewHodler.mTxtSubtitle = (TextView) convertView.findViewById(R.id.tv_qiangxian_item_subtitle);
			viewHodler.mTxtPrice = (TextView) convertView.findViewById(R.id.tv_qiangxian_item_price);
			viewHodler.mImageThumb = (ImageView) convertView.findViewById(R.id.image_qiangxian_item_thumb);
			convertView.setTag(viewHodler);
		}else{
			viewHodler = (ViewHodler) convertView.getTag();
		}
		viewHodler.mTxtTitle.setText(mList.get(position).title);
		viewHodler.mTxtSubtitle.setText(mList.get(position).description);
		// Price is followed by "元/" and the unit; for example, price "3" with a unit string u
		// shows "3元/u".
		viewHodler.mTxtPrice.setText(mList.get(position).price+"元/"+ mList.get(position).danwei);
		ImageLoader.getInstance().displayImage(mList.get(position).thumb, viewHodler.mImageThumb, options);
		// The remaining time is computed by DateTime.getDistanceTimes from the current time to the
		// item's endday. It is recomputed on every bind, so a recycled TimerView restarts from
		// this item's deadline rather than continuing the previous one.
		long reduceTime = DateTime.getDistanceTimes(DateTime.getCurrentTime(), mList.get(position).endday);
		viewHodler.mTimeView.reStart(reduceTime);
		
		return convertView;
	}
	
	/**
	 * Holds the row's views found once at inflation and stored in the row's tag.
	 */
	public class ViewHodler{
		ImageView mImageThumb;
		TextView mTxtTitle;
		TextView mTxtSubtitle;
		TextView mTxtPrice;
		TimerView mTimeView;
	}

}
