/*
 * Grid adapter for second-level categories: each cell loads its thumb through the shared
 * ImageLoader and shows the name. The list is held by reference, so setList does not redraw, and
 * clearList empties the caller's own list before redrawing.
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
import com.dalnoren.mantun.data.CategoryListData;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Second-level category grid: picture and name per cell.
 */
public class CategoryTwoAdapter extends BaseAdapter {
	ArrayList<CategoryListData.Category> mList = new ArrayList<CategoryListData.Category>();
	Context mContext;
	ViewHodler viewHodler;
	public DisplayImageOptions options;
	class ViewHodler {
		public ImageView mImageThumb;
		public TextView mTxtName;
	}

	public CategoryTwoAdapter(Context context) {
		this.mContext = context;
		// The display options are built once per adapter and reused for every cell.
		options = new DisplayImageOptionsUtils().init();
	}

	public void setList(ArrayList<CategoryListData.Category> list) {
		this.mList = list;
	}

	public ArrayList<CategoryListData.Category> getList() {
		return this.mList;
	}

	public void clearList() {
		mList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position; the Category itself comes from getList().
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_two_category_item, null);
			viewHodler.mImageThumb = (ImageView) convertView.findViewById(R.id.image_two_category_thumb);
			viewHodler.mTxtName = (TextView) convertView.findViewById(R.id.tv_two_category_name);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}
		// An image request is made on every bind, so a recycled cell is given the picture for its
		// new position.
		ImageLoader.getInstance().displayImage(mList.get(position).thumb, viewHodler.mImageThumb, options);
		viewHodler.mTxtName.setText(mList.get(position).name);
		return convertView;
	}
}
