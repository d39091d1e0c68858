/*
 * Shows a profile edit list where each entry is a string split on "-" into a label and a value,
 * with the text "null" shown as empty. Row 0 shows the avatar loaded from mAvatarUrl in a circular
 * image, row 2 shows its value without an arrow, and every other row shows its value with an
 * arrow. updateAvatar and updateOtherInfo change the stored data and then call
 * notifyDataSetChanged to redraw.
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
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.dalnoren.mantun.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;

public class UpdateUserInfoAdapter extends BaseAdapter {
	Context mContext;
	ArrayList<String> mList = new ArrayList<String>();
	String mAddress = "";
	String mAvatarUrl = null;
	int mUpdatePosition = -1;
	ViewHolder viewHolder = null;
	public DisplayImageOptions options;
	
	public UpdateUserInfoAdapter(Context context) {
		mContext = context;
		options = new DisplayImageOptionsUtils().init();
	}
	
	/**
	 * Replaces the list reference without redrawing; the update methods below edit this same list
	 * in place.
	 */
	public void setList(ArrayList<String> list) {
		mList = list;
	}
	
	public void updateAvatar(String avatar_url) {
		mAvatarUrl = avatar_url;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Keeps the label before the first "-" and replaces the rest, so "Name-Old" with content "New"
	 * becomes "Name-New" at the same position.
	 */
	public void updateOtherInfo(int position, String content) {
		mUpdatePosition = position;
		String str = mList.get(position);
		mList.remove(position);
		String[] temp = str.split("-");
		str = temp[0]+"-"+content;
		mList.add(position, str);
		this.notifyDataSetChanged();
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
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_update_userinfo_item, null);
			viewHolder.mTxtTitle = (TextView)convertView.findViewById(R.id.tv_update_userinfo_item_title);
			viewHolder.mTxtValue = (TextView)convertView.findViewById(R.id.tv_update_userinfo_value);
			viewHolder.mImageThumb = (CircleImageView)convertView.findViewById(R.id.image_update_userinfo_thumb);
			viewHolder.mImageArrow = (ImageView)convertView.findViewById(R.id.image_update_userinfo_arrow);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		// For "Nick-null" the key is "Nick" and the value is empty; with no "-" the whole entry is
		// the key and the value stays empty.
		String[] info = mList.get(position).split("-");
		String key = info[0], value = "";
		try {
			if(info.length > 1) {
				value = info[1];
				if("null".equals(value)) {
					value = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		viewHolder.mTxtTitle.setText(key);
		// Row 0 hides the value text and arrow and shows only the avatar, which the image loader
		// fetches with the options built in the constructor.
		if(position == 0) {
			ImageLoader.getInstance().displayImage(mAvatarUrl, viewHolder.mImageThumb, options);
			viewHolder.mImageThumb.setVisibility(View.VISIBLE);
			viewHolder.mTxtValue.setVisibility(View.GONE);
			viewHolder.mImageArrow.setVisibility(View.GONE);
		} else if(position == 2) {
			viewHolder.mTxtValue.setText(value);
			viewHolder.mImageThumb.setVisibility(View.GONE);
			viewHolder.mTxtValue.setVisibility(View.VISIBLE);
			viewHolder.mImageArrow.setVisibility(View.GONE);
		} else {
			viewHolder.mTxtValue.setText(value);
			viewHolder.mImageThumb.setVisibility(View.GONE);
			viewHolder.mTxtValue.setVisibility(View.VISIBLE);
			viewHolder.mImageArrow.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	 /**
	  * Caches the four row views so a recycled row skips the findViewById calls.
	  */
	 public class ViewHolder implements Serializable {
		public TextView mTxtTitle;
		public TextView mTxtValue;
		public CircleImageView mImageThumb;
		public ImageView mImageArrow;
	}

}
