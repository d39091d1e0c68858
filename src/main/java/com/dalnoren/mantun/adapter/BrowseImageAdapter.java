/*
 * Shows a list of image locations as full-size centered images, loading each through Universal
 * Image Loader with shared display options. Rows are recycled through a holder kept as the row's
 * tag. Every bind reapplies one shared layout-parameter object and starts a new load for the row's
 * URL.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BrowseImageAdapter extends BaseAdapter {
	ArrayList<String> mList = new ArrayList<String>();
	/**
	 * One instance, which fills the parent and is centered, is set on every row's image.
	 */
	RelativeLayout.LayoutParams lp = null;
	Context mContext;
	public DisplayImageOptions options;
	ViewHolder viewHolder = null;

	public BrowseImageAdapter(Context context) {
		this.mContext = context;
		this.options = new DisplayImageOptionsUtils().init();
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

	}

	/**
	 * Stores the caller's list; nothing is refreshed here.
	 */
	public void setList(ArrayList<String> list) {
		this.mList = list;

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
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_browse_image, null);
			viewHolder.mImage = (ImageView) convertView.findViewById(R.id.img_browse_image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.mImage.setLayoutParams(lp);
		String url = mList.get(position);
		if (url.contains("http:") || url.contains("https:")) {
			ImageLoader.getInstance().displayImage(url, viewHolder.mImage, options);
		} else {
			ImageLoader.getInstance().displayImage("file://" + url, viewHolder.mImage, options);
		}

		return convertView;
	}

	class ViewHolder {
		ImageView mImage = null;
	}
}
