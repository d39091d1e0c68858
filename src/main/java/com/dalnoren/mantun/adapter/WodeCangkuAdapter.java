/*
 * Binds a list of orders to rows, one row per order. Each row shows the shop name, a thumbnail
 * strip built from the goods' images, and one text line per item with its remaining stock and
 * danwei2 unit. A state label appears only when the order's status is 4. getView reads the list by
 * position and parses numeric strings from it, so non-numeric lastnums or status values throw
 * while rows are drawn. setList and addList do not call notifyDataSetChanged, so callers must call
 * it afterwards; clearList does call it.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderListData;
import com.dalnoren.mantun.view.ThumbView;

import java.util.ArrayList;
import java.util.HashMap;

public class WodeCangkuAdapter extends BaseAdapter {
	public class ViewHolder {
		public ThumbView mThumb = null;
		public TextView mTxtTitle;
		public TextView mTxtGoods;
		public TextView mTxtState;
	}

	Context mContext = null;

	ArrayList<OrderListData.OrderInfo> mList = new ArrayList<OrderListData.OrderInfo>();

	LinearLayout.LayoutParams lp_thumb = null;

	HashMap<Integer, ThumbView> mHMViewCache = new HashMap<Integer, ThumbView>();
	/**
	 * Holder of the row most recently bound, shared across getView calls and overwritten on each
	 * one.
	 */
	ViewHolder viewHolder = null;

	public WodeCangkuAdapter(Context c) {
		mContext = c;
		// Square thumbnail sized once at construction to a quarter of Global.screenWidth on each
		// side; for example, a width of 1080 gives 270 by 270.
		lp_thumb = new LinearLayout.LayoutParams(Global.screenWidth / 4,
				Global.screenWidth / 4);
	}

	public void setList(ArrayList<OrderListData.OrderInfo> list) {
		// Keeps the caller's list by reference, so later changes the caller makes are seen here;
		// passing null makes getCount throw.
		mList = list;
	}

	public void addList(ArrayList<OrderListData.OrderInfo> list) {
		// Does nothing while mList is null; a null argument makes addAll throw.
		if (mList != null)
			mList.addAll(list);
	}

	public ArrayList<OrderListData.OrderInfo> getList() {
		return mList;
	}

	public void clearList() {
		if (mList != null) {
			mList.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the order; callers wanting data should use
		// getList().get(position).
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row inflates the layout and caches its views in a holder stored as the tag; a
		// recycled row reuses that tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.a_wode_cangku_item, null);
			viewHolder.mThumb = (ThumbView) convertView
					.findViewById(R.id.view_wode_cangku_item_thumb);
			viewHolder.mTxtTitle = (TextView) convertView
					.findViewById(R.id.tv_wode_cangku_item_title);
			viewHolder.mTxtGoods = (TextView) convertView
					.findViewById(R.id.tv_wode_cangku_item_goods);
			viewHolder.mTxtState = (TextView) convertView
					.findViewById(R.id.tv_wode_cangku_item_state);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Reapplied on every bind so that recycled rows keep the quarter-screen size.
		viewHolder.mThumb.setLayoutParams(lp_thumb);

		ArrayList<String> list = new ArrayList<String>();
		ArrayList<OrderListData.OrderInfo.GoodsInfoByOrder> templist = mList.get(position).goods_list;
		String goods = "";
		// Items are joined with a newline between them and none after the last. For example, items
		// A (lastnums "3", unit "箱") and B ("1", "瓶") give "A\t\t库存 x 3箱" and "B\t\t库存 x 1瓶" on
		// two lines; an empty or null goods_list leaves the text empty.
		if (templist != null && templist.size() > 0) {
			for (int i = 0; i < templist.size(); i++) {
				list.add(templist.get(i).goods_thumb);
				int num = Integer.parseInt(templist.get(i).lastnums);
				if(i==templist.size()-1)
					goods += templist.get(i).goods_name + "\t\t库存 x " + num + templist.get(i).danwei2;
				else
					goods += templist.get(i).goods_name + "\t\t库存 x " + num
								+ templist.get(i).danwei2 + "\n";
			}
		}
		// Hidden for every other status, so a recycled row never keeps a stale label.
		if (Integer.parseInt(mList.get(position).status) == 4) {
			viewHolder.mTxtState.setVisibility(View.VISIBLE);
			viewHolder.mTxtState.setText(mList.get(position).statusname);
		} else {
			viewHolder.mTxtState.setVisibility(View.GONE);
		}
		viewHolder.mThumb.setImageList(position, list);
		viewHolder.mTxtTitle.setText(mList.get(position).shopname);
		viewHolder.mTxtGoods.setText(goods);

		return convertView;
	}

}
