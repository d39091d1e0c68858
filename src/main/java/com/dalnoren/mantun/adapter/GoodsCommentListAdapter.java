/*
 * Shows one comment per row, with avatar, user name, star rating, post time and text, read from
 * the list given to setList. Row views are cached in the view tag, so each bind only rewrites the
 * fields.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.CommentListData;
import com.dalnoren.mantun.utils.DateTime;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

//评论列表
public class GoodsCommentListAdapter extends BaseAdapter {
	ArrayList<CommentListData.CommentItem> mList = new ArrayList<CommentListData.CommentItem>();
	Context mContext;
	public DisplayImageOptions options ;
	
	ViewHodler viewHodler = null;
	
	public GoodsCommentListAdapter(Context context){
		mContext = context;
		options = new DisplayImageOptionsUtils().init();
	}

	public void setList(ArrayList<CommentListData.CommentItem> list){
		mList = list;
	}
	public ArrayList<CommentListData.CommentItem> getList(){
		return mList;
	}
	public void clearList(){
		// Empties the caller's own list object and refreshes; nothing happens when the list is
		// null.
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_goods_comment_item, null);
			viewHodler.mImageAvatar = (ImageView) convertView.findViewById(R.id.image_goods_comment_item_avatar);
			viewHodler.mTxtUsername = (TextView) convertView.findViewById(R.id.tv_goods_comment_item_username);
			viewHodler.mTxtDatetime = (TextView) convertView.findViewById(R.id.tv_goods_comment_item_datetime);
			viewHodler.mTxtContent = (TextView) convertView.findViewById(R.id.tv_goods_comment_item_content);
			viewHodler.mRatingStar = (RatingBar) convertView.findViewById(R.id.rb_goods_comment_item_star);
			convertView.setTag(viewHodler);
		}else{
			viewHodler = (ViewHodler) convertView.getTag();
		}
		ImageLoader.getInstance().displayImage(mList.get(position).avatar, viewHodler.mImageAvatar, options);
		viewHodler.mTxtUsername.setText(mList.get(position).username);
		// score must be an integer string, since Integer.parseInt throws NumberFormatException on
		// a value like 4.5; the parsed number is used directly as the star count.
		viewHodler.mRatingStar.setRating(Integer.parseInt(mList.get(position).score));
		
		// addtime is read as seconds and multiplied by 1000 as a long to get milliseconds; for
		// example, 1500000000 becomes 1500000000000.
		long datetime = Long.parseLong(mList.get(position).addtime) * 1000;
		// Formatted with a two-digit year, then month, day and 24-hour time.
		viewHodler.mTxtDatetime.setText(DateTime.getDateFormated("yy-MM-dd HH:mm:ss", datetime));
		
		viewHodler.mTxtContent.setText(mList.get(position).content);
		return convertView;
	}

	/**
	 * Holds the comment row's views so that lookups happen only at inflation.
	 */
	public class ViewHodler{
		//评论列表
		public TextView mTxtUsername,mTxtDatetime,mTxtContent;
		public ImageView mImageAvatar;
		public RatingBar mRatingStar;
	}
}
