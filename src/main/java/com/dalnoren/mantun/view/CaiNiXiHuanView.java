/*
 * A recommendation panel with a tip area, a list of goods items and a button that reports a
 * go-home request. setListData rebuilds the list from item data, and each item opens the goods
 * detail screen when tapped. The button forwards to a listener set by setOnToHomeListener.
 */
package com.dalnoren.mantun.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.data.GoodsListData;

import java.util.ArrayList;

public class CaiNiXiHuanView extends RelativeLayout{

	Context mContext;
	View mView;
	LinearLayout mLinearTip;
	LinearLayout mLineatItem;
	Button mBtnToHome;
	public CaiNiXiHuanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(context);
	}
	private void initView(Context context) {
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_cainixihuan, CaiNiXiHuanView.this);
		mLinearTip = (LinearLayout) mView.findViewById(R.id.linear_cainixihuan_tip);
		mLineatItem = (LinearLayout) mView.findViewById(R.id.linear_cainixihuan_item);
		mBtnToHome = (Button) mView.findViewById(R.id.btn_cainixihuan_to_home);
		mBtnToHome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				toHome();
			}
		});
	}
	/**
	 * Uses GONE rather than INVISIBLE, so the hidden tip takes no space.
	 */
	public void showTip(boolean isShow) {
		if(isShow)
			mLinearTip.setVisibility(View.VISIBLE);
		else
			mLinearTip.setVisibility(View.GONE);
	}
	
	/**
	 * Replaces any earlier items. datalist must not be null, and price1 and price2 must parse as
	 * floats, or parseFloat throws.
	 */
	public void setListData(ArrayList<GoodsListData.GoodsListItemData> datalist) {
		if(mLineatItem != null) {
			mLineatItem.removeAllViews();
		}
		for (final GoodsListData.GoodsListItemData itemdata : datalist) {
			GoodsDetailOtherItemView gdoi = new GoodsDetailOtherItemView(mContext, null);
			gdoi.setGoodsDetailData(itemdata.thumb, itemdata.title, Float.parseFloat(itemdata.price1), Float.parseFloat(itemdata.price2));
			gdoi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Passes the item's title and goods_id. The cast below needs the view's
					// context to be an Activity.
					Intent intent = new Intent(mContext, GoodsDetailActivity.class);
					intent.putExtra("title", itemdata.title);
					intent.putExtra("goodsid", itemdata.goods_id);
					((Activity)mContext).startActivity(intent);
				}
			});
			mLineatItem.addView(gdoi);
		}
	}
	
	ToHomeListener tohomelistener;
	public interface ToHomeListener{
		public void tohomelistener();
	}
	public void setOnToHomeListener(ToHomeListener l){
		tohomelistener = l;
	}
	/**
	 * Does nothing until a listener is set.
	 */
	private void toHome() {
		if(tohomelistener != null){
			tohomelistener.tohomelistener();
		}
	}
}
