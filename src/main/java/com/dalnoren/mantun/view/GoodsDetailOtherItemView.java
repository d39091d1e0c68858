/*
 * A small goods card showing a thumbnail, a title and a price, sized from the screen width.
 * setGoodsDetailData loads the image through Universal Image Loader and fills in the text fields.
 */
package com.dalnoren.mantun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GoodsDetailOtherItemView extends RelativeLayout{

	Context mContext;
	View view;
	ImageView mImageThumb;
	TextView mTxtTitle;
	TextView mTxtXian;
	TextView mTxtCang;
	RelativeLayout.LayoutParams lp = null;
	public DisplayImageOptions options;
	public GoodsDetailOtherItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		options = new DisplayImageOptionsUtils().init();
		// Fixed at construction from Global.screenWidth; a screen 1080 px wide gives a thumbnail
		// of 360 by 270 px.
		lp = new RelativeLayout.LayoutParams(Global.screenWidth/3, Global.screenWidth/4);
		initView();
	}

	private void initView() {
		view = LayoutInflater.from(mContext).inflate(R.layout.a_goods_detail_other_item, GoodsDetailOtherItemView.this);
		mImageThumb = (ImageView) view.findViewById(R.id.image_goods_detail_other_thumb);
		mTxtTitle = (TextView) view.findViewById(R.id.tv_goods_detail_other_title);
		mTxtXian = (TextView) view.findViewById(R.id.tv_goods_detail_other_xian);
		mTxtCang = (TextView) view.findViewById(R.id.tv_goods_detail_other_cang);
		mImageThumb.setLayoutParams(lp);
	}
	
	public void setGoodsDetailData(String thumburl, String title, float price1, float price2){
		ImageLoader.getInstance().displayImage(thumburl, mImageThumb, options);
		mTxtTitle.setText(title);
		// A zero price hides the price line. Otherwise the float is formatted into the text, so 12
		// shows as "￥12.0元".
		if(price1 == 0)
			mTxtXian.setVisibility(View.GONE);
		else
			mTxtXian.setText("￥"+price1+"元");
	}
}
