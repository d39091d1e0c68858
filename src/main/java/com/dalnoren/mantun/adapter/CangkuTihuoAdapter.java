/*
 * Shows the goods of a pickup, each with a selection checkbox and a quantity stepper. Row state is
 * kept by position in two maps. setList puts false into mHashSelect for each position, and the
 * first bind of a row puts its minnums into mHashTihuoNums. The minus and plus buttons move a
 * quantity between minnums and lastnums, and editNums writes the new value to the map and to the
 * visible row's views. The caller reads both maps through getSelectList and getNumList.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.CangTiHuoDetailsData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class CangkuTihuoAdapter extends BaseAdapter {
	/**
	 * Null until setList is given a list; getCount reads its size.
	 */
	ArrayList<CangTiHuoDetailsData.TiHuoDetails.GoodsInfoByOrder> mList ;
	ViewHodler viewHodler;
	LinearLayout.LayoutParams lp = null;
	/**
	 * Maps a position to its chosen quantity; a position gets an entry when it is first bound.
	 */
	HashMap<Integer, Integer> mHashTihuoNums = new HashMap<Integer, Integer>();
	/**
	 * Maps a position to whether it is selected. getView needs an entry for every position, which
	 * setList provides, because setChecked unboxes it.
	 */
	HashMap<Integer, Boolean> mHashSelect = new HashMap<Integer, Boolean>();
	public DisplayImageOptions options;
	Context mContext;

	public CangkuTihuoAdapter(Context context) {
		this.mContext = context;
		this.options = new DisplayImageOptionsUtils().init();
		// A square thumbnail a quarter of the screen width, for example 270 px on a 1080 px
		// screen, with a 5 dp left margin.
		lp = new LinearLayout.LayoutParams(Global.screenWidth / 4, Global.screenWidth / 4);
		this.lp.leftMargin = Global.dipTopx(mContext, 5);
	}

	/**
	 * Neither map is cleared. Selection entries 0 to size-1 are reset to false, while higher keys
	 * and every stored quantity stay.
	 */
	public void setList(ArrayList<CangTiHuoDetailsData.TiHuoDetails.GoodsInfoByOrder> list) {
		this.mList = list;
		if(mList != null){
			
			for (int i = 0; i < mList.size(); i++) {
				this.mHashSelect.put(i, false);
			}
		}
	}

	
	public ArrayList<CangTiHuoDetailsData.TiHuoDetails.GoodsInfoByOrder> getList() {
		return this.mList;
	}

	public HashMap<Integer, Boolean> getSelectList() {
		return this.mHashSelect;
	}

	public HashMap<Integer, Integer> getNumList() {
		return this.mHashTihuoNums;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			viewHodler = new ViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_cangku_tihuo_item,
					null);
			viewHodler.mCheck = (CheckBox) convertView.findViewById(R.id.cb_cangku_tihuo_item_subselect);
			viewHodler.mImageThumb = (ImageView) convertView.findViewById(R.id.image_cangku_tihuo_item_thumb);
			viewHodler.mTxtGoodsname = (TextView) convertView.findViewById(R.id.tv_cangku_tihuo_item_goodsname);
			viewHodler.mTxtDescription = (TextView) convertView.findViewById(R.id.tv_cangku_tihuo_item_description);
			viewHodler.mTxtTotal = (TextView) convertView.findViewById(R.id.tv_cangku_tihuo_item_total);
			viewHodler.mTxtSurplus = (TextView) convertView.findViewById(R.id.tv_cangku_tihuo_item_surplus);
			viewHodler.mImageSub = (ImageView) convertView.findViewById(R.id.image_cangku_tihuo_item_sub);
			viewHodler.mImageAdd = (ImageView) convertView.findViewById(R.id.image_cangku_tihuo_item_add);
			viewHodler.mTxtNum = (TextView) convertView.findViewById(R.id.tv_cangku_tihuo_item_num);
			viewHodler.mTxtTip = (TextView) convertView.findViewById(R.id.tv_cangku_tihuo_item_tip);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}

		viewHodler.mImageThumb.setLayoutParams(lp);
		viewHodler.mImageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(mList.get(position).goods_thumb, viewHodler.mImageThumb,options);
		viewHodler.mTxtGoodsname.setText(mList.get(position).goods_name);
		viewHodler.mTxtGoodsname.setTag(mList.get(position).car_id);
		viewHodler.mTxtDescription.setText(mList.get(position).description);
		viewHodler.mTxtTotal.setText("总计：" + mList.get(position).nums + mList.get(position).danwei2);
		viewHodler.mTxtSurplus.setText("剩余：" + mList.get(position).lastnums + mList.get(position).danwei2);
		// minnums must parse as an int, or NumberFormatException is thrown. The first bind sets the
		// stored quantity to minnums; later binds keep the quantity chosen with the buttons.
		int minnums = Integer.parseInt(mList.get(position).minnums);
		if (!mHashTihuoNums.containsKey(position)) {
			mHashTihuoNums.put(position, minnums);
		}

		viewHodler.mTxtTip.setText(mList.get(position).textdesc);
		viewHodler.mTxtNum.setText(mHashTihuoNums.get(position) + mList.get(position).danwei2);
		viewHodler.mTxtNum.setTag(mHashTihuoNums.get(position));
		viewHodler.mImageSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At 1 the count stays 1. Otherwise it drops by one only while above minnums: with
				// minnums 2, a count of 3 becomes 2 and a count of 2 stays.
				int count = mHashTihuoNums.get(position);
				if (count == 1) {
					count = 1;
				} else {
					if (count <= Integer.parseInt(mList.get(position).minnums)) {
						return;
					}
					count -= 1;
				}
				editNums(position, (ListView) parent, count);
			}
		});

		viewHodler.mImageAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A count of 0 cannot grow, and the count never passes lastnums: with lastnums 5,
				// a count of 4 becomes 5 and a count of 5 stays.
				int count = mHashTihuoNums.get(position);
				if (count == 0) {
					return;
				}
				if ((count + 1) > Integer.parseInt(mList.get(position).lastnums)) {
					return;
				}
				count += 1;
				editNums(position, (ListView) parent, count);
			}
		});
		// Only the text 0 disables the checkbox; any other value, including null, enables it.
		if ("0".equals(mList.get(position).canpick)) {
			viewHodler.mCheck.setClickable(false);
			viewHodler.mCheck.setEnabled(false);
		} else {
			viewHodler.mCheck.setClickable(true);
			viewHodler.mCheck.setEnabled(true);

		}
		viewHodler.mCheck.setChecked(mHashSelect.get(position));
		// A click listener is used rather than a checked-change listener, so only user taps are
		// recorded. The setChecked above, run again on each rebind, does not write to the map.
		viewHodler.mCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHashSelect.put(position, ((CheckBox) v).isChecked());
			}
		});

		return convertView;
	}

	/**
	 * 编辑提货数量
	 * 
	 * @param position
	 * @param parent
	 * @param value
	 */
	private void editNums(int position, ListView parent, int value) {
		// Updates the visible row directly instead of calling notifyDataSetChanged.
		if (parent == null) {
			return;
		}
		// The child index is the position minus the first visible position: with row 4 first,
		// position 6 is child 2. The quantity is stored only on this path, so a change for a row
		// above the first visible one is dropped.
		int start = parent.getFirstVisiblePosition();
		if (position >= start) {
			View view = parent.getChildAt(position - start);
			ViewHodler ch = (ViewHodler) view.getTag();
			ch.mTxtNum.setText(value + mList.get(position).danwei2);
			ch.mTxtNum.setTag(value);
			mHashTihuoNums.put(position, value);
		}

	}

	public class ViewHodler {
		public ImageView mImageThumb;
		public TextView mTxtGoodsname;
		public TextView mTxtDescription;
		public TextView mTxtTotal;
		public TextView mTxtSurplus;
		public ImageView mImageSub;
		public ImageView mImageAdd;
		public TextView mTxtNum;
		public TextView mTxtTip;
		public CheckBox mCheck;
	}
}
