/*
 * Binds the user's comments to list rows, showing for each its title, its addtime as a formatted
 * date and time, its content, and its score as stars. The list starts empty and is replaced by
 * setList without notifying. clearList empties it and refreshes the view.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.WodeCommentData;
import com.dalnoren.mantun.utils.DateTime;

import java.util.ArrayList;

public class WodeCommentAdapter extends BaseAdapter {

	private class ViewHodler {
		TextView mTxtTitle;
		TextView mTxtDatetime;
		TextView mTxtContent;
		RatingBar mRatBar;
	}

	/**
	 * Holder of the row most recently bound, overwritten on each getView call.
	 */
	ViewHodler viewHodler;

	ArrayList<WodeCommentData.WodeCommentItem> mList = new ArrayList<WodeCommentData.WodeCommentItem>();
	Context mContext;

	public WodeCommentAdapter(Context c) {
		mContext = c;
	}

	/**
	 * Stores the reference without calling notifyDataSetChanged; a null list makes getCount throw.
	 */
	public void setList(ArrayList<WodeCommentData.WodeCommentItem> list) {
		mList = list;
	}

	/**
	 * Refreshes only when a list is present; with a null list nothing happens.
	 */
	public void clearList() {
		if (mList != null) {
			mList.clear();
			this.notifyDataSetChanged();
		}
	}

	public ArrayList<WodeCommentData.WodeCommentItem> getList() {
		return mList;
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

		// Inflates and caches the row's views in a tagged holder on the first use; recycled rows
		// read it back from the tag.
		if (convertView == null) {
			viewHodler = new ViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.a_wode_comment_item, null);
			viewHodler.mTxtTitle = (TextView) convertView
					.findViewById(R.id.tv_wode_comment_item_title);
			viewHodler.mTxtDatetime = (TextView) convertView
					.findViewById(R.id.tv_wode_comment_item_datetime);
			viewHodler.mTxtContent = (TextView) convertView
					.findViewById(R.id.tv_wode_comment_item_content);
			viewHodler.mRatBar = (RatingBar) convertView
					.findViewById(R.id.rb_wode_comment_item_star);
			convertView.setTag(viewHodler);

		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}

		viewHodler.mTxtTitle.setText(mList.get(position).title);
		// addtime holds seconds and is scaled to milliseconds for formatting, so "1" becomes 1000;
		// a non-numeric value throws.
		long time = Long.parseLong(mList.get(position).addtime) * 1000;
		viewHodler.mTxtDatetime.setText(DateTime.getDateFormated(
				"yyyy-MM-dd HH:mm:ss", time));
		viewHodler.mTxtContent.setText(mList.get(position).content);
		// A score that is not a whole number, such as "4.5", throws; otherwise it sets that many
		// whole stars.
		int num = Integer.parseInt(mList.get(position).score);
		// Writes to the log at error level on every bind.
		Log.e("num", num + "--");
		viewHodler.mRatBar.setRating(num);
		return convertView;
	}

}
