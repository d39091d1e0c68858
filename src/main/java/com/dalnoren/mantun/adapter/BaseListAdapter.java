/*
 * Lists area names, one text row per area, and recycles row views through a holder stored as the
 * row's tag. Each name view also carries its area's areaid as a tag, so code that gets the row
 * view can read the id without going back to the list.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.LocationAreaData;

import java.util.ArrayList;

public class BaseListAdapter extends BaseAdapter {
	ArrayList<LocationAreaData.Area> mList = new ArrayList<LocationAreaData.Area>();
	Context mContext;
	/**
	 * A shared field that is reassigned on every getView; it holds only the holder of the row
	 * being bound.
	 */
	ViewHodler viewHodler;
	class ViewHodler {
		public TextView mTxtName ;
	}
	
	public BaseListAdapter(Context context) {
		this.mContext=context;
	}
	
	public void setList(ArrayList<LocationAreaData.Area> list) {
		this.mList = list;
	}
	
	public ArrayList<LocationAreaData.Area> getList() {
		return this.mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the area.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHodler = new ViewHodler();
			 convertView = LayoutInflater.from(mContext).inflate(
					R.layout.a_baselist_item, null);
			viewHodler.mTxtName = (TextView) convertView.findViewById(R.id.tv_baselist_name);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}
		viewHodler.mTxtName.setTag(mList.get(position).areaid);
		viewHodler.mTxtName.setText(mList.get(position).name);
		return convertView;
	}
	

}
