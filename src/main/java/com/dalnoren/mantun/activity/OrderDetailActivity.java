/*
 * Order confirmation screen. On every resume it loads the default shipping address, then fetches
 * the order detail and shows each shop's goods as an expanded group. It keeps a running payable
 * balance: each shop's goods subtotal plus its default shipping price. Changing a shop's shipping
 * option replaces that shop's old shipping price in the balance and clears any chosen coupon. A
 * coupon deducts from the shown total only. Confirming sends the chosen shipping ids and discount
 * id, then opens PayActivity with the order id the server returns.
 */
package com.dalnoren.mantun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnoren.mantun.R;
import com.dalnoren.mantun.adapter.CouponAdapter;
import com.dalnoren.mantun.adapter.OrderDetailAdapter;
import com.dalnoren.mantun.data.AddressListData;
import com.dalnoren.mantun.data.CouPonListData;
import com.dalnoren.mantun.data.DefaultAddressData;
import com.dalnoren.mantun.data.Global;
import com.dalnoren.mantun.data.OrderDetailData;
import com.dalnoren.mantun.data.OrderSNReturnData;
import com.dalnoren.mantun.data.ZengPinData;
import com.dalnoren.mantun.net.utils.DownLoadDataLib;
import com.dalnoren.mantun.net.utils.GetDefaultAddressUtil;
import com.dalnoren.mantun.view.TopBarView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderDetailActivity extends BaseActivity{
    TopBarView mTopBar;
    ExpandableListView mListOrder;
    ProgressBar mProgress;
    /**
     * The "type" extra picks the endpoint: 2 loads a member order and 1 loads a cart order. For
     * any other value getOrderDetail sends no request.
     */
    int mOrderType;
    TextView mTxtName,mTxtPhone,mTxtAddress,mTxtAddAddr;
    TextView mTxtCoupon;
    LinearLayout mLinearAddr,mLinearBottom;
    TextView mTxtTotal;
    Button mBtnPay;
    OrderDetailAdapter mAdapter;
    CouponAdapter mCouPonAdapter;
    View mHeaderView;
    /**
     * mCurrCouPonPrice is the deduction of the last coupon picked, after capping. mTotalPrice is
     * the server's totalprice, the cap for typeid "9" coupons.
     */
    Float mCurrCouPonPrice=0f,mTotalPrice=0f;
    /**
     * Sum over all groups of goods subtotal plus selected shipping. measureNumsAndPrice only adds
     * to it, so it must be zeroed before each reload. Coupon deductions are never subtracted from
     * it, only from the displayed figure.
     */
    float mCurrPayBalance;// 组合的数据总价
    ImageView mImageZengpin;
    String mOrderID="",mOrderSN="";
    /**
     * One entry per shop group. A group's list index is also its group position, the key used in
     * groupTotalPriceMap and shipPriceMap.
     */
    ArrayList<OrderDetailData.OrderInfo.GoodsInfo> mAllGoodsList = null;
    ArrayList<ZengPinData.ZengPin> mZengpinList = new ArrayList<ZengPinData.ZengPin>();
    /**
     * Per group, a single-entry map from goods subtotal to current shipping price. This lets
     * modifPrice find the old shipping price to remove. It is filled only for groups that have
     * shipping options.
     */
    HashMap<Integer, HashMap<Float, Float>> groupTotalPriceMap = new HashMap<Integer, HashMap<Float, Float>>();
    /**
     * Keys are "ship_" plus the shop id and values are the chosen ship id. Every entry becomes a
     * request parameter in addRealOrder.
     */
    HashMap<String, String> shipshopMap = new HashMap<String, String>();  //商店运费
    /**
     * Group index to current shipping price, with 0 for groups without options. The coupon handler
     * reads keys 0 up to size-1.
     */
    HashMap<Integer, Float> shipPriceMap = new HashMap<Integer, Float>();  //商店运费
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        mOrderType = getIntent().getIntExtra("type",0);
        mOrderID = getIntent().getStringExtra("order_id");
        mAdapter = new OrderDetailAdapter(this);
        mCouPonAdapter = new CouponAdapter(this,0);
        // Views must exist before onResume, whose address callback writes into the header and
        // total views.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the return from AddressManageActivity, so a changed
        // address reloads the whole order and its totals.
        new GetDefaultAddressUtil(this).getDefaultAddress(new DefaultAddressData()).setOnDataReturnListener(new GetDefaultAddressUtil.DataReturnListener() {
            @Override
            public void onRetuanListener(Object object) {
                DefaultAddressData returndata = (DefaultAddressData)object;
                AddressListData.AddressItem data = returndata.data;
                // The adapter is emptied first, so no stale groups remain if the address is
                // missing and the order is not reloaded.
                mAdapter.clear();
                // An empty receiver name is taken to mean no address is set. The list then shows
                // only the add-address prompt.
                if(TextUtils.isEmpty(data.name)){
                        mTxtAddAddr.setVisibility(View.VISIBLE);
                        mLinearAddr.setVisibility(View.GONE);
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage("还没有设置收货地址");
                    builder.setTitle("提示");
                    builder.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(OrderDetailActivity.this,AddressManageActivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // The dialog cannot be dismissed by back or by touching outside it. The user
                    // must either go set an address or close, which finishes the screen.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    }else {
                    mTxtAddAddr.setVisibility(View.GONE);
                    mLinearAddr.setVisibility(View.VISIBLE);
                    mTxtName.setText("收货人："+data.name);
                    mTxtPhone.setText(data.phone);
                    mTxtAddress.setText("收货地址："+data.address1+data.address2);
                    if(mAllGoodsList!=null){
                        mAllGoodsList.clear();
                    }
                    if(mZengpinList!=null){
                        mZengpinList.clear();
                    }
                    // measureNumsAndPrice accumulates into this field. Without the reset, each
                    // resume would add the order total again.
                    mCurrPayBalance=0;
                    // The reloaded total has no discount, so a chosen coupon is dropped with it.
                    mTxtCoupon.setText("选择可用的优惠券");
                    // A tag of "0" means no coupon. It is sent as discount_id on submit.
                    mTxtCoupon.setTag("0");
                        getOrderDetail();
                }
            }
        });
    }


    public void initView(){
        mTopBar = (TopBarView)findViewById(R.id.order_detail_topbar);
        mTopBar.setTitle("订单详情");
        mTopBar.setOnClickTopbar(new TopBarView.OnClickTopbarView() {
            @Override
            public void onClickTopbarView(String flag) {
                if("left".equals(flag)){
                    finish();
                }
            }
        });
        mImageZengpin = (ImageView) findViewById(R.id.image_order_detail_zengpin_icon);
        // ListView
        mListOrder = (ExpandableListView)findViewById(R.id.list_order_detail);
        mProgress = (ProgressBar)findViewById(R.id.progress);
        // The header is inflated without a parent and attached below with addHeaderView. Tapping
        // anywhere on it opens address management.
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.view_order_detail_header,null,true);
        mHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this,AddressManageActivity.class);
                startActivity(intent);
            }
        });
        // header View
        mLinearAddr = (LinearLayout)mHeaderView.findViewById(R.id.linear_order_detail_header_addr);
        mTxtName = (TextView)mHeaderView.findViewById(R.id.tv_order_detail_header_name);
        mTxtPhone = (TextView)mHeaderView.findViewById(R.id.tv_order_detail_header_phone);
        mTxtAddress = (TextView)mHeaderView.findViewById(R.id.tv_order_detail_header_address);
        mTxtAddAddr = (TextView)mHeaderView.findViewById(R.id.tv_order_detail_header_add_addr);
        // 底部按钮
        mLinearBottom = (LinearLayout)findViewById(R.id.linear_order_detail_bottom);
        mTxtTotal = (TextView)findViewById(R.id.tv_order_detail_total);
        mBtnPay = (Button)findViewById(R.id.btn_order_detail_pay);
        // The coupon row is built in code and used as the list footer. Its text shows the choice,
        // and its tag carries the selected discount id.
        mTxtCoupon = new TextView(OrderDetailActivity.this);
        mTxtCoupon.setTag("0");
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,AbsListView.LayoutParams.WRAP_CONTENT);
        mTxtCoupon.setHint("选择可用的优惠券");
        Drawable drawable = getResources().getDrawable(R.drawable.pic_list_item_bottom_arraw_small);
        drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
        mTxtCoupon.setCompoundDrawables(null, null, drawable, null);
        int padding = Global.dipTopx(this,10);
        mTxtCoupon.setPadding(padding,padding,padding,padding);
        mTxtCoupon.setTextColor(getResources().getColor(R.color.smssdk_gray));
        mTxtCoupon.setBackgroundColor(getResources().getColor(R.color.white));
        mTxtCoupon.setLayoutParams(lp);
        // Header and footer are registered here, before setAdapter runs in mHandlerOrder. Older
        // platform versions require header views to be added before the adapter is set.
        mListOrder.addFooterView(mTxtCoupon);
        mListOrder.addHeaderView(mHeaderView);
        mListOrder.setHeaderDividersEnabled(true);
        mListOrder.setGroupIndicator(null);
        // Consuming child and group clicks keeps every group expanded after mHandlerOrder expands
        // them all.
        mListOrder.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return true;
            }
        });
        mListOrder.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        mBtnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTxtPhone is filled only when an address exists, so an empty name or phone means
                // no address was loaded.
                if(TextUtils.isEmpty(mTxtName.getText().toString())||TextUtils.isEmpty(mTxtPhone.getText().toString())){
                    Global.showToast("请添加收货地址",OrderDetailActivity.this);
                }else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setMessage("订单提交后，订单信息不可更改，确认提交？");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The order is submitted only after this confirmation.
                            addRealOrder();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

            }
        });
        mImageZengpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailActivity.this,ZengPinActivity.class);
                intent.putExtra("zengpin",mZengpinList);
                intent.putExtra("orderid",mOrderID);
                startActivity(intent);
            }
        });

        // 改变商店物流价格时改变全部总价格
        mAdapter.setOnModifPriceListener(new OrderDetailAdapter.ModifPriceListener() {
            @Override
            public void modifPrice(int groupposition,String shipid, float shipprice) {
                shipPriceMap.put(groupposition,shipprice);
                shipshopMap.put("ship_"+mAllGoodsList.get(groupposition).shopid,shipid);
                HashMap<Float,Float> tempmap = groupTotalPriceMap.get(groupposition);
                // The iterator walks the one-entry map, so key ends as the goods subtotal and val
                // as the shipping price it replaces.
                Iterator iter = tempmap.entrySet().iterator();
                float key=0f;
                float val=0f;
                while (iter.hasNext()) {
                    Map.Entry<Float, Float> entry = (Map.Entry<Float, Float>) iter.next();
                    key = entry.getKey();
                    val = entry.getValue();
                }
                // For example, with subtotal 100, old shipping 10 and balance 110, choosing
                // shipping 15 gives 110 - 10 + 15 = 115, and the map becomes {100: 15}.
                mCurrPayBalance = mCurrPayBalance - val + shipprice;
                tempmap.put(key, shipprice);
                groupTotalPriceMap.put(groupposition,tempmap);
                mTxtTotal.setText(String.format(getResources().getString(R.string.balance_tip1),new DecimalFormat("##0.00").format(mCurrPayBalance)));
                SpannableStringBuilder builder = new SpannableStringBuilder(mTxtTotal.getText().toString());
                //ResetSpan前景色为红色
                ForegroundColorSpan redSpan1 = new ForegroundColorSpan(Color.RED);
                // The red span starts at character 4, so everything after the first four
                // characters of the formatted balance text is colored.
                builder.setSpan(redSpan1, 4, mTxtTotal.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTxtTotal.setText(builder);
                        // A coupon's capped deduction may depend on the old shipping prices, and
                        // the rewritten total no longer shows it, so the coupon choice is reset to
                        // none.
                        mTxtCoupon.setText("选择可用的优惠券");
                        mTxtCoupon.setTag("0");
            }
        });
        mTxtCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCouPonList();
            }
        });
    }

    private void getOrderDetail(){
        mProgress.setVisibility(View.VISIBLE);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("orderid",mOrderID));
        // The response for both endpoints is parsed into OrderDetailData and delivered to
        // mHandlerOrder.
        if(mOrderType==2) {
            new DownLoadDataLib("post", new OrderDetailData()).setHandler(mHandlerOrder).getMemberOrderDetailPay(params);
        }else if(mOrderType==1){
            new DownLoadDataLib("post", new OrderDetailData()).setHandler(mHandlerOrder).getCarOrderDetail(params);
        }
    }


    /**
     * The Handler is created during activity construction on the main thread, so handleMessage
     * runs on the UI thread and may touch views.
     */
    Handler mHandlerOrder = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mProgress.setVisibility(View.GONE);
            if(msg.obj==null){
                Global.showToast("数据返回错误，请检查网络重试...",OrderDetailActivity.this);
            }else {
                OrderDetailData data = (OrderDetailData) msg.obj;
                if(data.data!=null){
                    // Float.parseFloat throws on a null or non-numeric totalprice.
                    mTotalPrice = Float.parseFloat(data.data.totalprice);
                    mOrderSN = data.data.ordersn;
                    mAllGoodsList = data.data.car;
                    if(mAllGoodsList!=null&&mAllGoodsList.size()>0){
                        mAdapter.setList(mAllGoodsList);
                        mListOrder.setAdapter(mAdapter);
                        // Groups are expanded after setAdapter. Since group clicks are consumed,
                        // they stay open.
                        for(int i=0;i<mAdapter.getGroupCount();i++){
                            mListOrder.expandGroup(i);
                        }
                        // Totals are computed only when the order has at least one shop group.
                        measureNumsAndPrice();
                    }
                    String iszp = data.data.iszp;
                    // 判断是否有赠品
                    if("1".equals(iszp)){
                        // When iszp is "1", the gift icon is hidden without asking the server. Any
                        // other value fetches the gift list.
                        giftViewAnimShow(false);
                    }else {
                        getZengPin(data.data.orderid);
                    }
                }

            }
        }
    };

    private void measureNumsAndPrice() {
        // For example, items priced 12.5 x 2 and 5 x 1 give a subtotal of 30. With a first
        // shipping option of 8, the group adds 38 to mCurrPayBalance.
        for (int i=0;i<mAllGoodsList.size();i++){
            float totalprice=0f;
            OrderDetailData.OrderInfo.GoodsInfo goodsinfo = mAllGoodsList.get(i);
            // A null group adds nothing and gets no entry in any of the maps.
            if(goodsinfo!=null){
                ArrayList<OrderDetailData.OrderInfo.GoodsInfo.GoodsList> list = goodsinfo.goods_list;
                // 总价格
                if(list!=null&&list.size()>0){
                    for (int j=0;j<list.size();j++) {
                        // The quantity is parsed as an int and then widened to float. A malformed
                        // nums or price throws NumberFormatException.
                        float nums = Integer.parseInt(list.get(j).nums);
                        totalprice += Float.parseFloat(list.get(j).price) * nums;
                    }
                }
                float shipprice = 0f;
                if(goodsinfo.shop_ship!=null&&goodsinfo.shop_ship.size()>0){
                    // The first shipping option is the default. Its price goes into both maps, and
                    // its ship id into shipshopMap, so submit sends it unless the user picks
                    // another.
                    shipprice = Float.parseFloat(goodsinfo.shop_ship.get(0).ship_price);
                    shipPriceMap.put(i,shipprice);
                    HashMap<Float,Float> tempmap = new HashMap<Float, Float>();
                    tempmap.put(totalprice, shipprice);
                    groupTotalPriceMap.put(i, tempmap);
                    shipshopMap.put("ship_" + goodsinfo.shopid, goodsinfo.shop_ship.get(0).shipid);
                }else {
                    // A group without shipping options adds only its goods subtotal. It gets no
                    // groupTotalPriceMap or shipshopMap entry.
                    shipPriceMap.put(i,0f);
                }

                mCurrPayBalance += totalprice+shipprice;
            }

        }
        mTxtTotal.setText(String.format(getResources().getString(R.string.balance_tip1),new DecimalFormat("##0.00").format(mCurrPayBalance)));
        SpannableStringBuilder builder = new SpannableStringBuilder(mTxtTotal.getText().toString());
        //ResetSpan前景色为红色
        ForegroundColorSpan redSpan1 = new ForegroundColorSpan(Color.RED);
        builder.setSpan(redSpan1,4, mTxtTotal.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTxtTotal.setText(builder);
    }

    private void getZengPin(String orderid){
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("orderid",orderid));
        new DownLoadDataLib("post",new ZengPinData()).setHandler(mHandlerZengPin).getZengPin(params);
    }
    Handler mHandlerZengPin = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.obj==null){
                Global.showToast("数据返回错误，请检查网络重试...",OrderDetailActivity.this);
            }else {
                ZengPinData data = (ZengPinData) msg.obj;
                // The server's list replaces the current one. It is what the gift icon passes to
                // ZengPinActivity.
                mZengpinList = data.data;
                if(mZengpinList!=null&&mZengpinList.size()>0){
                    giftViewAnimShow(true);
                }else {
                    giftViewAnimShow(false);
                }
            }
        }
    };

    /**
     * Shows the gift icon when b is true. Otherwise it is set to GONE, which takes no layout
     * space.
     */
    private void giftViewAnimShow(boolean b) {
        if(b){
            mImageZengpin.setVisibility(View.VISIBLE);
        }else {
            mImageZengpin.setVisibility(View.GONE);
        }
    }

    private void addRealOrder(){
        mProgress.setVisibility(View.VISIBLE);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("orderid",mOrderID));
        // Each shop's selected shipping option is sent as a "ship_<shopid>" parameter.
        Iterator iter = shipshopMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            params.add(new BasicNameValuePair(key, val));
        }
        // Only the coupon's id is sent, "0" for none. The deduction shown on screen is not sent.
        params.add(new BasicNameValuePair("discount_id", (String) mTxtCoupon.getTag()));
        new DownLoadDataLib("post",new OrderSNReturnData()).setHandler(mHandlerAddOrder).addRealOrder(params);
    }

    Handler mHandlerAddOrder = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mProgress.setVisibility(View.GONE);
            if (msg.obj == null) {
                Global.showToast("数据返回错误，请检查网络重试...", OrderDetailActivity.this);
            } else {
                OrderSNReturnData data = (OrderSNReturnData) msg.obj;
                Global.showToast(data.msg,OrderDetailActivity.this);
                Intent intent = new Intent(OrderDetailActivity.this,PayActivity.class);
                intent.putExtra("order_type",mOrderType);
                // The order id sent to PayActivity is the server's returned one, not mOrderID.
                intent.putExtra("order_id",data.data.orderid+"");
                startActivity(intent);
                // Result code 110 reports the submission to the caller. finish removes this
                // screen, so back does not return to an order that can no longer change.
                setResult(110);
                finish();
            }
        }
    };

    private void getCouPonList(){
        mProgress.setVisibility(View.VISIBLE);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("orderid",mOrderID));
        new DownLoadDataLib("post",new CouPonListData()).setHandler(mHandlerCouPon).getCoupon(params);
    }

    Handler mHandlerCouPon = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mProgress.setVisibility(View.GONE);
            if (msg.obj == null) {
                Global.showToast("数据返回错误，请检查网络重试...", OrderDetailActivity.this);
            } else {
                CouPonListData data = (CouPonListData) msg.obj;
                ArrayList<CouPonListData.CouPonData> list = data.data;
                if(list!=null&&list.size()>0){
                // 添加一个不用优惠券的选项
                    CouPonListData.CouPonData tempitem = new CouPonListData().new CouPonData();
                    // The placeholder's id "0" matches the tag value the click handler treats as
                    // no coupon.
                    tempitem.discount_id="0";
                    tempitem.price="0.00";
                    tempitem.usetype="不用优惠券";
                    list.add(0,tempitem);
                    mCouPonAdapter.setList(list);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle("请选择优惠券");
                    builder.setAdapter(mCouPonAdapter, null);
                    // Index 0 is the placeholder, so checked item 1 marks the first real coupon.
                    // Nothing is applied until an item is tapped.
                    builder.setSingleChoiceItems(mCouPonAdapter, 1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes the adapter list, placeholder included.
                            mCurrCouPonPrice = Float.parseFloat(mCouPonAdapter.getList().get(which).price);
                            mTxtCoupon.setText(mCouPonAdapter.getList().get(which).usetype+" : ￥"+mCurrCouPonPrice);
                            mTxtCoupon.setTag(mCouPonAdapter.getList().get(which).discount_id);
                            if(!"0".equals(mTxtCoupon.getTag())){
                                float totalShipPrice=0f;
                                if(shipPriceMap!=null){
                                    // Shipping is summed by group index from 0 to size-1. Each
                                    // running sum is passed as text through
                                    // Global.currencyConvert.
                                    for(int i=0;i<shipPriceMap.size();i++){
                                        totalShipPrice = Global.currencyConvert((totalShipPrice+shipPriceMap.get(i))+"");
                                    }
                                }
                                // A typeid "6" coupon deducts at most the total shipping. For
                                // example, shipping 8 + 5 = 13 and a coupon of 20 give a deduction
                                // of 13, so a balance of 113 shows 100.
                                if("6".equals(mCouPonAdapter.getList().get(which).typeid)){
                                    // 如果运费全部相加比优惠券价格小，则优惠券价格为总运费价格
                                    if(totalShipPrice<mCurrCouPonPrice){
                                        mCurrCouPonPrice=totalShipPrice;
                                    }
                                    float price = Global.currencyConvert((mCurrPayBalance-mCurrCouPonPrice)+"");
                                    mTxtTotal.setText(String.format(getResources().getString(R.string.balance_tip1),new DecimalFormat("##0.00").format(price))+"（运费已抵扣：￥"+mCurrCouPonPrice+"）");
                                }else if("9".equals(mCouPonAdapter.getList().get(which).typeid)){
                                    // 如果订单总价比优惠券价格小，则优惠券价格为订单价格
                                    if(mTotalPrice<mCurrCouPonPrice){
                                        mCurrCouPonPrice=mTotalPrice;
                                    }
                                    float price = Global.currencyConvert((mCurrPayBalance-mCurrCouPonPrice)+"");
                                    mTxtTotal.setText(String.format(getResources().getString(R.string.balance_tip1),new DecimalFormat("##0.00").format(price))+"（订单金额已抵扣：￥"+mCurrCouPonPrice+"）");
                                }
                            }else {
                                mTxtTotal.setText(String.format(getResources().getString(R.string.balance_tip1),new DecimalFormat("##0.00").format(mCurrPayBalance)));
                            }
                            // The span is rebuilt from plain text because the total was just
                            // replaced by an unstyled string.
                            SpannableStringBuilder builder = new SpannableStringBuilder(mTxtTotal.getText().toString());
                            //ResetSpan前景色为红色
                            ForegroundColorSpan redSpan1 = new ForegroundColorSpan(Color.RED);
                            builder.setSpan(redSpan1, 4, mTxtTotal.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mTxtTotal.setText(builder);
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }else {
                    // With no coupons returned, no dialog is shown. The row is emptied so its hint
                    // shows instead.
                    mTxtCoupon.setText("");
                    mTxtCoupon.setHint("没有可用的优惠券");
                }
            }
        }
    };
}
