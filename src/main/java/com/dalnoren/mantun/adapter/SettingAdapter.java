/*
 * Supplies the rows of a settings list: each row's title is taken from the string list given to
 * setList, and its position alone decides which extra widget appears beside it. Positions 0 to 3
 * show an arrow, position 5 shows the app version read through Global, and every other position
 * hides all extras. Inflated rows are reused through a ViewHolder kept as the view's tag.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<String> mList = new ArrayList<String>();
	boolean mWeixinBinding = false;
	boolean mWeiboBinding = false;
	/**
	 * Holds only the holder of the row currently being bound; getView overwrites it on every call.
	 */
	ViewHolder viewHolder = null;
	
	public SettingAdapter(Context context) {
		mContext = context;
	}
	
	/**
	 * Replaces the list reference without notifying the list view, so callers must call
	 * notifyDataSetChanged for the change to show.
	 */
	public void setList(ArrayList<String> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the title string.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates and looks up the child views only when there is no recycled row to reuse.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_setting_item, null);
			viewHolder.mTxtTitle = (TextView)convertView.findViewById(R.id.tv_setting_item_title);
			viewHolder.mLinearArrow = (LinearLayout)convertView.findViewById(R.id.linear_setting_item_arrow);
			viewHolder.mTxtBinding = (TextView)convertView.findViewById(R.id.tv_setting_item_binding);
			viewHolder.mTxtVersion = (TextView)convertView.findViewById(R.id.tv_setting_item_version);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.mTxtTitle.setText(mList.get(position));
		// Every branch sets all three visibilities because a recycled row keeps whatever the
		// previous position left visible.
		if(position == 0 || position == 1 || position == 2 || position == 3) {
			viewHolder.mLinearArrow.setVisibility(View.VISIBLE);
			viewHolder.mTxtBinding.setVisibility(View.GONE);
			viewHolder.mTxtVersion.setVisibility(View.GONE);
		} else if(position == 5) {
			viewHolder.mLinearArrow.setVisibility(View.GONE);
			viewHolder.mTxtBinding.setVisibility(View.GONE);
			viewHolder.mTxtVersion.setVisibility(View.VISIBLE);
			viewHolder.mTxtVersion.setText(Global.getAppVersion(mContext));
		} else {
			viewHolder.mLinearArrow.setVisibility(View.GONE);
			viewHolder.mTxtBinding.setVisibility(View.GONE);
			viewHolder.mTxtVersion.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class ViewHolder {
		public TextView mTxtTitle;
		public LinearLayout mLinearArrow;
		public TextView mTxtBinding;
		public TextView mTxtVersion;
	}

}
