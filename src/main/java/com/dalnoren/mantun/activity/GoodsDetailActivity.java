/*
 * Shows one product and lets the user pick a quantity and a delivery type, add the product to the
 * cart, toggle it as a favourite, and open its shop, detail page, reviews or related products.
 * onCreate reads the goods id and starts two requests, one for the product detail and one for the
 * cart count. Each request goes through DownLoadDataLib with its own Handler. The detail handler
 * stores mCurrGoodsData, fills the views and then requests recommendations for the product's
 * category. mCurrGoodsData stays null until the detail arrives, so the click paths that need it do
 * nothing before then.
 */
package com.dalnoren.mantun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.data.BaseData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.GoodsDetailData;
import com.dalnoren.mantun.data.GoodsListData;
import com.dalnoren.mantun.data.ShoppingNumData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.view.BannerView;
import com.dalnoren.mantun.view.ExpandTextView;
import com.dalnoren.mantun.view.GoodsDetailOtherItemView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GoodsDetailActivity extends Activity implements View.OnClickListener {

	BannerView mBanner;
	TextView mTxtTitle;
	TextView mTxtDescription;
	TextView mTxtNum;
	ImageView mImageBack;
	/**
	 * Read from the int extra "goodsid" and 0 when the extra is absent. This value, not the id in
	 * the downloaded data, is sent with the cart, favourite and recommendation requests.
	 */
	int mCurrGoodsID = 0;
	/**
	 * The quantity to add to the cart. onClick keeps it at 1 or more, and no upper limit is
	 * applied.
	 */
	int mCurrBuyNum = 1;

	ExpandTextView mTxtMenu1;
	ExpandTextView mTxtMenu2;
	ExpandTextView mTxtMenu3;
	ExpandTextView mTxtMenu4;
	TextView mTxtShopname;
	TextView mTxtGoodsDetail;
	TextView mTxtComment;
	TextView mTxtFav;

	Button mBtnSub;
	Button mBtnAdd;

	LinearLayout mLinearPriceXian;
	LinearLayout mLinearPriceCang;
	TextView mTxtPriceDescription;
	RadioButton mRBXian;
	TextView mTxtPriceXian;
	RadioButton mRBCang;
	TextView mTxtPriceCang;

	Button mBtnAddShoppingCart;

	LinearLayout mLinearToShoppingcart;
	TextView mTxtShoppingcartNums;

	LinearLayout mLinearOther;

	/**
	 * Null until mHandlerDetail receives a code 1 response that carries data. The radio listeners
	 * and the shop, detail and comment clicks check it first.
	 */
	GoodsDetailData.Goods mCurrGoodsData;

	String mTitle;

	ArrayList<String> mGoodsTypesList = new ArrayList<String>();

	ProgressBar mProgress;
	
	/**
	 * 1 when the product is a favourite, otherwise 0. fillData sets it from the server, and the
	 * two favourite handlers change it only after a code 1 answer. A tap on mTxtFav reads it to
	 * choose between adding and removing.
	 */
	int isFav;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_goods_detail);

		mTitle = getIntent().getStringExtra("title");
		mCurrGoodsID = getIntent().getIntExtra("goodsid", 0);

		initView(); // 初始化控件

		getGoodsDetail(mCurrGoodsID);
		// The cart count request does not depend on the detail, so it is sent at once. Every
		// handler hides mProgress, so whichever response comes back first hides the bar.
		getShoppingNum();
	}

	// ----------------init view
	private void initView() {
		mBanner = (BannerView) findViewById(R.id.goods_detail_banner);
		mBanner.setScreenRatio(2);

		mTxtTitle = (TextView) findViewById(R.id.tv_goods_detail_title);
		mTxtDescription = (TextView) findViewById(R.id.tv_goods_detail_description);
		mTxtPriceDescription = (TextView) findViewById(R.id.tv_goods_detail_price_description);
		mTxtNum = (TextView) findViewById(R.id.tv_detail_num);

		mTxtMenu1 = (ExpandTextView) findViewById(R.id.tv_goods_detail_menu1);
		mTxtMenu2 = (ExpandTextView) findViewById(R.id.tv_goods_detail_menu2);
		mTxtMenu3 = (ExpandTextView) findViewById(R.id.tv_goods_detail_menu3);
		mTxtMenu4 = (ExpandTextView) findViewById(R.id.tv_goods_detail_menu4);
		mTxtShopname = (TextView) findViewById(R.id.tv_goods_detail_shopname);
		mTxtGoodsDetail = (TextView) findViewById(R.id.tv_goods_detail);
		mTxtComment = (TextView) findViewById(R.id.tv_goods_detail_comment);
		mTxtFav = (TextView) findViewById(R.id.tv_goods_detail_fav);
		
		// mTxtFav later receives the icon_str_heart or icon_str_heart_o string resources, which
		// this icon font draws as a heart.
		Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/fontawesome-webfont.ttf");
		mTxtFav.setTypeface(typeFace);
		
		mBtnSub = (Button) findViewById(R.id.btn_detail_num_sub);
		mBtnAdd = (Button) findViewById(R.id.btn_detail_num_add);
		mBtnAddShoppingCart = (Button) findViewById(R.id.btn_goods_detail_add_shoppingcart);

		mImageBack = (ImageView) findViewById(R.id.image_goods_detail_back);
		mLinearPriceXian = (LinearLayout) findViewById(R.id.linear_goods_detail_price_xian);
		mLinearPriceCang = (LinearLayout) findViewById(R.id.linear_goods_detail_price_cang);

		mLinearToShoppingcart = (LinearLayout) findViewById(R.id.linear_goods_detail_to_shoppingcart);
		mTxtShoppingcartNums = (TextView) findViewById(R.id.tv_goods_detail_nums);

		mRBXian = (RadioButton) findViewById(R.id.rb_goods_detail_xian);
		mTxtPriceXian = (TextView) findViewById(R.id.tv_goods_detail_xian);

		mRBCang = (RadioButton) findViewById(R.id.rb_goods_detail_cang);
		mTxtPriceCang = (TextView) findViewById(R.id.tv_goods_detail_cang);

		mLinearOther = (LinearLayout) findViewById(R.id.linear_goods_detail_other);

		mProgress = (ProgressBar) findViewById(R.id.progress);

		// --------------------init------------------------
		mTxtNum.setText(mCurrBuyNum + "");

		// -----------------listeners-------------------
		mImageBack.setOnClickListener(this);

		// Every view registered with this shares the onClick switch below, which tells them apart
		// by view id.
		mLinearToShoppingcart.setOnClickListener(this);

		mBtnSub.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mBtnAddShoppingCart.setOnClickListener(this);

		mTxtMenu1.setOnClickListener(this);
		mTxtShopname.setOnClickListener(this);
		mTxtGoodsDetail.setOnClickListener(this);
		mTxtComment.setOnClickListener(this);

		// 配送方式
		mRBXian.setChecked(true);
		// The two delivery buttons are kept exclusive by hand: each listener unchecks the other.
		// Before the detail arrives it does only that, because there is no price description to
		// show yet.
		mRBXian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrGoodsData == null) {
					mRBCang.setChecked(false);
				} else if (((RadioButton) v).isChecked()) {
					mTxtPriceDescription
							.setText(mCurrGoodsData.price1_desc);
					mRBCang.setChecked(false);
				}

			}
		});
		// Choosing the warehouse option also shows price2_desc in a dialog, which closes when the
		// user touches outside it.
		mRBCang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrGoodsData == null) {
					mRBXian.setChecked(false);
				} else if (((RadioButton) v).isChecked()) {
					mTxtPriceDescription
							.setText(mCurrGoodsData.price2_desc);
					mRBXian.setChecked(false);
					
					//弹出对话框
					AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetailActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
					builder.setMessage(mCurrGoodsData.price2_desc);
					builder.setTitle("仓库商品简介");
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}

			}
		});
		

		mTxtFav.setOnClickListener(this);
		
		
		// 显示购物车数量
		mTxtShoppingcartNums.setText("0");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_detail_num_sub:
			mCurrBuyNum--;
			// The count is decremented first and then clamped: from 1 it drops to 0 and is set
			// back to 1, so the count never falls below 1.
			if (mCurrBuyNum == 0) {
				mCurrBuyNum = 1;
			}
			mTxtNum.setText(mCurrBuyNum + "");
			break;
		case R.id.btn_detail_num_add:
			mCurrBuyNum++;
			mTxtNum.setText(mCurrBuyNum + "");
			break;
		case R.id.tv_goods_detail_shopname:
			if (mCurrGoodsData == null) {
				break;
			}
			Intent intentShop = new Intent(GoodsDetailActivity.this,
					WebActivity.class);
			intentShop.putExtra("url", mCurrGoodsData.shopurl);
			intentShop.putExtra("title", mCurrGoodsData.shopname);
			startActivity(intentShop);
			break;
		case R.id.tv_goods_detail:
			if (mCurrGoodsData == null) {
				break;
			}
			Intent intentDetail = new Intent(GoodsDetailActivity.this,
					WebActivity.class);
			intentDetail.putExtra("url", mCurrGoodsData.content);
			intentDetail.putExtra("title", mCurrGoodsData.title);
			startActivity(intentDetail);
			break;
		case R.id.tv_goods_detail_comment:
			if (mCurrGoodsData == null) {
				break;
			}
			Intent intentComment = new Intent(GoodsDetailActivity.this,
					GoodsCommentListActivity.class);
			// Sent as a String because GoodsCommentListActivity reads this extra with
			// getStringExtra.
			intentComment.putExtra("goods_id",
					mCurrGoodsData.goods_id + "");
			startActivity(intentComment);
			break;
		case R.id.linear_goods_detail_to_shoppingcart:
			//判断用户是否登录
			if(Global.verifyLogin(GoodsDetailActivity.this)){
				Intent intent = new Intent();
				intent.putExtra("flag", "intoshoppingcart");
				// Returns result code 1 with the flag "intoshoppingcart" to the launching activity
				// and closes this page. Opening the cart is left to that activity.
				setResult(1, intent);
				finish();
			}
			
			break;
		case R.id.btn_goods_detail_add_shoppingcart:
			//判断用户是否登录
			if(Global.verifyLogin(GoodsDetailActivity.this)){
				//确定商品类型
				int currSelectIndex = 1;//1:现货 2:仓库
				// buy_type 1 is in stock and 2 is warehouse. If both buttons or neither are
				// checked, the default of 1 is sent. Example: when price1 is "0", fillData checks
				// only mRBCang, so 2 is sent.
				if(mRBXian.isChecked() && !mRBCang.isChecked()){
					currSelectIndex = 1;
				}else if(!mRBXian.isChecked() && mRBCang.isChecked()){
					currSelectIndex = 2;
				}
				//加购物车
				addCar(mCurrBuyNum,currSelectIndex,mCurrGoodsID);
			}
			
			
			break;
		case R.id.image_goods_detail_back:
			finish();
			break;
		case R.id.tv_goods_detail_fav://如果已经收藏了的就取消收藏
			// The icon and isFav do not change here. They change in mHandlerFav or
			// mHandlerCancelFav, and only when the server returns code 1.
			if(isFav == 1){
				cancelFavGoods();
			}else{
				favGoods();
			}
			
			break;
		}
	}

	// ----------service---------------------------------------------------------------------------
	Handler mHandlerDetail = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);

			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", GoodsDetailActivity.this);
			} else {
				GoodsDetailData detaildata = (GoodsDetailData) msg.obj;
				// Only code 1 with data is used. Any other answer shows nothing, and
				// mCurrGoodsData keeps its previous value, which stays null on the first load.
				if (detaildata.code == 1 && detaildata.data != null) {
					mCurrGoodsData = detaildata.data;

					fillData();
					
					//一些推荐的产品
					getRecommendList(mCurrGoodsData.catid);
				}
			}

		}
	};

	private void getGoodsDetail(int id) {
		mProgress.setVisibility(View.VISIBLE);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", id + ""));

		DownLoadDataLib lib = new DownLoadDataLib("post",
				new GoodsDetailData());
		lib.setHandler(mHandlerDetail).getGoodsDetail(params);

	}

	private void fillData() {
		// 轮播图
		try {
			// thumbs holds the banner images separated by commas. The try lets the rest of
			// fillData run even when splitting fails, for example when thumbs is null.
			String[] images = mCurrGoodsData.thumbs.split(",");
			List<String> list = Arrays.asList(images);
			mBanner.setList(list);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mTxtTitle.setText(mCurrGoodsData.title);
		mTxtDescription.setText(mCurrGoodsData.description);
		mTxtPriceDescription.setText(mCurrGoodsData.price1_desc);

		// 商品类型
		String price1 = mCurrGoodsData.price1;
		// An in-stock price of exactly "0" hides that option and switches the selection to
		// warehouse. Example: price1 "0" and price2 "12" leave only the warehouse row visible,
		// with mRBCang checked.
		if ("0".equals(price1)) {
			mLinearPriceXian.setVisibility(View.GONE);
			// With no in-stock price, the warehouse option is the one bought.
			mRBXian.setChecked(false);
			mRBCang.setChecked(true);
		} else {
			mLinearPriceXian.setVisibility(View.VISIBLE);
			mGoodsTypesList.add("现货");
			// Example: price1 "12" and danwei1 "kg" display as ￥12元/kg.
			mTxtPriceXian.setText("￥" + mCurrGoodsData.price1 + "元/"
					+ mCurrGoodsData.danwei1);
		}

		String price2 = mCurrGoodsData.price2;
		// A warehouse price of "0" only hides its row. mRBXian stays checked from initView, so
		// in-stock remains selected.
		if ("0".equals(price2)) {
			mLinearPriceCang.setVisibility(View.GONE);
		} else {
			mLinearPriceCang.setVisibility(View.VISIBLE);
			mGoodsTypesList.add("仓库");
			mTxtPriceCang.setText("￥" + mCurrGoodsData.price2 + "元/"
					+ mCurrGoodsData.danwei2);
		}

		mTxtMenu1.setText("品牌：" + mCurrGoodsData.brand);
		mTxtMenu2.setText("规格：" + mCurrGoodsData.size);
		mTxtMenu3.setText("保质期：" + mCurrGoodsData.bzq);
		mTxtMenu4.setText("保存方式：" + mCurrGoodsData.bcfs);
		mTxtComment.setText("评价（" + mCurrGoodsData.evas + "条）");
		
		//设置收藏状态
		isFav = mCurrGoodsData.isfav;
		// Shows a filled heart for a favourite and an outline heart otherwise, drawn with the font
		// set in initView.
		if(isFav == 1){
			mTxtFav.setText(getResources().getString(R.string.icon_str_heart));
		}else{
			mTxtFav.setText(getResources().getString(R.string.icon_str_heart_o));
		}
	}

	// ---------------加入购物车---------------------------------------
	Handler mHandlerAddcar = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);

			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", GoodsDetailActivity.this);
			} else {
				// The cart response is parsed as GoodsDetailData, and only its msg is used. The
				// toast is shown whatever the code is, and the cart count is then fetched again to
				// update the badge.
				GoodsDetailData data = (GoodsDetailData) msg.obj;
				Global.showToast(data.msg, GoodsDetailActivity.this);
				getShoppingNum();
			}

		}
	};

	private void addCar(int nums, int buy_type, int goods_id) {
		mProgress.setVisibility(View.VISIBLE);

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nums", nums + ""));
		params.add(new BasicNameValuePair("buy_type", buy_type + ""));
		params.add(new BasicNameValuePair("goods_id", goods_id + ""));

		DownLoadDataLib lib = new DownLoadDataLib("post",
				new GoodsDetailData());
		lib.setHandler(mHandlerAddcar).addShoppingCart(params);
	}

	// ---------------能过接口获得购物车数量-------------------------------------
	Handler mHandlerShoppingNum = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);

			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", GoodsDetailActivity.this);
			} else {
				ShoppingNumData data = (ShoppingNumData) msg.obj;
				if (data.data != null) {
					mTxtShoppingcartNums.setText(data.data.nums);
				}
			}

		}
	};

	private void getShoppingNum() {
		DownLoadDataLib lib = new DownLoadDataLib("post",
				new ShoppingNumData());
		// Sent with no parameters and without showing mProgress, though its handler still hides
		// the bar.
		lib.setHandler(mHandlerShoppingNum).getShoppingCartNum();
	}

	// -----------------获得推荐产品列表-------------------------------------------
	Handler mHandlerRecommend = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);

			if (msg.obj == null) {
				Global.showToast("数据返回错误，请检查网络重试...", GoodsDetailActivity.this);
			} else {
				GoodsListData data = (GoodsListData) msg.obj;
				ArrayList<GoodsListData.GoodsListItemData> list = data.data;
				if(list!=null && list.size()>0){
					for(final GoodsListData.GoodsListItemData itemdata:list){
						GoodsDetailOtherItemView gdoi = new GoodsDetailOtherItemView(GoodsDetailActivity.this, null);
						// Prices arrive as strings and are parsed to floats for the item view.
						gdoi.setGoodsDetailData(itemdata.thumb, itemdata.title, Float.parseFloat(itemdata.price1), Float.parseFloat(itemdata.price2));
						gdoi.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//刷新本页面
								Intent intent = new Intent(GoodsDetailActivity.this, GoodsDetailActivity.class);
								intent.putExtra("title", itemdata.title);
								intent.putExtra("goodsid", itemdata.goods_id);
								// The new page answers in this one's place, so its cart result reaches this
								// page's caller.
								startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
		
								// FLAG_ACTIVITY_FORWARD_RESULT hands this page's result target to
								// the new page. Finishing this page then leaves a single detail
								// page in place of the old one.
								GoodsDetailActivity.this.finish();
							}
						});
						
						// One view is appended per recommended item. The container is not cleared
						// first.
						mLinearOther.addView(gdoi);
					}
				}
			}
		}
	};
	
	/**
	 * Called only from mHandlerDetail after a successful detail response, with that product's
	 * catid together with the current goods id.
	 */
	private void getRecommendList(String catid){
		mProgress.setVisibility(View.VISIBLE);
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("catid", catid+""));
		params.add(new BasicNameValuePair("goods_id", mCurrGoodsID+""));
		
		DownLoadDataLib lib = new DownLoadDataLib("post", new GoodsListData());
		lib.setHandler(mHandlerRecommend).getRecommendList(params);
	}
	
	
	//-------------------收藏 取消收藏--------------------------------------------------------
	Handler mHandlerFav = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			
			if(msg.obj == null){
				Global.showToast("数据返回错误，请检查网络重试...", GoodsDetailActivity.this);
			}else{
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, GoodsDetailActivity.this);
				
				// Only a code 1 answer switches the icon to the filled heart and sets isFav to 1.
				// The server's message is shown either way.
				if(data.code == 1){
					//更新收藏图标
					mTxtFav.setText(getResources().getString(R.string.icon_str_heart));
					isFav = 1;
				}
				
			}
			
		}
	};
	/**
	 * No progress bar is shown for this request, although mHandlerFav hides it when the answer
	 * arrives.
	 */
	private void favGoods(){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", mCurrGoodsID+""));
		
		DownLoadDataLib lib = new DownLoadDataLib("post", new BaseData());
		lib.setHandler(mHandlerFav).favGoods(params);
	}
	
	Handler mHandlerCancelFav = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mProgress.setVisibility(View.GONE);
			
			if(msg.obj == null){
				Global.showToast("数据返回错误，请检查网络重试...", GoodsDetailActivity.this);
			}else{
				BaseData data = (BaseData) msg.obj;
				Global.showToast(data.msg, GoodsDetailActivity.this);
				
				// On success the icon returns to the outline heart and isFav goes to 0, so the
				// next tap adds the favourite again.
				if(data.code == 1){
					//更新收藏图标
					mTxtFav.setText(getResources().getString(R.string.icon_str_heart_o));
					isFav = 0;
				}
				
			}
			
		}
	};
	private void cancelFavGoods(){
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("goods_id", mCurrGoodsID+""));
		
		DownLoadDataLib lib = new DownLoadDataLib("post", new BaseData());
		lib.setHandler(mHandlerCancelFav).cancelFavGoods(params);
	}
}
