/*
 * List adapter for first-level categories that shows each name. mSelectItem picks the highlighted
 * row and starts at 0, so the first row begins selected; setSelectItem changes it and redraws.
 * setList only swaps the reference without notifying, so callers must refresh afterwards.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.CategoryListData;

import java.util.ArrayList;

/**
 * First-level categories by name; the selected row is white with green text, the others grey.
 */
public class CategoryOneAdapter extends BaseAdapter {
	ArrayList<CategoryListData.Category> mList = new ArrayList<CategoryListData.Category>();
	Context mContext;
	ViewHodler viewHodler;
	int mSelectItem = 0;
	class ViewHodler {
		public TextView mTxtName;
	}

	public CategoryOneAdapter(Context context) {
		this.mContext = context;
	}

	public void setList(ArrayList<CategoryListData.Category> list) {
		this.mList = list;
	}

	public ArrayList<CategoryListData.Category> getList() {
		return this.mList;
	}

	public void setSelectItem(int position) {
		mSelectItem = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Category; read the item through getList().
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_baselist_item, null);
			viewHodler.mTxtName = (TextView) convertView.findViewById(R.id.tv_baselist_name);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}
		viewHodler.mTxtName.setText(mList.get(position).name);
		// Background and text colour are set on every bind, in both states, so a recycled row
		// never keeps an old highlight.
		boolean selected = position == mSelectItem;
		convertView.setBackgroundColor(selected ? Color.WHITE : Color.parseColor("#F2F2F2"));
		viewHodler.mTxtName.setTextColor(Color.parseColor(selected ? "#3CB371" : "#333333"));
		return convertView;
	}
}
