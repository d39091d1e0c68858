/*
 * Shows a list of banner images, each sized to the full screen width and a quarter of the screen
 * height, and starts an entry animation on each row as it is bound. The animation state fields
 * persist across getView calls. They are passed to AnimationBuilde together with the parent list
 * and the row view.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BannerListData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.utils.AnimationBuilde;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nineoldandroids.animation.AnimatorSet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HomeAdapter extends BaseAdapter {
	/**
	 * Starts as null, so setList must be called before the adapter is shown, because getCount
	 * reads its size.
	 */
	ArrayList<BannerListData.Banner> mList;
	Context mContext;
	public DisplayImageOptions options ;
	
	LinearLayout.LayoutParams lp = null;
	ViewHodler viewHodler;
	
	// 列表项入场动画的状态
    private int mFirstAnimatedPosition = -1;
    private long mAnimationStartMillis = -1;
    /**
     * Updated after each animation starts, so during a bind it holds the position bound just
     * before (0 before any bind).
     */
    private int mLastAnimatedPosition;
	
	public HomeAdapter(Context context){
		mContext = context;
		
		options = new DisplayImageOptionsUtils().init();
		
		// A 1080x1920 screen, for example, gives images 1080 wide and 480 high with a 5dp gap
		// above; screen size is read only once, here.
		lp = new LinearLayout.LayoutParams(Global.screenWidth, Global.screenHeight / 4);
		lp.topMargin = Global.dipTopx(mContext, 5);
	}
	
	//设置和获取外部定义的数据
	public void setList(ArrayList<BannerListData.Banner> list){
		mList = list;
	}
	public ArrayList<BannerListData.Banner> getList(){
		return mList;
	}
	
	//清空当前显示的数据
	public void clear(){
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_home_item, null);
			viewHodler.mImage = (ImageView) convertView.findViewById(R.id.image_home_item);
			viewHodler.mImage.setLayoutParams(lp);
			convertView.setTag(viewHodler);
		}else{
			viewHodler = (ViewHodler) convertView.getTag();
		}
		
		// Rebuilds the options if the public field was set to null from outside.
		if(options == null)
			options = new DisplayImageOptionsUtils().init();
		ImageLoader.getInstance().displayImage(mList.get(position).thumb, viewHodler.mImage, options);
		
		// 列表项入场动画
        if (mFirstAnimatedPosition == -1) {
            // Keeps the position of the first row ever bound; later binds leave it unchanged.
            mFirstAnimatedPosition = position;
        }

        // parent is cast to ListView, so this adapter must back a ListView or a ClassCastException
        // follows; a new animator set is built and started on every bind, including rebinds of
        // recycled rows.
        AnimatorSet animatorSet = AnimationBuilde.buildShowAnimatorList(parent,
                (ListView) parent, convertView, mAnimationStartMillis, mLastAnimatedPosition, mFirstAnimatedPosition);
        animatorSet.start();
        mLastAnimatedPosition = position;
        
		return convertView;
	}
	
	private class ViewHodler{
		public ImageView mImage;
	}
}
