/*
 * Shows the user's cart as a pull-to-refresh expandable list whose groups are all expanded and
 * whose items are all selected after each load. A refresh calls getCar, and mHandlerCar receives
 * the result, fills the adapter, selects everything and then asks for recommended goods, which
 * mHandlerRecommend places in a list footer. Each selection change from the adapter rebuilds
 * mSelectGoodsList, the shared list that the total, the order request and the delete request are
 * built from. editState switches between the order and delete buttons with a sliding animation. A
 * successful delete refreshes the list, flips the state back and sends a message with arg1 1 to
 * the handler given through setHandler.
 */
package com.dalnoren.mantun.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.activity.GoodsDetailActivity;
import com.dalnoren.mantun.activity.OrderDetailActivity;
import com.dalnoren.mantun.adapter.ShoppingCartListAdapter;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.data.OrderSNReturnData;
import com.dalnoren.mantun.data.ShoppingCartListData;
import com.dalnoren.mantun.data.ZengPinData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.CaiNiXiHuanView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShoppingCartFragment extends Fragment implements View.OnClickListener{
	PullToRefreshExpandableListView mListView;
	View view;
	CheckBox mCBAll;
	/**
	 * True while the delete button is slid in and the order button is slid out. The total text is
	 * visible only while this is false.
	 */
	private boolean editState = false;
	TextView mTxtTotal,mTxtAddOrder,mTxtDelete;
	ObjectAnimator giftNoticeAnimator;
	LinearLayout mLinearMenu;
	ShoppingCartListAdapter mAdapter;
	/**
	 * Rebuilt from scratch on every selection callback, and read when the total, the order ids and
	 * the delete ids are built.
	 */
	ArrayList<ShoppingCartListData.ShoppingCartData.GoodsShoppingCart> mSelectGoodsList = new ArrayList<ShoppingCartListData.ShoppingCartData.GoodsShoppingCart>();
	int animatorDuration = 300;
	ArrayList<ZengPinData.ZengPin> mZengpinList = new ArrayList<ZengPinData.ZengPin>();
	CaiNiXiHuanView mCurrFooterView;
	ToHomeListener tohomelistener;
	/**
	 * Plain Handler until setHandler replaces it. After each successful delete it receives a
	 * message whose arg1 is 1.
	 */
	Handler handler = new Handler();
	ProgressBar mProgress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_shoppingcart, null);
		mAdapter = new ShoppingCartListAdapter(getActivity());
		mCurrFooterView = new CaiNiXiHuanView(getActivity(), null);
		initView();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Delayed 300 ms. setRefreshing starts the library's refresh, which reaches getCar through
		// the pull-down listener below.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setRefreshing();
			}
		}, 300);
		
	}

	 @Override
     public void onHiddenChanged(boolean hidden) {
         super.onHiddenChanged(hidden);
         if(!hidden){
        	 // Forcing true makes intoEditState flip it to false. Each time the fragment is shown
        	 // it therefore returns to the order button with the total visible, and the slide
        	 // animation runs even if it was already in that mode.
        	 editState = true;
			intoEditState();
        	 new Handler().postDelayed(new Runnable() {
     			@Override
     			public void run() {
     				mListView.setRefreshing();
     			}
     		}, 300);
         }
     }

	
	ExpandableListView expandListview;
	private void initView() {
		mListView = (PullToRefreshExpandableListView)view.findViewById(R.id.listview_shoppingcart);
		mLinearMenu = (LinearLayout)view.findViewById(R.id.linear_shoppingcart_menu);
		mCBAll = (CheckBox)view.findViewById(R.id.cb_shoppingcart_all);
		mTxtTotal = (TextView)view.findViewById(R.id.tv_shoppingcart_total);
		mTxtAddOrder = (TextView)view.findViewById(R.id.tv_shoppingcart_addorder);
		mTxtDelete = (TextView)view.findViewById(R.id.tv_shoppingcart_delete);
		mProgress = (ProgressBar)view.findViewById(R.id.progress);
		expandListview = mListView.getRefreshableView();
		// Removes the default expand arrows, since every group is kept expanded after a load.
		expandListview.setGroupIndicator(null);
		// Only pull-down is enabled, so the empty pull-up callback is never used.
		mListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				getCar();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				
			}
		});
		mCBAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cb = (CheckBox)v;
				// On an empty cart the tick is undone, so the box cannot stay checked with nothing
				// to select.
				if((mAdapter.getList() != null && mAdapter.getList().size() >0)){
					boolean checked = ((CheckBox)v).isChecked();
					mAdapter.selectAll(expandListview, checked);
				}else{
					Global.showToast("购物车为空", getActivity());
					cb.setChecked(false);
				}
			}
		});
		mAdapter.setSelectItemListener(new ShoppingCartListAdapter.SelectItemListener() {
			@Override
			public void selectitem(HashMap<Integer, HashMap<Integer, Boolean>> selectList) {
				boolean allselect = true;
				ArrayList<String> selectItemList = new ArrayList<String>();
				for(int i=0 ;i<selectList.size(); i++){
					HashMap<Integer, Boolean> hash = selectList.get(i);
					for(int j=0; j < hash.size(); j++){
						if(!hash.get(j)){
							allselect = false;
						}else{
							// Records the position as "group-child", for example group 1, child 2
							// gives "1-2". It is split back below to index into the adapter's
							// list.
							selectItemList.add(i + "-" + j);
						}
					}
				}
				// allselect stays true only if no flag is false. An empty map also leaves it true,
				// so the check below unticks the box when nothing is selected.
				mCBAll.setChecked(allselect);
				if(selectItemList != null && selectItemList.size() > 0){
				}else{
					mCBAll.setChecked(false);
				}
				if(mSelectGoodsList != null){
					mSelectGoodsList.clear();
				}
				ArrayList<ShoppingCartListData.ShoppingCartData> templist = mAdapter.getList();
				for(String s : selectItemList){
					String[] strs = s.split("-");
					mSelectGoodsList.add(templist.get(Integer.parseInt(strs[0])).goods_list
							.get(Integer.parseInt(strs[1])));
				}
				float price = measureTotalPrice();
				mTxtTotal.setText("合计：￥"+price);
			}
		});
		expandListview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(getActivity(),GoodsDetailActivity.class);
				// goods_id is held as a string and parsed here. A non-numeric id throws
				// NumberFormatException.
				intent.putExtra("goodsid", Integer.parseInt(mAdapter.getList().get(groupPosition).goods_list.get(childPosition).goods_id));
				startActivity(intent);
				return true;
			}
		});
		mTxtAddOrder.setOnClickListener(this);
		mTxtDelete.setOnClickListener(this);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	/**
	 * Flips editState and animates the buttons to match. It returns the new state, where true
	 * means the delete button is showing. The total is shown when leaving delete mode and hidden
	 * when entering it.
	 */
	public boolean intoEditState(){
		if(editState){
			mTxtTotal.setVisibility(View.VISIBLE);
		}else{
			mTxtTotal.setVisibility(View.INVISIBLE);
		}
		editState = !editState ? true : false;
		switchButtonAnim(mTxtAddOrder, mTxtDelete, editState);
		return editState;
	}
	
	/**
	 * A null msg.obj is treated as a failed load. The adapter is set again on every load, and each
	 * group is then expanded so children are visible without tapping.
	 */
	Handler mHandlerCar = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if(msg.obj != null){
				ShoppingCartListData data =(ShoppingCartListData)msg.obj;
				ArrayList<ShoppingCartListData.ShoppingCartData> groupList = data.data;
				mAdapter.setGroupList(groupList);
				expandListview.setAdapter(mAdapter);
				for(int i=0; i<mAdapter.getGroupCount(); i++){
					expandListview.expandGroup(i);
				}
				// Clears the previous load's selection. The total is then measured on an empty
				// list, so it reads "合计：0.0元".
				if(mSelectGoodsList != null && mSelectGoodsList.size() > 0){
					mSelectGoodsList.clear();
					mTxtTotal.setText("合计："+measureTotalPrice()+"元");
				}
				// A non-empty cart starts fully selected. An empty cart leaves the select-all box
				// unticked.
				if((mAdapter.getList() != null && mAdapter.getList().size() > 0)){
					mCBAll.setChecked(true);
					mAdapter.selectAll(expandListview, true);
				}else{
					mCBAll.setChecked(false);
				}
				// The pull-to-refresh indicator is completed here and on the failure path.
				mListView.onRefreshComplete();
				// Recommendations are only requested after a successful cart load.
				getCainixihuan();
			}else{
				mListView.onRefreshComplete();
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}
		}
	};
	/**
	 * Shows the server's message either way. An order detail screen opens only when an order id
	 * came back and the fragment is still attached. It is started through the activity, so request
	 * code 110 returns to the activity's result handling.
	 */
	Handler mHandlerOrder = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if(msg.obj == null){
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}else{
				OrderSNReturnData data = (OrderSNReturnData)msg.obj;
				Global.showToast(data.msg, getActivity());
				if(data.data != null && getActivity() != null){
					Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("order_id", data.data.orderid);
					getActivity().startActivityForResult(intent, 110);
				}
			}
		};
	};
	/**
	 * On success the list is refreshed and intoEditState toggles the mode back from delete mode.
	 * The outer handler is then notified.
	 */
	Handler mHandlerDeleteCar = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			if(msg.obj == null){
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}else{
				BaseData data = (BaseData)msg.obj;
				Global.showToast(data.msg, getActivity());
				mListView.setRefreshing();
				intoEditState();
				
				Message mess = new Message();
				mess.arg1 = 1;
				handler.sendMessage(mess);
			}
		};
	};

	/**
	 * Sum of price × nums over the selection, in whole cents, e.g. "12.5" × "2" plus "3" × "1" =
	 * 28.0. Non-numeric price or nums throws NumberFormatException; an empty selection gives 0.
	 */
	private float measureTotalPrice(){
		float totalPrice = 0;
		if(mSelectGoodsList != null && mSelectGoodsList.size() > 0){
			int count = mSelectGoodsList.size();
			for(int i = 0;i <count; i++){
				float tempPrice = Float.parseFloat(mSelectGoodsList.get(i).price);
				int num = Integer.parseInt(mSelectGoodsList.get(i).nums);
				totalPrice += tempPrice * num;
			}
			// Rounds to two decimals, for example 10.126 becomes 1012.6, rounds to 1013 and ends
			// as 10.13.
			return Math.round(totalPrice * 100) / 100f;
		}else{
			return totalPrice;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_shoppingcart_addorder:
			// Ids are joined with a trailing comma, for example car ids 5 and 9 give "5,9,".
			String carIDs = "";
			if(mSelectGoodsList != null && mSelectGoodsList.size() >0){
				for(ShoppingCartListData.ShoppingCartData.GoodsShoppingCart cartdata : mSelectGoodsList){
					carIDs += cartdata.car_id +",";
				}
				addOrder(carIDs);
			}else{
				Global.showToast("请选择要购买的商品", getActivity());
			}
			break;
		case R.id.tv_shoppingcart_delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setMessage("确认删除吗？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					String carIDs = "";
					// Built from mSelectGoodsList when the user confirms, in the same
					// trailing-comma form as the order request.
					for(int i=0; i< mSelectGoodsList.size(); i++){
						carIDs += mSelectGoodsList.get(i).car_id +",";
					}
					deleteShoppingCart(carIDs);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {}
			});
			builder.create().show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The progress bar is shown here and hidden in mHandlerCar, which casts msg.obj to
	 * ShoppingCartListData.
	 */
	private void getCar(){
		mProgress.setVisibility(View.VISIBLE);
		new DownLoadDataLib("post",new ShoppingCartListData()).setHandler(mHandlerCar).getShoppingCart();
	}
	/**
	 * Sends the comma-joined ids as car_id. The reply goes to mHandlerOrder as OrderSNReturnData.
	 */
	private void addOrder(String carIDs){
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("car_id", carIDs));
		new DownLoadDataLib("post",new OrderSNReturnData()).setHandler(mHandlerOrder).addOrder(params);
	}
	/**
	 * Same car_id form as addOrder. mHandlerDeleteCar receives the BaseData reply.
	 */
	private void deleteShoppingCart(String carID){
		mProgress.setVisibility(View.VISIBLE);
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("car_id", carID));
		new DownLoadDataLib("post",new BaseData()).setHandler(mHandlerDeleteCar).deleteShoppingCart(params);
	}
	
	/**
	 * With showFirst, firstView slides left by its own width over 200 ms, and secondView slides in
	 * from the right when that starts. Otherwise the reverse happens. For a width of 120, the
	 * first view goes 0 to -120 and the second goes 120 to 0. Widths are read at call time, so a
	 * view with width 0 does not move but still changes visibility.
	 */
	private void switchButtonAnim(final View firstView,final View secondView, boolean showFirst){
		if(showFirst){
			PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofFloat("translationX", 0,-firstView.getWidth());
			ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(firstView, pvhX1);
			animator1.setDuration(200);
			animator1.setInterpolator(new LinearInterpolator());
			animator1.addListener(new AnimatorListenerAdapter() {
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofFloat("translationX", secondView.getWidth(),0);
					ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(secondView, pvhX2);
					animator2.setDuration(200);
					animator2.setInterpolator(new LinearInterpolator());
					animator2.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							super.onAnimationStart(animation);
							secondView.setVisibility(View.VISIBLE);
						}
					});
					animator2.start();
				};
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Hidden after sliding off so it does not take clicks at its offset position.
					firstView.setVisibility(View.INVISIBLE);
				}
			});
			animator1.start();
		}else{
			PropertyValuesHolder pvhX2 = PropertyValuesHolder.ofFloat("translationX", 0,secondView.getWidth());
			ObjectAnimator animator2 = ObjectAnimator.ofPropertyValuesHolder(secondView, pvhX2);
			animator2.setDuration(200);
			animator2.setInterpolator(new LinearInterpolator());
			animator2.addListener(new AnimatorListenerAdapter() {
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofFloat("translationX", -firstView.getWidth(),0);
					ObjectAnimator animator1 = ObjectAnimator.ofPropertyValuesHolder(firstView, pvhX1);
					animator1.setDuration(200);
					animator1.setInterpolator(new LinearInterpolator());
					animator1.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							super.onAnimationStart(animation);
							firstView.setVisibility(View.VISIBLE);
						}
					});
					animator1.start();
				};
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					secondView.setVisibility(View.INVISIBLE);
				}
			});
			animator2.start();
		}
	}
	/**
	 * The reply goes to mHandlerRecommend as GoodsListData.
	 */
	private void getCainixihuan(){
		new DownLoadDataLib("post",new GoodsListData()).setHandler(mHandlerRecommend).getCainixihuan();
	}
	Handler mHandlerRecommend = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.obj == null){
				Global.showToast("数据返回错误，请检查网络重试...", getActivity());
			}else{
				GoodsListData data = (GoodsListData)msg.obj;
				ArrayList<GoodsListData.GoodsListItemData> list = data.data;
				if(list != null && list.size() >0){
					// The footer is removed before being re-added, so repeated loads do not stack
					// copies. It is only replaced when the recommendation list is non-empty.
					expandListview.removeFooterView(mCurrFooterView);
					mCurrFooterView.setListData(list);
					if((mAdapter.getList() != null && mAdapter.getList().size() > 0)){
						mCurrFooterView.showTip(false);
					}else{
						// On an empty cart the footer shows its tip, and its home request is
						// forwarded through toHome.
						mCurrFooterView.showTip(true);
						mCurrFooterView.setOnToHomeListener(new CaiNiXiHuanView.ToHomeListener() {
							@Override
							public void tohomelistener() {
								toHome();
							}
						});
					}
					expandListview.addFooterView(mCurrFooterView);
				}
			}
		};
	};
	/**
	 * Implemented by the host, which registers it through setOnToHomeListener. toHome does nothing
	 * while no listener is set.
	 */
	public interface ToHomeListener{
		public void tohomelistener();
	}
	public void setOnToHomeListener(ToHomeListener tohomelistener){
		this.tohomelistener = tohomelistener;
	}
	private void toHome(){
		if(tohomelistener != null)
			tohomelistener.tohomelistener();
	}
}
