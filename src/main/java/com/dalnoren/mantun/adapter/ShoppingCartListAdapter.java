/*
 * Binds a two-level shopping cart: groups are shops and children are the entries of each shop's
 * goods_list. Selection lives in two position-keyed maps, mHashGroupMap for shop headers and
 * mHashGroupSelectMap for each shop's goods, and setGroupList resets both to false. A checkbox tap
 * updates the maps, re-binds the affected visible rows by computing their flat index in the
 * ExpandableListView, and then passes the goods map to the SelectItemListener. The plus and minus
 * buttons write a new count into the data, re-bind the row and post the count with the item's
 * car_id, and the reply goes to mHandlerUpdatecar.
 */
package com.dalnoren.mantun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.ShoppingCartListData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShoppingCartListAdapter extends BaseExpandableListAdapter {
	Context mContext;
	ArrayList<ShoppingCartListData.ShoppingCartData> mListGroup;
	/**
	 * One shared square size for every goods thumbnail, a quarter of the screen width with a 5dp
	 * left margin; for example a 1080px wide screen gives 270 by 270.
	 */
	LinearLayout.LayoutParams lp = null;
	/**
	 * Both holder fields only hold the holder of the row being bound at the moment.
	 */
	GroupViewHodler groupViewHodler;
	ChildViewHodler childViewHodler;
	SelectItemListener selectitemlistener = null;
	/**
	 * Maps a group index to a map from child index to checked state; the listener receives this
	 * same object.
	 */
	HashMap<Integer, HashMap<Integer, Boolean>> mHashGroupSelectMap = new HashMap<Integer, HashMap<Integer, Boolean>>();
	HashMap<Integer, Boolean> mHashGroupMap = new HashMap<Integer, Boolean>();
	public DisplayImageOptions options;
	
	public ShoppingCartListAdapter(Context context) {
		mContext = context;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.pic_thumb_bg) // resource or drawable
		.showImageForEmptyUri(R.drawable.pic_thumb_bg) // resource or drawable
		.showImageOnFail(R.drawable.pic_thumb_bg) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.resetViewBeforeLoading(false) // default
		.build();
		lp = new LinearLayout.LayoutParams(Global.screenWidth/4, Global.screenWidth/4);
		lp.leftMargin = Global.dipTopx(mContext, 5);
	}
	
	public void setGroupList(ArrayList<ShoppingCartListData.ShoppingCartData> list) {
		mListGroup = list;
		// A null or empty list leaves both maps as they were.
		if(mListGroup != null && mListGroup.size() > 0) {
			if(mHashGroupSelectMap != null) {
				mHashGroupSelectMap.clear();
			}
			if(mHashGroupMap != null) {
				mHashGroupMap.clear();
			}
			int count = mListGroup.size();
			for(int i=0; i<count; i++) {
				mHashGroupMap.put(i, false);
				ArrayList<ShoppingCartListData.ShoppingCartData.GoodsShoppingCart> childlist = mListGroup.get(i).goods_list;
				// A group with no goods gets no child map, while its header entry is still set to
				// false.
				if(childlist != null && childlist.size() > 0) {
					HashMap<Integer, Boolean> childmap = new HashMap<Integer, Boolean>();
					for(int j=0; j<childlist.size(); j++) {
						childmap.put(j, false);
					}
					mHashGroupSelectMap.put(i, childmap);
				}
			}
		}
	}
	
	public ArrayList<ShoppingCartListData.ShoppingCartData> getList() {
		return mListGroup;
	}
	
	@Override
	public int getGroupCount() {
		return mListGroup.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mListGroup.get(groupPosition).goods_list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mListGroup.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mListGroup.get(groupPosition).goods_list.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Group and child views read the selection maps with unboxing, so setGroupList must have
	 * filled them for every position being shown.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, final ViewGroup parent) {
		if(convertView == null) {
			groupViewHodler = new GroupViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_shoppingcart_group_item, null);
			groupViewHodler.mCBSelect = (CheckBox)convertView.findViewById(R.id.cb_shoppingcart_item_select);
			groupViewHodler.mTxtTitle = (TextView)convertView.findViewById(R.id.tv_shoppingcart_item_title);
			convertView.setTag(groupViewHodler);
		} else {
			groupViewHodler = (GroupViewHodler)convertView.getTag();
		}
		groupViewHodler.mCBSelect.setChecked(mHashGroupMap.get(groupPosition));
		// A click listener is used because it fires only on a user tap, not when setChecked above
		// re-binds the row.
		groupViewHodler.mCBSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled by the time onClick runs, so isChecked is the
				// new state.
				boolean isChecked = ((CheckBox)v).isChecked();
				selectGroup(groupPosition, isChecked);
				// Checks or unchecks every child in the map first, then re-binds that group's
				// visible child rows to match.
				setChildCheckBoxSelect(groupPosition, (ExpandableListView)parent, isChecked);
				setSelectItem(mHashGroupSelectMap);
			}
		});
		groupViewHodler.mTxtTitle.setText(mListGroup.get(groupPosition).shopname);
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, final ViewGroup parent) {
		
		if(convertView == null) {
			childViewHodler = new ChildViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.a_shoppingcart_child_item, null);
			childViewHodler.mImageThumb = (ImageView)convertView.findViewById(R.id.image_shoppingcart_item_thumb);
			childViewHodler.mImageNumSub = (ImageView)convertView.findViewById(R.id.image_shoppingcart_item_num_sub);
			childViewHodler.mImageNumAdd = (ImageView)convertView.findViewById(R.id.image_shoppingcart_item_num_add);
			childViewHodler.mCBSubSelect = (CheckBox)convertView.findViewById(R.id.cb_shoppingcart_item_subselect);
			childViewHodler.mTxtSubTitle = (TextView)convertView.findViewById(R.id.tv_shoppingcart_item_subtitle);
			childViewHodler.mTxtDescription = (TextView)convertView.findViewById(R.id.tv_shoppingcart_item_description);
			childViewHodler.mTxtNum = (TextView)convertView.findViewById(R.id.tv_shoppingcart_item_num);
			childViewHodler.mTxtPrice = (TextView)convertView.findViewById(R.id.tv_shoppingcart_item_price);
			convertView.setTag(childViewHodler);
		} else {
			childViewHodler = (ChildViewHodler)convertView.getTag();
		}
		
		// buy_type and nums arrive as strings, and a value that is not a number throws here; only
		// types 1 and 2 set the icon, the price and the count buttons.
		int buytype = Integer.parseInt(mListGroup.get(groupPosition).goods_list.get(childPosition).buy_type);
		if(buytype == 1) {//鲜
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.pic_goods_type_xian_icon);
			// setCompoundDrawables draws nothing without bounds, so the drawable's own minimum
			// size is applied first.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			childViewHodler.mTxtSubTitle.setCompoundDrawables(drawable, null, null, null);
			childViewHodler.mTxtPrice.setText("￥"+mListGroup.get(groupPosition).goods_list.get(childPosition).price+"元/"+mListGroup.get(groupPosition).goods_list.get(childPosition).danwei1);
			childViewHodler.mImageNumSub.setVisibility(View.VISIBLE);
			childViewHodler.mImageNumAdd.setVisibility(View.VISIBLE);
			// A shop id of -1 hides the count buttons, so those items cannot be changed from this
			// row.
			if(mListGroup.get(groupPosition).shopid == -1) {
				childViewHodler.mImageNumSub.setVisibility(View.GONE);
				childViewHodler.mImageNumAdd.setVisibility(View.GONE);
			}
		} else if(buytype == 2) {//藏
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.pic_goods_type_cang_icon);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			childViewHodler.mTxtSubTitle.setCompoundDrawables(drawable, null, null, null);
			childViewHodler.mTxtPrice.setText("￥"+mListGroup.get(groupPosition).goods_list.get(childPosition).price+"元/"+mListGroup.get(groupPosition).goods_list.get(childPosition).danwei2);
			childViewHodler.mImageNumSub.setVisibility(View.GONE);
			childViewHodler.mImageNumAdd.setVisibility(View.GONE);
		}
		childViewHodler.mImageThumb.setLayoutParams(lp);
		childViewHodler.mImageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(mListGroup.get(groupPosition).goods_list.get(childPosition).goods_thumb, childViewHodler.mImageThumb, options);
		childViewHodler.mTxtSubTitle.setText(mListGroup.get(groupPosition).goods_list.get(childPosition).goods_name);
		childViewHodler.mTxtDescription.setText(mListGroup.get(groupPosition).goods_list.get(childPosition).description);
		// The listeners below capture this count as it was at bind time; for example with 3, minus
		// sends 2 and plus sends 4.
		final int nums = Integer.parseInt(mListGroup.get(groupPosition).goods_list.get(childPosition).nums);
		if(buytype == 1) {
			if(mListGroup.get(groupPosition).shopid == -1) {
				childViewHodler.mTxtNum.setText("数量："+nums);
				childViewHodler.mImageNumSub.setVisibility(View.GONE);
				childViewHodler.mImageNumAdd.setVisibility(View.GONE);
			} else {
				childViewHodler.mTxtNum.setText(""+nums);
			}
			childViewHodler.mImageNumSub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int newnums = nums;
					newnums--;
					// The count never goes below 1: minus on 1 gives 0, which is reset to 1 and
					// still sent through editNums.
					if(newnums == 0) {
						newnums = 1;
					}
					editNums(groupPosition, childPosition, isLastChild, (ExpandableListView)parent, newnums);
				}
			});
			childViewHodler.mImageNumAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int newnums = nums;
					newnums++;
					editNums(groupPosition, childPosition, isLastChild, (ExpandableListView)parent, newnums);
				}
			});
		} else if(buytype == 2) {
			// This type keeps its count buttons hidden, and the row shows the count followed by
			// the danwei2 unit.
			childViewHodler.mTxtNum.setText("数量："+nums+mListGroup.get(groupPosition).goods_list.get(childPosition).danwei2);
		}
		childViewHodler.mCBSubSelect.setChecked(mHashGroupSelectMap.get(groupPosition).get(childPosition));
		childViewHodler.mCBSubSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isChecked = ((CheckBox)v).isChecked();
				selectChild(groupPosition, childPosition, isChecked);
				// Recomputes the shop header's checkbox from the updated child map and re-binds
				// it.
				setGroupCheckBoxSelect(groupPosition, isChecked, (ExpandableListView)parent);
				setSelectItem(mHashGroupSelectMap);
			}
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Converts (group, child) to a flat row index, counting one header per group plus every child
	 * of the earlier expanded groups. Example: earlier expanded groups with 3 and 2 goods, group 2,
	 * child 1 gives 2 + 1 + 3 + 2 + 1 = 9.
	 */
	private void editNums(int groupPosition, int childPosition, boolean isLastChild, ExpandableListView listView, int newnums) {
		if(listView != null) {
			int start = listView.getFirstVisiblePosition();
			int index = 0;
			if(groupPosition > 0) {
				// Starts from one header for each earlier group plus this group's own header; the
				// loop then adds the child rows of the earlier groups that are expanded.
				index = groupPosition + 1;
				for(int i=groupPosition-1; i>=0; i--) {
					index += listView.isGroupExpanded(i) ? mListGroup.get(i).goods_list.size() : 0;
				}
				index = index + childPosition;
			} else {
				// For group 0 the header is row 0, so child c sits at row c + 1.
				index = childPosition + 1;
			}
			// Rows scrolled above the first visible one are skipped entirely, including the data
			// update and the request.
			if(index >= start) {
				// getChildAt counts from the first visible row, so flat index 9 with 4 rows
				// scrolled away gives child view 5.
				View view = listView.getChildAt(index - start);
				ChildViewHodler ch = (ChildViewHodler)view.getTag();
				ch.mTxtNum.setText(""+newnums);
				// Stores the count in the data so later binds show it.
				mListGroup.get(groupPosition).goods_list.get(childPosition).nums = ""+newnums;
				// Re-binding is what makes the plus and minus listeners capture the new count;
				// without it the next tap would start again from the old value.
				getChildView(groupPosition, childPosition, isLastChild, view, listView);
				updateShoppingCart(groupPosition, childPosition, newnums, mListGroup.get(groupPosition).goods_list.get(childPosition).car_id);
				setSelectItem(mHashGroupSelectMap);
			}
		}
	}
	
	/**
	 * Only a reply with no object shows an error toast; any other reply is left unhandled here.
	 */
	Handler mHandlerUpdatecar = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...",mContext);
			}
		};
	};
	
	/**
	 * Sends the new count and the cart id as POST parameters, passing the row's positions on to
	 * DownLoadDataLib.
	 */
	private void updateShoppingCart(int groupPosition, int childPosition, int nums, String car_id) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nums", ""+nums));
		params.add(new BasicNameValuePair("car_id", ""+car_id));
		new DownLoadDataLib("post", new BaseData()).setHandler(mHandlerUpdatecar).updateShoppingCart(groupPosition, childPosition, params);
	}
	
	/**
	 * Sets keys 0 to size - 1 of the group's child map, which matches the keys setGroupList
	 * created.
	 */
	private void selectGroup(int groupPosition, boolean isSelect) {
		HashMap<Integer, Boolean> hash = mHashGroupSelectMap.get(groupPosition);
		for(int i=0; i<hash.size(); i++) {
			hash.put(i, isSelect);
		}
		mHashGroupSelectMap.put(groupPosition, hash);
		mHashGroupMap.put(groupPosition, isSelect);
	}
	
	/**
	 * Changes only the child entry; the group header is recomputed afterwards by
	 * setGroupCheckBoxSelect.
	 */
	private void selectChild(int groupPosition, int childPosition, boolean isSelect) {
		HashMap<Integer, Boolean> hash = mHashGroupSelectMap.get(groupPosition);
		hash.put(childPosition, isSelect);
		mHashGroupSelectMap.put(groupPosition, hash);
	}
	
	/**
	 * Re-binds the visible child rows of one group so their checkboxes match the map. It uses the
	 * same flat index as editNums, starting just after this group's header; a collapsed group has
	 * no child rows.
	 */
	private void setChildCheckBoxSelect(int groupPosition, ExpandableListView listview, boolean isSelect) {
		// A collapsed group has no child rows to re-bind, so the loop below does nothing for it.
		int count = listview.isGroupExpanded(groupPosition) ? mListGroup.get(groupPosition).goods_list.size() : 0;
		int start = listview.getFirstVisiblePosition();
		int index = groupPosition + 1;
		for(int i=groupPosition-1; i>=0; i--) {
			index += listview.isGroupExpanded(i) ? mListGroup.get(i).goods_list.size() : 0;
		}
		for(int i=0; i<count; i++) {
			// Children above the first visible row are not re-bound; their state comes from the
			// map when they scroll back.
			if(index + i >= start) {
				View view = listview.getChildAt(index + i - start);
				getChildView(groupPosition, i, false, view, listview);
			}
		}
	}
	
	/**
	 * The group stays checked only while every child is checked, and unchecking any child unchecks
	 * it. The header's flat index is the children of earlier expanded groups plus one header per
	 * earlier group, e.g. 3 and 2 goods before group 2 gives 7.
	 */
	private void setGroupCheckBoxSelect(int groupPosition, boolean isSelect, ExpandableListView listview) {
		if(isSelect) {
			HashMap<Integer, Boolean> hash = mHashGroupSelectMap.get(groupPosition);
			boolean b = true;
			// Any unchecked child leaves the header unchecked.
			for(int i=0; i<hash.size(); i++) {
				if(hash.get(i) == false) {
					b = false;
					break;
				}
			}
			mHashGroupMap.put(groupPosition, b);
		} else {
			mHashGroupMap.put(groupPosition, false);
		}
		int index = 0;
		// Group 0's header is always flat row 0.
		if(groupPosition != 0) {
			for(int i=groupPosition-1; i>=0; i--) {
				index += listview.isGroupExpanded(i) ? mListGroup.get(i).goods_list.size() : 0;
			}
			index =	index + groupPosition;
		}
		int start = listview.getFirstVisiblePosition();
		View view = listview.getChildAt(index - start);
		getGroupView(groupPosition, true, view, listview);
	}
	
	/**
	 * Sets every child of every group, re-binds the visible rows, and lets setGroupCheckBoxSelect
	 * derive each header, which comes out checked when isSelect is true because all children then
	 * are.
	 */
	public void selectAll(ExpandableListView listview, boolean isSelect) {
		for(int i = 0; i < mListGroup.size(); i++) {
			HashMap<Integer, Boolean> hash = mHashGroupSelectMap.get(i);
			for(int j=0; j<hash.size(); j++) {
				hash.put(j, isSelect);
			}
			mHashGroupSelectMap.put(i, hash);
			setChildCheckBoxSelect(i, listview, isSelect);
			setGroupCheckBoxSelect(i, isSelect, listview);
		}
		// The listener is told once, after all groups are updated.
		setSelectItem(mHashGroupSelectMap);
	}
	
	/**
	 * Implementations receive the adapter's live selection map, keyed by group and then by child
	 * index.
	 */
	public interface SelectItemListener {
		public void selectitem(HashMap<Integer, HashMap<Integer, Boolean>> hash);
	}
	public void setSelectItemListener(SelectItemListener selectitemlistener) {
		this.selectitemlistener = selectitemlistener;
	}
	private void setSelectItem(HashMap<Integer, HashMap<Integer, Boolean>> hash) {
		if(selectitemlistener != null) {
			selectitemlistener.selectitem(hash);
		}
	}
	
	class ChildViewHodler {
		public ImageView mImageThumb;
		public ImageView mImageNumSub;
		public ImageView mImageNumAdd;
		public CheckBox mCBSubSelect;
		public TextView mTxtSubTitle;
		public TextView mTxtDescription;
		public TextView mTxtNum;
		public TextView mTxtPrice;
	}

	class GroupViewHodler {
		public CheckBox mCBSelect;
		public TextView mTxtTitle;
	}
	
}
