/*
 * Builds and launches the app's server requests, with one method per endpoint. A caller constructs
 * it with a request method and a response object, chains setHandler (and optionally
 * setHandlerwhat) to choose where the reply goes, then calls an endpoint method. That method sets
 * the URL, attaches any form or image parameters and calls start(), inherited from
 * DownLoadDataThread. Some methods also store an int through setValue1 or setValue2 on the request
 * instead of sending it as a parameter.
 */
package com.dalnoren.mantun.net.utils;

import android.os.Handler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class DownLoadDataLib extends DownLoadDataThread {
	String key = "";

	/**
	 * Both arguments go straight to the superclass. The fragment passes "post" and an empty
	 * MemberIndexData, and its handler later receives a MemberIndexData as msg.obj.
	 */
	public DownLoadDataLib(String requestMethod, Object object) {
		super(requestMethod, object);
	}

	@Override
	public DownLoadDataLib setHandler(Handler handler) {
		super.setHandler(handler);
		return this;
	}

	@Override
	public DownLoadDataLib setHandlerwhat(int what) {
		super.setHandlerwhat(what);
		return this;
	}
	
	
	/**
	 * Every endpoint method sets the URL first, then adds params, and calls start() last, so the
	 * request is fully configured before it is launched. The params list is handed to the
	 * superclass as given.
	 */
	public void login(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/login").addParams(params);
		start();
	}
	
	public void checkPhoneExist(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/check_userinfo_exit").addParams(params);
		start();
	}
	
	public void register(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/register").addParams(params);
		start();
	}

	public void bindingLogin(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/qq_login").addParams(params);
		start();
	}

	/**
	 * Endpoints without a params argument add no form parameters here. The request goes out with
	 * just the URL and whatever DownLoadDataThread supplies.
	 */
	public void getArea() {
		setUrl("https://app.shop.example/api/mantun/get_area");
		start();
	}

	public void uploadCity(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/set_cityid").addParams(params);
		start();
	}

	public void getDingZhiPrivateList() {
		setUrl("https://app.shop.example/api/mantun/get_dingzhi_goods");
		start();
	}

	/**
	 * Takes two lists: ordinary form fields go through addParams and image entries through
	 * addImageParams, both on the same request.
	 */
	public void commitPrivateInfo(ArrayList<NameValuePair> params,
			ArrayList<NameValuePair> imageparams) {
		setUrl("https://app.shop.example/api/mantun/add_dingzhi_car").addParams(params)
				.addImageParams(imageparams);
		start();
	}

	public void getWodeDingzhi(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_dingzhi_order").addParams(params);
		start();
	}

	public void getQiangXianList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_qiangxian_goods").addParams(params);
		start();
	}

	public void getBannerList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_ad_lists").addParams(params);
		start();
	}

	public void getCategoryList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_goods_cate").addParams(params);
		start();
	}

	public void getShopGoodsList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_shop_goods").addParams(params);
		start();
	}

	public void getGoodsList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_goods").addParams(params);
		start();
	}

	public void getGoodsDetail(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_goods_detail").addParams(params);
		start();
	}

	public void getRecommendList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_goods_pos").addParams(params);
		start();
	}

	public void addShoppingCart(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/add_car").addParams(params);
		start();
	}

	public void getShoppingCart() {
		setUrl("https://app.shop.example/api/mantun/get_car");
		start();
	}

	public void updateShoppingCart(int value1, int value2,
			ArrayList<NameValuePair> params) {
		// value1 and value2 are stored on the request object before the URL is set. They are not
		// added to params by this method.
		setValue1(value1).setValue2(value2).setUrl("https://app.shop.example/api/mantun/update_car")
				.addParams(params);
		start();
	}

	public void getShoppingCartNum() {
		setUrl("https://app.shop.example/api/mantun/get_car_nums");
		start();
	}

	public void deleteShoppingCart(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/del_car").addParams(params);
		start();
	}

	public void getCainixihuan() {
		setUrl("https://app.shop.example/api/mantun/get_goods_like");
		start();
	}

	public void getZengPin(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_zengpin_goods").addParams(params);
		start();
	}

	public void getWodeZengpin(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_zp_order").addParams(params);
		start();
	}

	public void lingZengPin(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/add_zp").addParams(params);
		start();
	}

	public void addOrder(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/add_order").addParams(params);
		start();
	}

	public void addRealOrder(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/add_real_order").addParams(params);
		start();
	}

	public void getCarOrderDetail(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_order_car_detail").addParams(params);
		start();
	}

	public void getOrderDetail(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_order_detail").addParams(params);
		start();
	}

	public void getMemberOrderList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_member_order_list").addParams(params);
		start();
	}
	
	public void getWodeCangkuList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_member_hoard_order_list").addParams(params);
		start();
	}

	public void getMemberOrderDetailPay(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_order_detail_pay").addParams(params);
		start();
	}

	public void getMemberOrderDetail(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_member_order_detail").addParams(params);
		start();
	}

	public void cangTihuo(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/order_pick_up").addParams(params);
		start();
	}

	public void getAddressList() {
		setUrl("https://app.shop.example/api/mantun/get_consignee");
		start();
	}

	public void addAddress(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/add_consignee").addParams(params);
		start();
	}

	public void editAddress(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/edit_consignee").addParams(params);
		start();
	}

	public void deleteAddress(int position, ArrayList<NameValuePair> params) {
		// Keeps the address's list position as value1 on the request, next to the form parameters.
		setUrl("https://app.shop.example/api/mantun/del_consignee").addParams(params).setValue1(position);
		start();
	}

	public void setDefaultAddress(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/set_default_consignee").addParams(params);
		start();
	}

	public void getDefaultAddress() {
		setUrl("https://app.shop.example/api/mantun/get_default_consignee");
		start();
	}

	public void changeUserInfo(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/edit_member_info").addParams(params);
		start();
	}

	public void changeLoginPwd(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/edit_pwd").addParams(params);
		start();
	}

	public void setPayPwd(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/set_pay_pwd").addParams(params);
		start();
	}

	public void changePayPwd(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/edit_pay_pwd").addParams(params);
		start();
	}

	public void resetPwd(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/reset_pwd").addParams(params);
		start();
	}

	public void uploadAvatar(ArrayList<NameValuePair> params) {
		// Hits the same endpoint as changeUserInfo, but the list goes through addImageParams
		// instead of addParams, so its entries are sent as image parameters.
		setUrl("https://app.shop.example/api/mantun/edit_member_info").addImageParams(params);
		start();
	}

	public void getUserInfo() {
		// Called by UserInfoFragment. No parameters are added, and the reply goes to whatever
		// handler was set beforehand; in that fragment's case it arrives as a MemberIndexData.
		setUrl("https://app.shop.example/api/mantun/get_member_index");
		start();
	}

	public void checkPayPwd() {
		setUrl("https://app.shop.example/api/mantun/check_pay_password");
		start();
	}

	public void orderPay(int paytype, ArrayList<NameValuePair> params) {
		// paytype is stored as value1 rather than added to params. deleteOrder, cancelOrder and
		// completeOrder below do the same with ordertype.
		setUrl("https://app.shop.example/api/mantun/order_pay").setValue1(paytype).addParams(params);
		start();
	}

	public void deleteOrder(int ordertype, ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/delete_order").setValue1(ordertype).addParams(params);
		start();
	}

	public void cancelOrder(int ordertype, ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/cancel_order").setValue1(ordertype).addParams(params);
		start();
	}

	public void completeOrder(int ordertype, ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/confirm_order").setValue1(ordertype).addParams(params);
		start();
	}

	public void favGoods(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/add_fav").addParams(params);
		start();
	}

	public void cancelFavGoods(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/cancel_fav").addParams(params);
		start();
	}

	public void getFavList(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_member_fav").addParams(params);
		start();
	}

	public void uploadLatLng(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/set_lat_lng").addParams(params);
		start();
	}

	public void addComment(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/add_eva").addParams(params);
		start();
	}

	public void getGoodsComment(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_eva_list").addParams(params);
		start();
	}

	public void getWodeComment(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_user_eva_list").addParams(params);
		start();
	}

	public void getWxAccessToken(String values) {
		// The query string is concatenated onto the URL as given, so the caller must pass it
		// already in key=value&key=value form and encoded. Nothing goes through addParams;
		// getWxUserInfo below works the same way.
		setUrl("https://api.weixin.qq.com/sns/oauth2/access_token?" + values);
		start();
	}

	public void getWxUserInfo(String values) {
		setUrl("https://api.weixin.qq.com/sns/userinfo?" + values);
		start();
	}
	
	
	public void wxPayOrder(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/weixinpay/example/native.php").addParams(params);
		start();
	}
	
	public void checkWXOrderState(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_order_status").addParams(params);
		start();
	}
	
	public void recharge(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/chongzhi").addParams(params);
		start();
	}
	
	public void getYaoGoods() {
		setUrl("https://app.shop.example/api/mantun/get_yao_goods");
		start();
	}
	
	
	public void getUpdate() {
		setUrl("https://app.shop.example/api/mantun/version");
		start();
	}

	public void getCoupon(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_my_discount").addParams(params);
		start();
	}
	
	public void setCoupon(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/use_discount").addParams(params);
		start();
	}
	
	public void getHoardDetails(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_hoard_order_details").addParams(params);
		start();
	}
	
	public void getWeiQuan(ArrayList<NameValuePair> params) {
		setUrl("https://app.shop.example/api/mantun/get_types").addParams(params);
		start();
	}

	
	public void getStartBG() {
		setUrl("https://app.shop.example/api/mantun/get_startbg");
		start();
	}
	
	public void addWeiQuan(ArrayList<NameValuePair> params, ArrayList<NameValuePair> imageParams){
		// Like commitPrivateInfo, sends form fields and image entries together in one request.
		setUrl("https://app.shop.example/api/mantun/add_weiquan").addParams(params).addImageParams(imageParams);
		start();
	}
	
	public void getShare(){
		setUrl("https://app.shop.example/api/mantun/share_info");
		start();
	}
	


}
