/*
 * Lists coupons with their use type and a ￥ price, counting and binding from its own mList instead
 * of the ArrayAdapter's array. Rows are recycled through a holder tag, and each row view's id is
 * set to the coupon's discount_id.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.CouPonListData;

import java.util.ArrayList;

public class CouponAdapter extends ArrayAdapter<CouPonListData.CouPonData> {
	Context mContext;
	ArrayList<CouPonListData.CouPonData> mList = new ArrayList<CouPonListData.CouPonData>();
	ViewHodler viewHodler;

	class ViewHodler {
		TextView mTxtTitle;
		TextView mTxtPrice;
	}

	/**
	 * resource goes only to the superclass; getView inflates its own layout.
	 */
	public CouponAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
	}

	public void setList(ArrayList<CouPonListData.CouPonData> couPonDatas) {
		this.mList = couPonDatas;
	}

	public ArrayList<CouPonListData.CouPonData> getList() {
		return this.mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHodler = new ViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_coupon_item, null);
			viewHodler.mTxtTitle = (TextView) convertView.findViewById(R.id.tv_coupon_item_title);
			viewHodler.mTxtPrice = (TextView) convertView.findViewById(R.id.tv_coupon_item_price);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}
		viewHodler.mTxtTitle.setText(mList.get(position).usetype);
		viewHodler.mTxtPrice.setText("￥"+mList.get(position).price);
		// discount_id must parse as an int, or NumberFormatException is thrown; a value of 15
		// makes the row's id 15.
		convertView.setId(Integer.parseInt(mList.get(position).discount_id));
		return convertView;
	}

}
