/*
 * Adapts a list of shop orders to a two-level list: each group row shows a shop name, and each
 * child row shows one goods item with its thumbnail, buy-type icon, name, spec, unit price and
 * quantity. The last child of a group also shows the group's total quantity and cost, including
 * the shipping price of the option currently chosen for that group. Per-group state is kept in two
 * maps keyed by group position: the buyer's message and the selected shipping option. setList
 * replaces the data and seeds both maps. Picking a shipping option in the dialog updates the map,
 * redraws the list and reports the choice through ModifPriceListener.
 */
package com.dalnoren.mantun.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderDetailData;
import com.dalnoren.mantun.data.OrderDetailData.OrderInfo.GoodsInfo;
import com.dalnoren.mantun.data.OrderDetailData.OrderInfo.GoodsInfo.ShipList;
import com.dalnoren.mantun.utils.DisplayImageOptionsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderDetailAdapter extends BaseExpandableListAdapter {

	Context mContext;
	/**
	 * Starts empty, so getGroupCount returns 0 before setList is called.
	 */
	ArrayList<GoodsInfo> mList = new ArrayList<OrderDetailData.OrderInfo.GoodsInfo>();

	/**
	 * Holds the most recently bound group row only; it is reassigned on every getGroupView call
	 * rather than kept per row.
	 */
	ViewHodlerGroup viewHodlerGroup;
	ViewHodlerChild viewHodlerChild;
	public DisplayImageOptions options;
	/**
	 * A single shared params instance is applied to every thumbnail: a square of a quarter of the
	 * screen width, vertically centred, with a 5dp left margin.
	 */
	RelativeLayout.LayoutParams lp = null;
	/**
	 * Buyer message per group position. setList seeds it with "", and it is updated when a message
	 * field loses focus.
	 */
	HashMap<Integer, String> messaheMap = new HashMap<Integer, String>();
	/**
	 * Selected shipping option per group position. It defaults to each group's first shop_ship
	 * entry and is replaced when the user picks another.
	 */
	HashMap<Integer, OrderDetailData.OrderInfo.GoodsInfo.ShipList> shipMap = new HashMap<Integer, OrderDetailData.OrderInfo.GoodsInfo.ShipList>();

	public OrderDetailAdapter(Context context) {
		this.mContext = context;
		DisplayImageOptionsUtils dio = new DisplayImageOptionsUtils();
		options = dio.init();

		lp = new RelativeLayout.LayoutParams(Global.screenWidth / 4, Global.screenWidth / 4);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp.leftMargin = Global.dipTopx(mContext, 5);
	}

	/**
	 * Keeps the given list reference without copying it, then resets the per-group state. It does
	 * not call notifyDataSetChanged, so the caller must refresh the view.
	 */
	public void setList(ArrayList<GoodsInfo> list) {
		mList = list;
		if (mList != null && mList.size() > 0) {
			if (shipMap != null) {
				shipMap.clear();
			}

			for (int i = 0; i < mList.size(); i++) {
				// 设置留言为空
				messaheMap.put(i, "");
				if (mList.get(i).shop_ship != null) {
					// A group with a null shop_ship gets no entry, so its shipping price counts as
					// 0 in the total.
					shipMap.put(i, mList.get(i).shop_ship.get(0));
				}
			}
		}

	}

	/**
	 * Because setList keeps the caller's reference, this also empties the caller's list.
	 */
	public void clear() {
		if (mList != null) {
			mList.clear();
			notifyDataSetChanged();
		}
	}

	public int getGroupCount() {
		return mList.size();
	}

	public int getChildrenCount(int groupPosition) {
		return mList.get(groupPosition).goods_list.size();
	}

	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mList.get(groupPosition).goods_list.get(childPosition);
	}

	/**
	 * Ids are positions, so a group's id changes when the list is replaced.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if (view == null) {
			viewHodlerGroup = new ViewHodlerGroup();
			view = LayoutInflater.from(mContext).inflate(R.layout.a_order_detail_group_item, null);
			viewHodlerGroup.mTxtTitle = (TextView) view.findViewById(R.id.tv_order_detail_group_item_title);
			view.setTag(viewHodlerGroup);
		} else {
			viewHodlerGroup = (ViewHodlerGroup) view.getTag();
		}

		viewHodlerGroup.mTxtTitle.setTag(mList.get(groupPosition).shopid);
		viewHodlerGroup.mTxtTitle.setText(mList.get(groupPosition).shopname);

		return view;
	}

	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view,
			ViewGroup parent) {
		if (view == null) {
			viewHodlerChild = new ViewHodlerChild();
			view = LayoutInflater.from(mContext).inflate(R.layout.a_order_detail_child_item, null);

			viewHodlerChild.mImageThumb = (ImageView) view.findViewById(R.id.image_order_detail_child_item_thumb);
			viewHodlerChild.mEditMessage = (EditText) view.findViewById(R.id.edit_order_detail_child_item_message);
			viewHodlerChild.mTxtSpname = (TextView) view.findViewById(R.id.tv_order_detail_child_item_spname);
			viewHodlerChild.mTxtDescription = (TextView) view.findViewById(R.id.tv_order_detail_child_item_description);
			viewHodlerChild.mTxtPrice = (TextView) view.findViewById(R.id.tv_order_detail_child_item_price);
			viewHodlerChild.mTxtNum = (TextView) view.findViewById(R.id.tv_order_detail_child_item_num);
			viewHodlerChild.mTxtTotal = (TextView) view.findViewById(R.id.tv_order_detail_child_item_total);
			viewHodlerChild.mTxtShip = (TextView) view.findViewById(R.id.tv_order_detail_child_item_shipname);
			viewHodlerChild.mLinearTotal = (LinearLayout) view.findViewById(R.id.linear_order_detail_child_item_total);

			view.setTag(viewHodlerChild);
		} else {
			viewHodlerChild = (ViewHodlerChild) view.getTag();
		}

		// The params are re-applied on every bind because recycled rows share the same instance.
		viewHodlerChild.mImageThumb.setLayoutParams(lp);
		viewHodlerChild.mImageThumb.setScaleType(ScaleType.CENTER_CROP);
		ImageLoader.getInstance().displayImage(mList.get(groupPosition).goods_list.get(childPosition).goods_thumb,
				viewHodlerChild.mImageThumb, options);

		// 判断商品类型
		Drawable frag = null;
		// buy_type "1" and "2" each select their own icon.
		if ("1".equals(mList.get(groupPosition).goods_list.get(childPosition).buy_type)) {
			frag = mContext.getResources().getDrawable(R.drawable.pic_goods_type_xian_icon);
		} else if ("2".equals(mList.get(groupPosition).goods_list.get(childPosition).buy_type)) {
			frag = mContext.getResources().getDrawable(R.drawable.pic_goods_type_cang_icon);
		}
		// setCompoundDrawables draws using the drawable's bounds, so the bounds must be set first.
		// Any other buy type has no icon.
		if (frag != null) {
			frag.setBounds(0, 0, frag.getMinimumWidth(), frag.getMinimumHeight());
		}
		viewHodlerChild.mTxtSpname.setCompoundDrawables(frag, null, null, null);
		viewHodlerChild.mTxtSpname.setCompoundDrawablePadding(Global.dipTopx(mContext, 5));

		// 商品名称
		viewHodlerChild.mTxtSpname.setText(mList.get(groupPosition).goods_list.get(childPosition).goods_name);
		// 商品规格
		viewHodlerChild.mTxtDescription.setText(mList.get(groupPosition).goods_list.get(childPosition).description);
		// 商品价格
		viewHodlerChild.mTxtPrice.setText("￥" + mList.get(groupPosition).goods_list.get(childPosition).price);
		// 商品数量
		viewHodlerChild.mTxtNum.setText("x" + mList.get(groupPosition).goods_list.get(childPosition).nums);

		// 判断是否是最后一个子项
		int maxCount = mList.get(groupPosition).goods_list.size() - 1;
		// Totals are shown only on a group's last child. For example, with 3 items maxCount is 2,
		// so only child 2 shows the total panel.
		if (childPosition == maxCount) {
			viewHodlerChild.mLinearTotal.setVisibility(View.VISIBLE);

			// 运费
			float shipprice = 0;
			// Float.parseFloat throws if ship_price is null or not numeric.
			if (shipMap.get(groupPosition) != null) {
				shipprice = Float.parseFloat(shipMap.get(groupPosition).ship_price);
			}
			// 统计商品总数量和总价
			int num = 0;
			float price = 0;
			// Example: items {nums "2", price "3.5"} and {nums "1", price "10"} give num = 3 and
			// price = 2*3.5 + 1*10 = 17. With a shipprice of 5 the total is 22, shown as "22.00",
			// and the appended shipping amount reads 5.0.
			for (int i = 0; i < mList.get(groupPosition).goods_list.size(); i++) {
				num = num + Integer.parseInt(mList.get(groupPosition).goods_list.get(i).nums);
				price = price
						+ (Integer.parseInt(mList.get(groupPosition).goods_list.get(i).nums) * Float
								.parseFloat(mList.get(groupPosition).goods_list.get(i).price));
			}
			price = price + shipprice;
			viewHodlerChild.mTxtTotal.setText(String.format(mContext.getResources().getString(R.string.balance_tip2),
					num, new DecimalFormat("##0.00").format(price))
					+ "（含运费：" + shipprice + "元）");
			// The red spans assume the formatted text has the count at index 2 and the price
			// starting 6 characters after the count ends. For num = 12 the first span covers [2,4)
			// and the second runs from 10 to the end. These offsets depend on the wording of
			// balance_tip2.
			int left = 2;
			String s = viewHodlerChild.mTxtTotal.getText().toString();
			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			ForegroundColorSpan redSpan2 = new ForegroundColorSpan(Color.RED);
			ssb.setSpan(redSpan, left, left + String.valueOf(num).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(redSpan2, left + String.valueOf(num).length() + 6,
					viewHodlerChild.mTxtTotal.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHodlerChild.mTxtTotal.setText(ssb);
		} else {
			viewHodlerChild.mLinearTotal.setVisibility(View.GONE);
		}

		// Every child row in a group shows the same message. The text is saved only when the field
		// loses focus, so an edit still in focus is not stored yet.
		viewHodlerChild.mEditMessage.setText(messaheMap.get(groupPosition));
		// The listener is replaced on each bind so the captured groupPosition matches the row's
		// current position after it is recycled.
		viewHodlerChild.mEditMessage.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					messaheMap.put(groupPosition, ((EditText) v).getText().toString());
				}
			}
		});

		// 判断是否有运送方式
		if (mList.get(groupPosition).isship == 1) {
			viewHodlerChild.mTxtShip.setVisibility(View.VISIBLE);
			viewHodlerChild.mTxtShip.setText(shipMap.get(groupPosition).shipname);
			viewHodlerChild.mTxtShip.setTag(shipMap.get(groupPosition).shipid);
			viewHodlerChild.mTxtShip.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The options are read at click time, so they reflect the current list.
					final ArrayList<ShipList> shiplist = mList.get(groupPosition).shop_ship;
					if (shiplist != null && shiplist.size() > 0) {
						final String[] shipnames = new String[shiplist.size()];

						for (int i = 0; i < shiplist.size(); i++) {
							shipnames[i] = shiplist.get(i).shipname;
						}

						// 选择配送方式
						new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
								.setTitle("选择快递")
								.setItems(shipnames, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										TextView tv = (TextView) v;
										tv.setText(shipnames[which]);
										tv.setTag(shiplist.get(which).shipid);
										// The choice is stored before notifyDataSetChanged so the
										// rebind recomputes the total with the new shipping price.
										shipMap.put(groupPosition, shiplist.get(which));
										notifyDataSetChanged();

										// 更新订单金额
										modifPrice(groupPosition, shiplist.get(which).shipid, Float
												.parseFloat(shiplist.get(which).ship_price));
									}
								}).show();
					}
				}
			});
		} else {
			viewHodlerChild.mTxtShip.setVisibility(View.GONE);
		}

		return view;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public class ViewHodlerGroup {
		TextView mTxtTitle;
	}

	public class ViewHodlerChild {
		ImageView mImageThumb;
		EditText mEditMessage;
		TextView mTxtSpname;
		TextView mTxtDescription;
		TextView mTxtPrice;
		TextView mTxtNum;
		LinearLayout mLinearTotal;
		TextView mTxtTotal;
		TextView mTxtShip;
	}

	/**
	 * Optional; while it is null, shipping changes update only this adapter and are not reported.
	 */
	ModifPriceListener modifpricelistener;

	// 更新价格接口回调
	public interface ModifPriceListener {
		/**
		 * Called after the user picks a shipping option, with the group position, the option's
		 * shipid and its parsed ship_price.
		 */
		public void modifPrice(int groupPosition, String shipid, float shipPrice);
	}

	public void setOnModifPriceListener(ModifPriceListener modifpricelistener) {
		this.modifpricelistener = modifpricelistener;
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	private void modifPrice(int groupPosition, String shipid, float shipPrice) {
		if (modifpricelistener != null) {
			modifpricelistener.modifPrice(groupPosition, shipid, shipPrice);
		}
	}
}
